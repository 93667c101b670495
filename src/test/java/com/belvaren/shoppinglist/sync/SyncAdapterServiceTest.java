/*
 * Starts the sync service under Robolectric against a list server that SyncServerRule provides,
 * and polls with TestSupport.waitUntil because the sync finishes later. Each test first creates an
 * account, with a token from the rule's sign-up or an unknown one, then starts the service and
 * checks the outcome. The outcomes are an uploaded item with the next sync timed, the server
 * catalogue after a broadcast, or a logout with a login notification. The static SyncAdapter
 * instance is cleared before each test, and the service is destroyed after it.
 */
package com.belvaren.shoppinglist.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.belvaren.android.shoplist.auth.SyncAdapter;
import com.belvaren.android.shoplist.auth.SyncAdapterService;
import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.shoppinglist.TestSupport;
import com.belvaren.shoppinglist.auth.AccountManager;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.ui.auth.LoginActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Background sync: the started sync service against the stand-in list server. */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterServiceTest {
    @Rule
    public final SyncServerRule rule = new SyncServerRule();
    private ServiceController<SyncAdapterService> service;

    @Before
    public void resetSyncAdapter() throws Exception {
        // SyncAdapter keeps its first instance, with its context and timers, for the whole JVM
        Field instance = SyncAdapter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target object is null.
        instance.set(null, null);
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    private void startService() {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        service = Robolectric.buildService(SyncAdapterService.class).create().startCommand(0, 1);
    }

    private static Duration nextTimer() {
        // Time until the next task on the main looper; a value other than zero is taken as the
        // next sync being timed.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
    }

    @Test
    public void startedServiceUploadsANewListAndTimesTheNextSync() throws Exception {
        AccountManager.createAccount(rule.context, "ann@example.org", rule.signUp("ann@example.org"));
        final long listId = rule.addList("Weekend", "milk");

        startService();

        TestSupport.waitUntil("the list uploaded and the next sync timed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list's item counts as uploaded once it has a positive sync_id.
                Cursor item = rule.row("item", "list_id=" + listId + " and sync_id>0");
                boolean synced = item.getCount() == 1;
                item.close();
                return synced && !Duration.ZERO.equals(nextTimer());
            }
        });
    }

    @Test
    public void catalogueBroadcastTakesTheServerCatalogue() throws Exception {
        AccountManager.createAccount(rule.context, "ann@example.org", rule.signUp("ann@example.org"));
        startService();

        // Asks the running service for a catalogue sync by broadcast.
        rule.context.sendBroadcast(new Intent(SyncAdapter.SYNC_CATALOGUE));

        TestSupport.waitUntil("the server catalogue stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Cursor catalogue = rule.row("catalogue", "origin=0 and lang='en'");
                int count = catalogue.getCount();
                catalogue.close();
                // Done once ten en rows from the server (origin 0) are stored; the catalogue
                // version for en must then be 1.
                return count == 10;
            }
        });
        assertEquals(1, Settings.getCatalogueVersion(rule.context, "en"));
        Cursor milk = rule.row("catalogue", "name='Milk' and lang='en'");
        assertEquals("Dairy", milk.getString(milk.getColumnIndex("category")));
        milk.close();
    }

    private Notification oldTokenNotification(NotificationManager notifications) {
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // A notification is picked by its ticker text; null means none has been posted yet.
            if (rule.context.getString(R.string.token_is_deprecated).equals(notification.tickerText)) {
                return notification;
            }
        }
        return null;
    }

    @Test
    public void unknownTokenLogsOutAndOffersLogin() throws Exception {
        // The token stale did not come from the server's sign-up, so the first sync is rejected.
        AccountManager.createAccount(rule.context, "ann@example.org", "stale");
        final NotificationManager notifications =
                (NotificationManager) rule.context.getSystemService(Context.NOTIFICATION_SERVICE);

        startService();

        TestSupport.waitUntil("the old-token notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return oldTokenNotification(notifications) != null;
            }
        });
        // After the rejection the stored token is cleared, and the notification's content intent
        // opens LoginActivity with the account name as username.
        assertNull(AccountManager.getToken(rule.context));
        Notification notification = oldTokenNotification(notifications);
        Intent login = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("ann@example.org", login.getStringExtra("username"));
    }
}
