/*
 * Tests FeatureStoreActivity against the payments server that TestSupport starts. setUp runs the
 * monetization SDK's start-up sync and blocks until the SDK database holds the Google payment
 * method and the widget's tariff, so every test opens the store with prices present. Purchases go
 * through the SDK's test market. The tests then run started services until the widget's row hides,
 * or until the SDK holds the charge as one no listener heard of, which opening the store restores.
 * tearDown leaves the SDK test modes before stopping the server, then resets the databases again.
 */
package com.belvaren.shoppinglist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.MonetizationInitializer;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;
import com.belvaren.sdk.monetization.PurchaseListener;
import com.belvaren.sdk.monetization.db.DonateDatabaseHelper;
import com.belvaren.shoppinglist.TestSupport;
import com.belvaren.shoppinglist.lib.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** The feature store: prices from the payments server, buying, bought and restored features hidden. */
@RunWith(RobolectricTestRunner.class)
public class FeatureStoreTest {

    /**
     * This feature key is passed to the store as its "feature" extra and checked in Settings.
     */
    private static final String WIDGET = "feature_widget";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This listener ignores every event. It only gives the SDK a registered listener, which the
     * restore test then unregisters.
     */
    private static final PurchaseListener NOBODY = new PurchaseListener() {
        public void onPurchaseEventReceive(PaymentMethod method, PaymentState state, String transactionId, String metaInfo) {
        }
    };
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDatabases();
        server = TestSupport.startServer();
        // the SDK's start-up sync, as the main screen runs it, fills payment methods and prices
        new MonetizationInitializer(app);
        // This instance has no listener and is used only to look up tariffs.
        final Monetization prices = new Monetization(null, app);
        TestSupport.waitUntil("prices from the server", new Callable<Boolean>() {
            public Boolean call() {
                // A new helper is opened on each poll and closed in finally, so no connection
                // stays open between polls.
                DonateDatabaseHelper db = new DonateDatabaseHelper(app);
                try {
                    return db.isPaymentMethodAvailable(Monetization.PAYMENT_METHOD_GOOGLE)
                            && prices.findTariffByGoogleId("shoppinglist.en.widget") != null;
                } finally {
                    db.close();
                }
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.endSdkTestModes();
        TestSupport.stopServer(server);
        // the charge's stat-log row opened the stat log's process-wide database
        TestSupport.freshDatabases();
    }

    private ViewGroup openStore() {
        FeatureStoreActivity store = Robolectric.buildActivity(FeatureStoreActivity.class,
                new Intent(app, FeatureStoreActivity.class).putExtra("feature", WIDGET)).setup().get();
        return (ViewGroup) store.findViewById(R.id.featuresContainer);
    }


    @Test
    public void storeShowsServerPricesAndTheStoreStandInSellsNothing() {
        ViewGroup features = openStore();
        // The tests address features by child index, and the widget's row is child 2.
        View widget = features.getChildAt(2);
        assertEquals(app.getString(R.string.widget_feature), ((TextView) widget.findViewById(R.id.featureName)).getText().toString());
        // The price text joins the currency and the amount that came from the server.
        assertEquals("USD 0.99", ((TextView) widget.findViewById(R.id.price)).getText().toString());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.descriptionFull).getVisibility());

        widget.findViewById(R.id.priceContainer).performClick();
        // Without the SDK test market the purchase is refused with cannot_buy. The feature stays
        // locked and its row stays visible.
        assertEquals(app.getString(R.string.cannot_buy), ShadowToast.getTextOfLatestToast());
        assertFalse(Settings.isFeatureAvailable(app, WIDGET));
        assertEquals(View.VISIBLE, features.getChildAt(2).getVisibility());
    }

    @Test
    public void featureBoughtInTheSdkTestModeIsHidden() throws Exception {
        TestSupport.useTheSdkTestMarket();
        // the SDK's test market sells only its test product; the store's listener hears of the charge
        Monetization sdk = new Monetization(NOBODY, app);
        final ViewGroup features = openStore();
        // Services started earlier are cleared, so the services run below are those started from
        // here on.
        shadowOf(app).clearStartedServices();
        sdk.googleAppInPay("android.test.purchased", "Widget", WIDGET);
        TestSupport.runServicesUntil("widget bought", new Callable<Boolean>() {
            public Boolean call() {
                return features.getChildAt(2).getVisibility() == View.GONE;
            }
        });
        assertTrue(Settings.isFeatureAvailable(app, WIDGET));
        // Only the bought feature's row hides, and the next row stays visible.
        assertEquals(View.VISIBLE, features.getChildAt(3).getVisibility());
    }

    @Test
    public void purchaseTheAppWasNotToldOfIsRestoredInTheStore() throws Exception {
        TestSupport.useTheSdkTestMarket();
        final Monetization monetization = new Monetization(NOBODY, app);
        shadowOf(app).clearStartedServices();
        monetization.googleAppInPay("android.test.purchased", "Widget", WIDGET);
        // the app goes away before the market answers
        monetization.unregisterListener(NOBODY);
        // With no listener registered, the SDK keeps the charge in getLostMoneyCharged instead of
        // reporting it.
        TestSupport.runServicesUntil("charge stored", new Callable<Boolean>() {
            public Boolean call() {
                return !monetization.getLostMoneyCharged().isEmpty();
            }
        });
        // The feature stays locked until the store is opened.
        assertFalse(Settings.isFeatureAvailable(app, WIDGET));
        ViewGroup features = openStore();
        // Opening the store restores the charge: the widget row hides, the row before it stays,
        // and the list of unheard charges is emptied.
        assertEquals(View.GONE, features.getChildAt(2).getVisibility());
        assertEquals(View.VISIBLE, features.getChildAt(1).getVisibility());
        assertTrue(monetization.getLostMoneyCharged().isEmpty());
    }
}
