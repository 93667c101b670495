/*
 * Drives SyncController.performSync and performCostsSync end to end against the server that
 * SyncServerRule starts for each test, then reads the app database directly to see what the sync
 * wrote. Before each test an account is signed up on the server and registered as the device's
 * account. Result turns the asynchronous callback into a blocking wait, so a test can sync step by
 * step. ShoppingHttpUtils is called directly to act as a second device of the same account or to
 * share a list. The signed-in account is switched by clearing user data and creating another
 * account.
 */
package com.belvaren.shoppinglist.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.shoppinglist.auth.AccountManager;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.web.GenericRequestCallback;
import com.belvaren.shoppinglist.web.ShareListCallback;
import com.belvaren.shoppinglist.web.ShareListEntity;
import com.belvaren.shoppinglist.web.ShoppingHttpUtils;
import com.belvaren.shoppinglist.web.SyncListsCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list-sync rules the client depends on, through SyncController against the stand-in list server. */
@RunWith(RobolectricTestRunner.class)
public class SyncControllerTest {
    @Rule
    public final SyncServerRule rule = new SyncServerRule();
    /**
     * The token is kept so a test can call the server directly as this same account, as another
     * device would.
     */
    private String annToken;

    @Before
    public void signUp() throws Exception {
        annToken = rule.signUp("ann@example.org");
        AccountManager.createAccount(rule.context, "ann@example.org", annToken);
    }

    /**
     * Each field is set before countDown. Once await returns, the latch guarantees the test thread
     * sees value or error.
     */
    static class Result<T> implements GenericRequestCallback<T> {
        final CountDownLatch done = new CountDownLatch(1);
        T value;
        Throwable error;

        @Override
        public void onSuccess(T result) {
            value = result;
            done.countDown();
        }

        @Override
        public void onError(Throwable e) {
            error = e;
            done.countDown();
        }

        /**
         * Fails the test after 20 seconds instead of hanging. It returns this so a call can chain,
         * as in sync().error.
         */
        Result<T> await() throws InterruptedException {
            assertTrue(done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    private Result<SyncServerDataContainer> sync() throws InterruptedException {
        Result<SyncServerDataContainer> result = new Result<SyncServerDataContainer>();
        SyncController.performSync(rule.context, result);
        return result.await();
    }

    /**
     * Creates a list with one item and syncs it once. With a fresh database that list is the only
     * row, so a null selection finds it and its sync_id is the server id.
     */
    private long syncedListId() throws InterruptedException {
        rule.addList("Weekend", "milk");
        sync();
        Cursor list = rule.row("list", null);
        long syncId = list.getLong(list.getColumnIndex("sync_id"));
        list.close();
        return syncId;
    }

    @Test
    public void newListAndItemTakeServerIdsAndTheRaisedSequence() throws Exception {
        long listId = rule.addList("Weekend", "milk");

        assertNull(sync().error);

        Cursor list = rule.row("list", "_id=" + listId);
        assertTrue(list.getLong(list.getColumnIndex("sync_id")) > 0);
        // After the first sync the list's sequence is 1, the value the server raised it to.
        assertEquals(1, list.getInt(list.getColumnIndex("sequence")));
        assertEquals(3, list.getInt(list.getColumnIndex("changed")));
        list.close();
        Cursor item = rule.row("item", "list_id=" + listId);
        assertEquals(1, item.getCount());
        assertTrue(item.getLong(item.getColumnIndex("sync_id")) > 0);
        // The item was added as lower-case "milk", but the row read back holds "Milk".
        assertEquals("Milk", item.getString(item.getColumnIndex("name")));
        item.close();
        // nothing is left to upload: the next sync brings nothing back
        SyncServerDataContainer again = sync().value;
        // isEmptyResult takes the container as an argument as well as being called on it, so the
        // same object is passed to itself.
        assertTrue(again.isEmptyResult(again));
    }

    @Test
    public void listRemovedOnAnotherDeviceIsRemovedHere() throws Exception {
        long syncId = syncedListId();
        final CountDownLatch done = new CountDownLatch(1);
        // The change set removes the list by its server id and sends no changed lists.
        JSONObject changes = new JSONObject().put("removedLists", new JSONArray().put(syncId))
                .put("lists", new JSONArray());
        // the same account signed in on another device
        ShoppingHttpUtils.syncLists(rule.context, annToken, changes, new SyncListsCallback() {
            @Override
            public void onResult(SyncServerDataContainer entity) {
                done.countDown();
            }

            @Override
            public void onError(Throwable thrown) {
            }
        });
        // The other device's removal must reach the server before this device syncs. Its onError
        // does not count down, so a failure shows up as this timeout.
        assertTrue(done.await(20, TimeUnit.SECONDS));

        // This device's next sync reports the removed server id as the first entry of getRemoved.
        assertEquals(syncId, sync().value.getRemoved()[0]);

        // Removing the list locally also removes its items, so no item rows remain.
        assertEquals(0, DBAccessor.getListCount(rule.context));
        Cursor items = rule.row("item", null);
        assertEquals(0, items.getCount());
        items.close();
    }

    @Test
    public void sharedListReachesTheOtherAccountAsSentWithItsSender() throws Exception {
        // The second account must exist on the server before the list is shared with it.
        String bobToken = rule.signUp("bob@example.org");
        long syncId = syncedListId();
        final ShareListEntity[] shared = new ShareListEntity[1];
        final CountDownLatch done = new CountDownLatch(1);
        ShoppingHttpUtils.shareList(rule.context, annToken, syncId,
                new JSONArray().put("bob@example.org").put("nobody@example.org"), new ShareListCallback() {
            @Override
            public void onResult(ShareListEntity entity) {
                shared[0] = entity;
                done.countDown();
            }

            @Override
            public void onError(Throwable thrown) {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // The share answer maps each address to whether the list reached it. An address with no
        // account maps to false.
        assertTrue(shared[0].getItems().get("bob@example.org"));
        assertTrue(!shared[0].getItems().get("nobody@example.org"));

        // bob signs in on this device
        DBAccessor.clearUserData(rule.context, true);
        AccountManager.createAccount(rule.context, "bob@example.org", bobToken);
        // This sync, signed in as the second account, downloads the list shared with it.
        assertNull(sync().error);

        Intent sync = null;
        // Keeps the last broadcast whose action is "sync". If there is none, sync stays null and
        // the getStringExtra call below throws.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sync = "sync".equals(intent.getAction()) ? intent : sync;
        }
        assertEquals(rule.context.getString(R.string.new_list_sender_received, "Weekend", "ann@example.org"),
                sync.getStringExtra("text"));
        // Both accounts know the shared list by the same server id, so the second account's row is
        // found by it.
        Cursor list = rule.row("list", "sync_id=" + syncId);
        assertEquals("Weekend", list.getString(list.getColumnIndex("name")));
        assertEquals("ann@example.org", list.getString(list.getColumnIndex("sender")));
        list.close();
        Cursor item = rule.row("item", null);
        assertEquals("Milk", item.getString(item.getColumnIndex("name")));
        item.close();
    }

    @Test
    public void newCostTakesItsServerIdAndTheRaisedSequence() throws Exception {
        // The sum is given as the text "12.50" and read back below as the number 12.5.
        DBAccessor.addSpentSum(rule.context, "12.50", "Food", "lunch", "en");
        Result<SyncCostsServerContainer> result = new Result<SyncCostsServerContainer>();

        SyncController.performCostsSync(rule.context, result);

        assertNull(result.await().error);
        // The first costs sync stores the server's raised sequence, 1, in Settings.
        assertEquals(1L, Settings.getCostsSequence(rule.context));
        Cursor cost = rule.row("spent", null);
        assertEquals(1, cost.getCount());
        assertTrue(cost.getLong(cost.getColumnIndex("sync_id")) > 0);
        assertEquals(12.5, cost.getDouble(cost.getColumnIndex("sum")), 0);
        cost.close();
    }
}
