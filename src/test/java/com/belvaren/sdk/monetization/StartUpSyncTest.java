package com.belvaren.sdk.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belvaren.sdk.monetization.db.DonateDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartUpSyncTest {
    private final StandInServer server = new StandInServer();

    @Before
    public void setUp() throws Exception {
        System.setProperty("shoplist.payments.host", "http://127.0.0.1:" + server.start(0));
    }

    @After
    public void tearDown() {
        System.clearProperty("shoplist.payments.host");
        server.stop();
    }

    @Test
    public void startUpFetchesPaymentMethodsAndPricesFromTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new MonetizationInitializer(app);

        Monetization monetization = new Monetization(new PurchaseListener() {
            @Override
            public void onPurchaseEventReceive(PaymentMethod paymentMethod, PaymentState state, String transactionId, String metaInfo) {
            }
        }, app);
        long end = System.currentTimeMillis() + 20000;
        while (monetization.findTariffByGoogleId("shoppinglist.en.full") == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(Integer.valueOf(299), monetization.findTariffByGoogleId("shoppinglist.en.full").getGoogle().getPrice());
        DonateDatabaseHelper db = new DonateDatabaseHelper(app);
        try {
            assertTrue(db.isPaymentMethodAvailable(Monetization.PAYMENT_METHOD_GOOGLE));
        } finally {
            db.close();
        }
        monetization.unregisterListener(null);
    }
}
