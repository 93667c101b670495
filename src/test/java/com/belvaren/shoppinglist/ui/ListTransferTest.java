/*
 * Tests moving a list in and out of ShoppingListActivity. It imports a list from a text message
 * through InboxActivity and sends a list as plain text. With a trial started 20 days ago, it
 * checks that import and sending are refused. It also shares a list with another account on the
 * server that TestSupport starts. start() builds the activity and pumps the main looper until the
 * pager shows a list. The sharing tests sign up two accounts, sign in as one, add an item, and
 * open the share panel from the options dialog the share menu item shows. Databases are reset
 * before and after each test, and the EULA is marked accepted in setUp.
 */
package com.belvaren.shoppinglist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.android.shoplist.PurchaseListItem;
import com.belvaren.android.shoplist.R;
import com.belvaren.android.shoplist.ShopListItem;
import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.shoppinglist.TestSupport;
import com.belvaren.shoppinglist.auth.AccountManager;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.db.S;
import com.belvaren.shoppinglist.dialogs.ShareListFragment;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** A list in and out as text, and shared with other accounts. */
@RunWith(RobolectricTestRunner.class)
public class ListTransferTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDatabases();
        Settings.setEulaAccepted(app);
    }

    /** The next test class may not reset DBConnection itself. */
    @After
    public void tearDown() throws Exception {
        TestSupport.freshDatabases();
    }

    private ShoppingListActivity start() throws Exception {
        // Each poll idles the main looper for 20 ms and succeeds once the fragment reports a list
        // id above 0.
        final ShoppingListActivity a = Robolectric.buildActivity(ShoppingListActivity.class).setup().get();
        TestSupport.waitUntil("a list page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // a frame, so the pager lays out its pages
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                return listFragment(a).getCurrentListId() > 0;
            }
        });
        return a;
    }

    private static ShoppingListFragment listFragment(ShoppingListActivity a) {
        return (ShoppingListFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_list);
    }

    /**
     * The item goes in through DBAccessor, not the screen, in the app's language. Its amount "2"
     * is what appears as "Milk 2" in the sent text.
     */
    private void addItem(long listId, String name) {
        PurchaseListItem item = new PurchaseListItem();
        item.setListId(listId);
        item.setName(name);
        item.setAmount("2");
        DBAccessor.addNewItem(app, item, Settings.getLanguage(app));
    }

    /**
     * The main looper is idled after the click, so the dialogs and toasts it posts exist before
     * the assertions.
     */
    private static void pressMenu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }

    /** The main screen signed in as me@b.example, friend@b.example signed up too; the list shown holds Milk. */
    private ShoppingListActivity startSignedInWithMilk() throws Exception {
        // This account is never signed in, and its token is dropped. It only has to exist on the
        // server as the share target.
        TestSupport.signUp("friend@b.example");
        AccountManager.createAccount(app, "me@b.example", TestSupport.signUp("me@b.example").getToken());
        ShoppingListActivity a = start();
        addItem(listFragment(a).getCurrentListId(), "Milk");
        return a;
    }

    /** Share in the menu, then the share panel in its options. */
    private static ShareListFragment openSharePanel(ShoppingListActivity a) {
        pressMenu(a, ShoppingListActivity.MenuFragment.MENU_SHARE);
        // When signed in, option 0 opens the share panel. When signed out, option 0 is the only
        // one: sending as text.
        shadowOf(shareOptions(a)).clickOnItem(0);
        // Pending transactions are run so the panel can be found by its tag right after the click.
        a.getSupportFragmentManager().executePendingTransactions();
        return (ShareListFragment) a.getSupportFragmentManager().findFragmentByTag(ShareListFragment.TAG);
    }

    private static AlertDialog shareOptions(ShoppingListActivity a) {
        a.getSupportFragmentManager().executePendingTransactions();
        DialogFragment options = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        // This returns null when no options dialog is showing, which is how the tests see a
        // refusal.
        return options == null ? null : (AlertDialog) options.getDialog();
    }

    @Test
    public void importsAListFromAMessage() throws Exception {
        // The sms provider is given one message from +100 whose body lists milk and bread. The mms
        // and contacts providers are registered with no rows given.
        ShadowContentResolver.registerProviderInternal("sms", new ScreensOpenTest.Messages(
                new Object[] {1, "+100", "Buy: milk, bread", 1000L}));
        ShadowContentResolver.registerProviderInternal("mms", new ScreensOpenTest.Messages());
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new ScreensOpenTest.Messages());
        // sorted before the imported list
        ShopListItem first = new ShopListItem();
        first.setName("A");
        DBAccessor.Logic.createDefaultList(app, first, false);
        final ShoppingListActivity a = start();
        // Earlier starts are cleared, so the next started activity is the one the import menu
        // starts.
        shadowOf(a).clearNextStartedActivities();
        pressMenu(a, ShoppingListActivity.MenuFragment.MENU_IMPORT);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(InboxActivity.class.getName(), pick.getComponent().getClassName());

        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class, pick).setup().get();
        ListView messages = (ListView) inbox.findViewById(android.R.id.list);
        // The message list is laid out so it has a child to click.
        messages.layout(0, 0, 480, 800);
        shadowOf(messages).performItemClick(0);
        assertTrue(inbox.isFinishing());
        // The inbox's result intent is handed back to the main screen as the result of the pick.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(inbox).getResultIntent());
        TestSupport.waitUntil("the imported list opened", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                // The import is done when the list shown has the two items from "Buy: milk,
                // bread".
                return DBAccessor.getItemsCount(a, listFragment(a).getCurrentListId()) == 2;
            }
        });
        Cursor c = app.getContentResolver().query(S.uri.list, null, "_id = " + listFragment(a).getCurrentListId(), null, null);
        c.moveToFirst();
        // The imported list is named after the sender of the message.
        assertEquals("From +100", c.getString(c.getColumnIndex("name")));
        c.close();
    }

    @Test
    public void sendsTheListAsTextAndRefusesAnEmptyOne() throws Exception {
        ShoppingListActivity a = start();
        pressMenu(a, ShoppingListActivity.MenuFragment.MENU_SHARE);
        // An empty list is refused with a toast, and no options dialog is shown.
        assertEquals(a.getString(R.string.cannot_send_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shareOptions(a));

        addItem(listFragment(a).getCurrentListId(), "Milk");
        pressMenu(a, ShoppingListActivity.MenuFragment.MENU_SHARE);
        AlertDialog options = shareOptions(a);
        // not logged in: "send" is the only row
        assertEquals(1, options.getListView().getAdapter().getCount());
        shadowOf(options).clickOnItem(0);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text is "Buy: " followed by each item's name and amount.
        assertEquals("Buy: Milk 2", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void lockedSyncFeatureRefusesImportAndSend() throws Exception {
        TestSupport.trialStartedDaysAgo(20);
        ShoppingListActivity a = start();
        addItem(listFragment(a).getCurrentListId(), "Milk");
        shadowOf(a).clearNextStartedActivities();
        pressMenu(a, ShoppingListActivity.MenuFragment.MENU_IMPORT);
        // Import starts no activity and share shows no options. The selling dialog is shown
        // instead.
        assertNull(shadowOf(a).getNextStartedActivity());
        pressMenu(a, ShoppingListActivity.MenuFragment.MENU_SHARE);
        assertNull(shareOptions(a));
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("selling_dialog"));
    }

    @Test
    public void sharesTheListWithAnotherAccount() throws Exception {
        StandInServer server = TestSupport.startServer();
        try {
            final ShoppingListActivity a = startSignedInWithMilk();
            final long listId = listFragment(a).getCurrentListId();
            ShareListFragment panel = openSharePanel(a);
            AutoCompleteTextView email = (AutoCompleteTextView) panel.getView().findViewById(R.id.email);
            email.setText("not an address");
            panel.getView().findViewById(R.id.share_btn).performClick();
            // A malformed address is refused on the field itself, with hint_auth_wrong_email set
            // as its error.
            assertEquals(a.getString(R.string.hint_auth_wrong_email), String.valueOf(email.getError()));

            email.setText("friend@b.example");
            panel.getView().findViewById(R.id.share_btn).performClick();
            TestSupport.waitUntil("the share answer", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return a.getString(R.string.hint_send_list_ok).equals(ShadowToast.getTextOfLatestToast());
                }
            });
            // Sharing first synced the list, which gave it a server id.
            assertTrue(DBAccessor.getListSyncIdById(app, listId) > 0);

            // closed and opened again, the panel asks for the list's users by its new sync id
            a.onBackPressed();
            final ViewGroup shared = (ViewGroup) openSharePanel(a).getView().findViewById(R.id.share_to_emails_view);
            // Each poll idles the main looper so the posted answer can fill the panel. The wait
            // ends when exactly one user row holds the shared address.
            TestSupport.waitUntil("the list's users", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    ShadowLooper.idleMainLooper();
                    return shared.getChildCount() == 1 && "friend@b.example".equals(
                            ((TextView) shared.getChildAt(0).findViewById(R.id.email)).getText().toString());
                }
            });
        } finally {
            TestSupport.stopServer(server);
        }
    }

    @Test
    public void aShareLostOnTheNetworkSaysSo() throws Exception {
        StandInServer server = TestSupport.startServer();
        try {
            final ShoppingListActivity a = startSignedInWithMilk();
            final long listId = listFragment(a).getCurrentListId();
            ShareListFragment panel = openSharePanel(a);
            ((AutoCompleteTextView) panel.getView().findViewById(R.id.email)).setText("friend@b.example");
            panel.getView().findViewById(R.id.share_btn).performClick();
            // the sync before the share, without idling: the share it posts waits for the main looper
            for (int i = 0; DBAccessor.getListSyncIdById(app, listId) <= 0; i++) {
                assertTrue("timed out waiting: the sync", i < 500);
                Thread.sleep(20);
            }
            // then the network is lost
            System.setProperty("shoplist.api.url", "http://127.0.0.1:1/shopping-list/json");
            // The share, posted after the sync, now runs against the changed API address. It fails
            // to connect and shows hint_send_list_failed.
            TestSupport.waitUntil("the failure message", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return a.getString(R.string.hint_send_list_failed).equals(ShadowToast.getTextOfLatestToast());
                }
            });
        } finally {
            // The server is stopped even when the wait above times out.
            TestSupport.stopServer(server);
        }
    }
}
