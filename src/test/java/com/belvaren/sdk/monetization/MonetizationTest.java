/*
 * Exercises Monetization under Robolectric, with the SDK's unit-test mode switched on before each
 * test and every SDK test mode ended after it. Answers come from HttpAdapter and
 * DonateServiceUtils stubs, each registered for a request string, or from the server that
 * TestSupport starts. Purchase callbacks go to one listener, which appends a text line per event
 * to the events list. Each test builds its own Monetization with that listener and unregisters it
 * at the end.
 */
package com.belvaren.sdk.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import com.belvaren.sdk.monetization.db.DonateDatabaseHelper;
import com.belvaren.sdk.monetization.db.DonateSQLHelper;
import com.belvaren.sdk.monetization.db.ServerSettingsManager;
import com.belvaren.sdk.monetization.db.UpdateTariffs;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.belvaren.sdk.monetization.exception.PurchaseInvalidBillingMethodException;
import com.belvaren.sdk.monetization.googleinapp.test.AndroidMarketServiceMock;
import com.belvaren.sdk.monetization.transactionstorage.TransactionStorageManager;
import com.belvaren.shoppinglist.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MonetizationTest {

    /**
     * A synchronized list, so callbacks appending from another thread do not race the test's
     * reads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /**
     * One listener per test instance. It records each callback as a line such as GOOGLE_APP_IN
     * MONEY_CHARGED feature_full.
     */
    private final PurchaseListener listener = TestSupport.recordPurchases(events);

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.startSdkUnitTestMode();
    }

    @After
    public void tearDown() {
        TestSupport.endSdkTestModes();
    }

    @Test
    public void googlePurchaseIsRefusedWhileTheStoreIsNotThere() throws Exception {
        TestSupport.connectToWifi();
        Monetization monetization = new Monetization(listener, app);
        try {
            monetization.googleAppInPay("full_version", "Full version", "feature_full");
            fail("billing is not supported");
        } catch (PurchaseInvalidBillingMethodException expected) {
        }
        // With a count of 0 nothing is awaited. The refused purchase must leave no event, no lost
        // charge, and a still-registered listener, so unregister returns true.
        TestSupport.runServicesUntil(events, 0);
        assertTrue(events.isEmpty());
        assertTrue(monetization.getLostMoneyCharged().isEmpty());
        assertTrue(monetization.unregisterListener(listener));
    }

    @Test
    public void googlePurchaseIsPaidAndConfirmedInTheSdkTestMode() throws Exception {
        // The SDK test market and product android.test.purchased give a paid purchase. The
        // notifier stub answers "confirmed", so the expected events are MONEY_CHARGED and then
        // PURCHASE_CONFIRMED.
        TestSupport.useTheSdkTestMarket();
        HttpAdapter.addUnitTestStub("/api1/notifier/in_app_notification", "\"confirmed\"");

        Monetization monetization = new Monetization(listener, app);
        // Runs main-thread work queued by the constructor before the purchase starts.
        ShadowLooper.idleMainLooper();
        // Robolectric also lists the market's binding as a started service
        shadowOf(app).clearStartedServices();
        // googleAppInPay is expected to return the empty string here; the two events are checked
        // only after runServicesUntil.
        assertEquals("", monetization.googleAppInPay("android.test.purchased", "Full version", "feature_full"));
        TestSupport.runServicesUntil(events, 2);

        // The market mock must end with no unfinished actions and no error messages.
        assertEquals("", AndroidMarketServiceMock.getUnfinishedActions());
        assertEquals("", AndroidMarketServiceMock.errorMessages);
        assertEquals("GOOGLE_APP_IN MONEY_CHARGED feature_full", events.get(0));
        assertEquals("GOOGLE_APP_IN PURCHASE_CONFIRMED feature_full", events.get(1));
        // A confirmed purchase leaves nothing among the lost charges.
        assertTrue(monetization.getLostMoneyCharged().isEmpty());
        monetization.unregisterListener(listener);
    }

    @Test
    public void googleIsAvailableOnlyWhenTheServerListsItAndBillingWorks() throws Exception {
        Monetization monetization = new Monetization(listener, app);
        DonateDatabaseHelper db = new DonateDatabaseHelper(app);
        try {
            // Starts from SMS as the only listed method.
            db.deleteAllPaymentMethods();
            db.insertPaymentMethod(Monetization.PAYMENT_METHOD_SMS);
            MonetizationConfiguration.setEmulationMode(true);
            // Cases for GOOGLE_APP_IN: SMS listed only, emulation on, gives false; Google row
            // added, emulation on, gives true; the same row with emulation off gives false.
            assertFalse(monetization.isPaymentMethodAvailable(PaymentMethod.GOOGLE_APP_IN));
            db.insertPaymentMethod(Monetization.PAYMENT_METHOD_GOOGLE);
            assertTrue(monetization.isPaymentMethodAvailable(PaymentMethod.GOOGLE_APP_IN));
            MonetizationConfiguration.setEmulationMode(false);
            assertFalse(monetization.isPaymentMethodAvailable(PaymentMethod.GOOGLE_APP_IN));
        } finally {
            db.close();
        }
        monetization.unregisterListener(listener);
    }

    @Test
    public void googlePriceIsFoundByProductId() throws Exception {
        // The stub answers the super-tariff request with one tariff. Its google entry has product
        // id full_version, price 199 and currency USD.
        HttpAdapter.addUnitTestStub("/api1/super_tariff/get_super_tariffs",
                "[{\"tariff_id\":\"t1\",\"title\":\"Full version\",\"google\":{\"enabled\":true,\"price\":199,"
                        + "\"currency\":\"USD\",\"google_product_id\":\"full_version\"}}]");
        // Runs the tariff update before the lookup, so findTariffByGoogleId has this tariff to
        // find.
        new UpdateTariffs(app).updateSuperTariffs();
        Monetization monetization = new Monetization(listener, app);
        SuperTariff tariff = monetization.findTariffByGoogleId("full_version");
        assertEquals(Integer.valueOf(199), tariff.getGoogle().getPrice());
        assertEquals("USD", tariff.getGoogle().getCurrency());
        monetization.unregisterListener(listener);
    }

    @Test
    public void serverTransactionsAreRestoredUntilConfirmed() throws Exception {
        // The stub returns one server transaction, order-7, with app_server_informed true. It is
        // expected among the lost charges until confirmTransaction.
        HttpAdapter.addUnitTestStub("/api1/transaction_list/get_transactions",
                "{\"error\":0,\"transactions\":[{\"transaction_id\":\"order-7\",\"payment_method\":2,"
                        + "\"meta_info\":\"feature_sync\",\"product_name\":\"Sync\",\"event_date\":\"2014-05-06 12:30:00\","
                        + "\"app_server_informed\":true}]}");
        Monetization monetization = new Monetization(listener, app);
        TransactionInfo restored = restoreFromServer(monetization, "order-7");
        assertEquals("feature_sync", restored.getMetaInfo());
        // The expected date is parsed with the same pattern in the default time zone, so the
        // comparison holds in any zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2014-05-06 12:30:00"), restored.getTransactionDate());

        // Confirming returns true and removes order-7 from getLostMoneyCharged.
        assertTrue(monetization.confirmTransaction("order-7"));
        for (TransactionInfo info : monetization.getLostMoneyCharged()) {
            assertFalse("order-7".equals(info.getTransactionId()));
        }
        monetization.unregisterListener(listener);
    }

    @Test
    public void serverTransactionsOfAnAccountWithAPlusAreRestored() throws Exception {
        // The device account name contains a plus and an at sign. The stub matches only their
        // percent-encoded forms, %2B and %40, so the request must encode the name.
        shadowOf(AccountManager.get(app)).addAccount(new Account("anna+shop@gmail.com", "com.google"));
        HttpAdapter.addUnitTestStub("account=anna%2Bshop%40gmail.com",
                "{\"error\":0,\"transactions\":[{\"transaction_id\":\"order-8\",\"payment_method\":2,"
                        + "\"meta_info\":\"feature_lists\",\"product_name\":\"Lists\",\"event_date\":\"2014-05-06 09:00:00\","
                        + "\"app_server_informed\":true}]}");
        Monetization monetization = new Monetization(listener, app);
        assertEquals("feature_lists", restoreFromServer(monetization, "order-8").getMetaInfo());
        monetization.unregisterListener(listener);
    }

    /** Runs the server import again (once per install and process; other tests may have run it) and finds the row. */
    private TransactionInfo restoreFromServer(Monetization monetization, String transactionId) throws Exception {
        // Both the static sessionRestored flag and the stored setting guard the import. Both are
        // reset here, because with either one still set the import would not run again.
        Field sessionRestored = TransactionStorageManager.class.getDeclaredField("sessionRestored");
        sessionRestored.setAccessible(true);
        sessionRestored.set(null, false);
        new ServerSettingsManager(app).setBooleanSetting(TransactionStorageManager.TRANSACTION_LIST_GOT_FROM_THE_SERVER_PARAMETER_NAME, false);
        new TransactionStorageManager(app).restoreTransactionsFromServer();
        for (TransactionInfo info : monetization.getLostMoneyCharged()) {
            if (transactionId.equals(info.getTransactionId())) {
                return info;
            }
        }
        // fail throws, so the return below it is never reached.
        fail(transactionId + " is not restored");
        return null;
    }

    @Test
    public void paymentsDatabaseOpensAgainAtTheFileItsHelperUses() throws Exception {
        // Opening and closing without an exception is the whole check.
        DonateSQLHelper helper = new DonateSQLHelper(app);
        helper.openDataBase();
        helper.close();
    }

    @Test
    public void smsIsAvailableOnlyWithATariff() throws Exception {
        Monetization monetization = new Monetization(listener, app);
        DonateDatabaseHelper db = new DonateDatabaseHelper(app);
        try {
            db.deleteAllPaymentMethods();
            db.insertPaymentMethod(Monetization.PAYMENT_METHOD_SMS);
            // With SMS listed but no tariff rows, SMS is unavailable. Inserting one tariff makes
            // it appear in getAvailablePaymentMethods.
            db.deleteAllTariffs();
            assertFalse(monetization.isPaymentMethodAvailable(PaymentMethod.SMS));
            db.insertTariffs("SL", 99, "RUB", "0000");
            assertTrue(monetization.getAvailablePaymentMethods().contains(PaymentMethod.SMS));
        } finally {
            db.close();
        }
        monetization.unregisterListener(listener);
    }

    @Test
    public void payPalAndAmazonStandInsNeverPay() throws Exception {
        TestSupport.connectToWifi();
        Monetization monetization = new Monetization(listener, app);
        try {
            // payPalPay must throw PurchaseException. amazonPay does not throw; it reports a
            // single AMAZON CANCELLED event once the main looper runs, and no lost charge.
            monetization.payPalPay(199, "USD", "Full version", "All features", "feature_full");
            fail("PayPal is not there");
        } catch (PurchaseException expected) {
        }
        monetization.amazonPay("shoppinglist.en.full", "Full version", "feature_full");
        ShadowLooper.idleMainLooper();
        // the observer is registered once per process, with the first test application's preferences
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("AMAZON CANCELLED"));
        assertTrue(monetization.getLostMoneyCharged().isEmpty());
        monetization.unregisterListener(listener);
    }

    @Test
    public void serverChecksSayPaidOnlyWhenTheServerConfirms() throws Exception {
        StandInServer server = TestSupport.startServer();
        try {
            Monetization monetization = new Monetization(listener, app);
            // the stand-in server never confirms
            assertFalse(monetization.checkTransaction("order-1"));
            assertFalse(monetization.checkTransactionByMetaInfo("feature_full"));
            // A DonateServiceUtils stub answering Confirmed takes precedence over the server for
            // the meta-info check, so it now returns true.
            DonateServiceUtils.addUnitTestStub("get_payment_status_by_meta_info", "{\"result\":\"Confirmed\"}");
            assertTrue(monetization.checkTransactionByMetaInfo("feature_full"));
            // An answer of "empty" is reported as a PurchaseException with NO_INTERNET_CONNECTION,
            // not as false.
            DonateServiceUtils.addUnitTestStub("get_payment_status_by_meta_info", "empty");
            try {
                monetization.checkTransactionByMetaInfo("feature_full");
                fail("no answer is an error");
            } catch (PurchaseException expected) {
                assertEquals(PurchaseException.ErrorCode.NO_INTERNET_CONNECTION, expected.getErrorCode());
            }
            monetization.unregisterListener(listener);
        } finally {
            TestSupport.stopServer(server);
        }
    }
}
