/*
 * Checks the trial clock of the billing logic and the dialogs a gated action shows.
 * createListOnStart opens the main screen with CREATE_LIST and waits for the default list and the
 * dialog posted afterwards. The tests then press a dialog button and compare list counts or the
 * store activity started. The day tables trace how days since the trial start map to trial,
 * warning and locked states and to the days left before locking, for new installs and for updated
 * ones.
 */
package com.belvaren.shoppinglist.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.shoppinglist.TestSupport;
import com.belvaren.shoppinglist.db.S;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.ui.FeatureStoreActivity;
import com.belvaren.shoppinglist.ui.ShoppingListActivity;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

/** The trial: feature status by days since the first start, and the selling dialog of a gated action. */
@RunWith(RobolectricTestRunner.class)
public class BillingLogicTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDatabases();
        // The EULA is accepted before any screen starts; a server is started for each test and
        // stopped in tearDown.
        Settings.setEulaAccepted(app);
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer(server);
        // the start's stat-log row opened the stat log's process-wide database
        TestSupport.freshDatabases();
    }

    private int listCount() {
        // Counts lists not marked removed (changed 2).
        Cursor c = app.getContentResolver().query(S.uri.list, null, "changed != 2", null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /** Starts the main screen the way the widget's "new list" button does and lets its start finish. */
    private ShoppingListActivity createListOnStart() throws Exception {
        ShoppingListActivity activity = Robolectric.buildActivity(ShoppingListActivity.class,
                new Intent(app, ShoppingListActivity.class).putExtra(ShoppingListActivity.CREATE_LIST, true)).setup().get();
        // The default list appears asynchronously at start, so the test polls until one exists;
        // the sleep and looper idle then let the dialog posted afterwards appear.
        TestSupport.waitUntil("default list", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return listCount() > 0;
            }
        });
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void lockedListsOfferTheStoreAndWarningLetsTheListBeCreated() throws Exception {
        TestSupport.trialStartedDaysAgo(16);
        ShoppingListActivity locked = createListOnStart();
        // Counted after the default list exists, so any change below comes from the dialog's
        // button alone.
        int lists = listCount();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.selling_dialog_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button of the selling dialog dismisses it without creating a list.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(lists, listCount());
        locked.finish();

        TestSupport.trialStartedDaysAgo(10);
        createListOnStart();
        lists = listCount();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Day 10 of the trial: the warning text is formatted with 15 - 10 = 5 days left.
        assertEquals(app.getString(R.string.warning_dialog_text, 5),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Here the negative button goes on with the gated action, so one list is added.
        assertEquals(lists + 1, listCount());
    }

    @Test
    public void sellingDialogLeadsToTheStoreForItsFeature() throws Exception {
        TestSupport.trialStartedDaysAgo(20);
        ShoppingListActivity activity = createListOnStart();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // Other activities may start first; the loop skips them to reach the store start.
        while (!FeatureStoreActivity.class.getName().equals(store.getComponent().getClassName())) {
            store = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("feature_unlimited_lists", store.getStringExtra("feature"));
    }

    @Test
    public void newInstallsCountFromTheirFirstStart() throws Exception {
        BillingLogic fresh = FeatureBillingLogic.createBillingLogic(app);
        assertEquals(BillingLogic.FEATURE_TRIAL, fresh.getFeatureStatus("feature_widget"));
        // The first createBillingLogic writes the trial start time, in milliseconds, to the
        // private file trial; it must lie within a minute of now.
        DataInputStream in = new DataInputStream(app.openFileInput("trial"));
        assertTrue(System.currentTimeMillis() - in.readLong() < 60000);
        in.close();

        // New installs: trial through day 7, warning from day 8 through day 15, locked from day
        // 16; days to lock is 15 minus the days (day 8 gives 7), and 0 at the end of warning or
        // once locked.
        int[] days = {7, 8, 15, 16};
        int[] status = {BillingLogic.FEATURE_TRIAL, BillingLogic.FEATURE_WARNING, BillingLogic.FEATURE_WARNING,
                BillingLogic.FEATURE_LOCKED};
        int[] toLock = {8, 7, 0, 0};
        for (int i = 0; i < days.length; i++) {
            TestSupport.trialStartedDaysAgo(days[i]);
            // A new logic each round reads the back-dated start written just before.
            FeatureBillingLogic logic = (FeatureBillingLogic) FeatureBillingLogic.createBillingLogic(app);
            assertEquals("day " + days[i], status[i], logic.getFeatureStatus("feature_synchronization"));
            assertEquals("day " + days[i], toLock[i], logic.getDaysToLock());
        }
    }

    @Test
    public void updatedInstallsHaveHalfTheDays() throws Exception {
        Settings.setUpdateToTrial(app);
        // Updates: trial through day 3, warning days 4 to 7, locked from day 8; days to lock is 7
        // minus the days, so day 4 gives 3.
        int[] days = {3, 4, 7, 8};
        int[] status = {BillingLogic.FEATURE_TRIAL, BillingLogic.FEATURE_WARNING, BillingLogic.FEATURE_WARNING,
                BillingLogic.FEATURE_LOCKED};
        int[] toLock = {4, 3, 0, 0};
        for (int i = 0; i < days.length; i++) {
            TestSupport.trialStartedDaysAgo(days[i]);
            FeatureBillingLogic logic = (FeatureBillingLogic) FeatureBillingLogic.createBillingLogic(app);
            assertTrue(logic.isUpdate());
            assertEquals("day " + days[i], status[i], logic.getFeatureStatus("feature_unlimited_lists"));
            assertEquals("day " + days[i], toLock[i], logic.getDaysToLock());
        }
    }
}
