package com.belvaren.sdk.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.belvaren.sdk.monetization.db.DonateDatabaseHelper;
import com.belvaren.sdk.monetization.db.ServerSettingsManager;
import com.belvaren.sdk.monetization.db.TransactionDatabaseHelper;
import com.belvaren.sdk.monetization.db.TransactionLog;
import com.belvaren.sdk.monetization.transactionstorage.TransactionStorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import server.StandInServer;

import com.belvaren.shoppinglist.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class StartUpSyncTest {
    /**
     * The setting key that marks the server's transaction list as already imported.
     */
    private static final String IMPORTED = TransactionStorageManager.TRANSACTION_LIST_GOT_FROM_THE_SERVER_PARAMETER_NAME;

    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // a SIM, without which SMS tariffs are never fetched
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("25001");
        // the import runs once per process; other tests may have run it already
        Field sessionRestored = TransactionStorageManager.class.getDeclaredField("sessionRestored");
        // The field is static, so it is set with a null target.
        sessionRestored.setAccessible(true);
        sessionRestored.set(null, false);
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    @Test
    public void startUpFetchesEverythingAndUploadsTheLog() throws Exception {
        // Once this marker leaves the unreceived logs, the upload has happened.
        TransactionLog.add(app, "start-up marker", false);
        new MonetizationInitializer(app);

        final Monetization monetization = new Monetization(new PurchaseListener() {
            @Override
            public void onPurchaseEventReceive(PaymentMethod paymentMethod, PaymentState state, String transactionId, String metaInfo) {
            }
        }, app);
        final ServerSettingsManager settings = new ServerSettingsManager(app);
        TestSupport.waitUntil("start-up sync", new Callable<Boolean>() {
            public Boolean call() {
                // Every part must hold at once: tariffs including the Google one, the legal_option
                // setting, the import flag, and the uploaded log.
                return monetization.hasTariffs() && monetization.findTariffByGoogleId("shoppinglist.en.full") != null
                        && settings.getSetting("legal_option", null) != null && settings.getBooleanSetting(IMPORTED, false)
                        && !logStillHolds("start-up marker");
            }
        });
        assertEquals(Integer.valueOf(299), monetization.findTariffByGoogleId("shoppinglist.en.full").getGoogle().getPrice());
        DonateDatabaseHelper db = new DonateDatabaseHelper(app);
        try {
            // Being able to pay through Google shows that the fetched tariffs enabled that payment
            // method.
            assertTrue(db.isPaymentMethodAvailable(Monetization.PAYMENT_METHOD_GOOGLE));
        } finally {
            db.close();
        }
        // the SMS tariff is 99 RUB; currencies give its price in euros (1 USD = 90 RUB = 0.9 EUR)
        Tariff tariff = monetization.findNearestTariff("EUR", 1);
        assertEquals("0000", tariff.getServiceNumber());
        assertEquals(89, tariff.getAmountInOriginalCurrency().intValue());
        assertFalse(settings.isLegalOptionEnabled());
        monetization.unregisterListener(null);
    }

    @Test
    public void settingsRefreshKeepsTheOncePerInstallFlags() throws Exception {
        ServerSettingsManager settings = new ServerSettingsManager(app);
        // The flag is set before the refresh, so the test can show the server's settings do not
        // overwrite it.
        settings.setBooleanSetting(IMPORTED, true);
        settings.updateSettingsFromServer();
        // The legal option is stored as the string "false".
        assertEquals("false", settings.getSetting("legal_option", null));
        assertTrue(settings.getBooleanSetting(IMPORTED, false));
    }

    private boolean logStillHolds(String text) {
        TransactionDatabaseHelper db = new TransactionDatabaseHelper(app);
        try {
            // Only log lines the server has not yet received are searched.
            for (String line : db.getUnreceivedLogs().values()) {
                if (line.contains(text)) {
                    return true;
                }
            }
            return false;
        } finally {
            db.close();
        }
    }
}
