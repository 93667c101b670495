/*
 * Robolectric tests that drive ShoppingListActivity, its list preview and the costs screen,
 * checking both what the screen shows and the rows read back through the content resolver. Each
 * test seeds lists with addList and starts the activity with start, which idles the main looper
 * until the pager holds the page of the fragment's current list. It then acts through menu items,
 * view clicks, touch events or dialog buttons, and idles the looper again before asserting. page
 * matches the fragment's current list id against the pager's children, so it returns null until
 * that page is laid out. setUp and tearDown both reset the databases.
 */
package com.belvaren.shoppinglist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvaren.android.shoplist.PurchaseListItem;
import com.belvaren.android.shoplist.R;
import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.shoppinglist.TestSupport;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.db.S;
import com.belvaren.shoppinglist.list.ListContainerView;
import com.belvaren.shoppinglist.widget.PredicateLayout;
import com.belvaren.shoppinglist.widget.ViewPager;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Lists on the main screen: create, edit, switch, preview, shared text, total price. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * Application context shared by the helpers for content-resolver queries, DBAccessor calls and
     * Settings.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Every test starts from fresh databases, and the EULA is recorded as accepted before any
        // activity is built.
        TestSupport.freshDatabases();
        Settings.setEulaAccepted(app);
    }

    /** The next test class may not reset DBConnection itself. */
    @After
    public void tearDown() throws Exception {
        TestSupport.freshDatabases();
    }

    /**
     * setup() runs the activity through create, start and resume. Each poll then runs 20 ms of the
     * main looper so layout and loading can advance, and start returns only once page(a) finds the
     * current list's page.
     */
    private ShoppingListActivity start(Intent intent) throws Exception {
        final ShoppingListActivity a = Robolectric.buildActivity(ShoppingListActivity.class, intent).setup().get();
        TestSupport.waitUntil("a list page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // a frame, so the pager lays out its pages
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                return page(a) != null;
            }
        });
        return a;
    }

    private static ViewPager pager(FragmentActivity a) {
        return (ViewPager) a.findViewById(R.id.pager);
    }

    /**
     * Looks up the pager child whose list id equals the fragment's current list id. It returns
     * null when no laid-out child matches, which start and the shared-text test poll on.
     */
    private static ListContainerView page(FragmentActivity a) {
        ViewPager pager = pager(a);
        long id = ((ShoppingListFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_list))
                .getCurrentListId();
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListContainerView v = (ListContainerView) pager.getChildAt(i);
            if (v.getListId() == id) {
                return v;
            }
        }
        return null;
    }

    /**
     * Reads the name of the row with that id, skipping rows whose changed column is 2. It returns
     * null when no such row is left, and the delete test relies on that null.
     */
    private String listName(long id) {
        Cursor c = app.getContentResolver().query(S.uri.list, null, "_id = ? and changed != 2",
                new String[] {Long.toString(id)}, null);
        String name = c.moveToFirst() ? c.getString(c.getColumnIndex("name")) : null;
        c.close();
        return name;
    }

    /**
     * Creates a default list and renames it. A price above zero adds one "Milk" item whose price
     * is stored as a string: 12.5 becomes "12.5", which the total test expects shown as "12.50". A
     * price of zero leaves the list empty.
     */
    private long addList(String name, double price) {
        long id = DBAccessor.Logic.createDefaultList(app, true).getId();
        DBAccessor.updateList(app, id, name, 0, 0);
        if (price > 0) {
            PurchaseListItem item = new PurchaseListItem();
            item.setListId(id);
            item.setName("Milk");
            item.setPrice(Double.toString(price));
            DBAccessor.addNewItem(app, item, Settings.getLanguage(app));
        }
        return id;
    }

    /**
     * Returns the largest list _id. Precondition: at least one list row exists, since the result
     * of moveToFirst is not checked.
     */
    private long newestList() {
        Cursor c = app.getContentResolver().query(S.uri.list, null, null, null, "_id desc");
        c.moveToFirst();
        long newest = c.getLong(c.getColumnIndex("_id"));
        c.close();
        return newest;
    }

    /** Waits, frame by frame, until the main screen shows that list. */
    private static void awaitShown(final ShoppingListFragment lists, final long id) throws Exception {
        TestSupport.waitUntil("list " + id + " shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                return lists.getCurrentListId() == id;
            }
        });
    }

    private static void pressMenu(FragmentActivity a, int id) {
        // After the click, the main looper is drained so work posted by the menu handler runs
        // before the caller asserts.
        shadowOf(a).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Pending transactions are executed first, because show() commits the dialog fragment
     * asynchronously and findFragmentByTag would not see it yet. The cast expects that fragment's
     * dialog to be an AlertDialog.
     */
    private static AlertDialog dialogOf(FragmentActivity a, String tag) {
        a.getSupportFragmentManager().executePendingTransactions();
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void createsAListFromTheMenuTheWidgetAndThePreview() throws Exception {
        ShoppingListActivity a = start(new Intent());
        assertEquals(1, DBAccessor.getListCount(app));
        pressMenu(a, ShoppingListActivity.MenuFragment.MENU_CREATE_LIST);
        assertEquals(2, DBAccessor.getListCount(app));
        // The new list must also become the one shown, not merely exist in the database.
        awaitShown((ShoppingListFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_list), newestList());

        start(new Intent().putExtra(ShoppingListActivity.CREATE_LIST, true));
        assertEquals(3, DBAccessor.getListCount(app));

        ListPreviewActivity preview = Robolectric.buildActivity(ListPreviewActivity.class).setup().get();
        PredicateLayout tiles = (PredicateLayout) preview.findViewById(R.id.list);
        tiles.getChildAt(tiles.getChildCount() - 1).performClick();
        assertEquals(4, DBAccessor.getListCount(app));
    }

    @Test
    public void continueInTheWarningPeriodCreatesTheList() throws Exception {
        // With the trial started 10 days ago, the create item first shows "selling_dialog" and the
        // count stays at 1. Only its negative button goes on to create the second list.
        TestSupport.trialStartedDaysAgo(10);
        ShoppingListActivity a = start(new Intent());
        pressMenu(a, ShoppingListActivity.MenuFragment.MENU_CREATE_LIST);
        assertEquals(1, DBAccessor.getListCount(app));
        dialogOf(a, "selling_dialog").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, DBAccessor.getListCount(app));
    }

    @Test
    public void lockedListsRefuseANewListAndShowOnePage() throws Exception {
        addList("A", 0);
        addList("B", 0);
        // With the trial started 20 days ago, the pager exposes a single page although two lists
        // exist. The create item shows the dialog and adds nothing.
        TestSupport.trialStartedDaysAgo(20);
        ShoppingListActivity a = start(new Intent());
        assertEquals(1, pager(a).getAdapter().getCount());
        pressMenu(a, ShoppingListActivity.MenuFragment.MENU_CREATE_LIST);
        assertNotNull(dialogOf(a, "selling_dialog"));
        assertEquals(2, DBAccessor.getListCount(app));
    }

    @Test
    public void swipingThePagerOpensTheNextList() throws Exception {
        addList("A", 0);
        long b = addList("B", 0);
        ShoppingListActivity a = start(new Intent());
        ViewPager pager = pager(a);
        assertEquals(2, pager.getAdapter().getCount());
        // Simulates a right-to-left drag: down 10 px from the right edge, five moves of w/6 each
        // 10 ms apart, then up at x=10. For w=480 the x values run 470, 390, 310, 230, 150, 70,
        // then 10.
        int w = pager.getWidth();
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 10, 5, 0));
        for (int i = 1; i <= 5; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w - 10 - i * w / 6, 5, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, 5, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
        // Switching pages also stores the newly shown list as the last open one.
        assertEquals(b, Settings.getLastOpenListId(app));
    }

    @Test
    public void titleButtonRenamesRecoloursAndDeletesTheList() throws Exception {
        addList("Q", 0);
        long id = addList("R", 0);
        ShoppingListActivity a = start(new Intent());
        ShoppingListFragment lists = (ShoppingListFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_list);
        // Jumping without animation makes the fragment's current id follow at once, so the next
        // assert needs no idling.
        pager(a).setCurrentItem(1, false);
        assertEquals(id, lists.getCurrentListId());
        page(a).findViewById(R.id.edit_title).performClick();
        a.getSupportFragmentManager().executePendingTransactions();
        View dialog = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        ((EditText) dialog.findViewById(R.id.text)).setText(" Party ");
        dialog.findViewById(R.id.colorGreen).performClick();
        dialog.findViewById(R.id.save).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Party", listName(id));
        Cursor c = app.getContentResolver().query(S.uri.list, null, "_id = " + id, null, null);
        c.moveToFirst();
        // The stored colour after tapping the green swatch is 2. The same index into getColorRes()
        // gives the title's text colour.
        assertEquals(2, c.getInt(c.getColumnIndex("color")));
        c.close();
        // "Party" now sorts before "Q": the pager follows the list, and its page shows the new row
        assertEquals(id, lists.getCurrentListId());
        assertEquals(0, pager(a).getCurrentItem());
        TextView title = (TextView) page(a).findViewById(R.id.title);
        assertEquals("Party", title.getText().toString());
        assertEquals(lists.getColorRes()[2], title.getCurrentTextColor());

        page(a).findViewById(R.id.edit_title).performClick();
        a.getSupportFragmentManager().executePendingTransactions();
        dialog = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        assertEquals("Party", ((EditText) dialog.findViewById(R.id.text)).getText().toString());
        // Delete opens a confirmation AlertDialog, and nothing is removed until its positive
        // button is clicked.
        dialog.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(listName(id));
        assertEquals(1, DBAccessor.getListCount(app));
    }

    @Test
    public void anEmptyListNameIsRefused() throws Exception {
        ShoppingListActivity a = start(new Intent());
        long id = page(a).getListId();
        String name = listName(id);
        page(a).findViewById(R.id.edit_title).performClick();
        a.getSupportFragmentManager().executePendingTransactions();
        DialogFragment edit = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) edit.getView().findViewById(R.id.text)).setText("   ");
        edit.getView().findViewById(R.id.save).performClick();
        // The refusal shows a toast, leaves the stored name unchanged and keeps the edit dialog
        // open.
        assertEquals(a.getString(R.string.specify_name), ShadowToast.getTextOfLatestToast());
        assertEquals(name, listName(id));
        assertTrue(edit.getDialog().isShowing());
    }

    @Test
    public void previewOpensDeletesOneAndDeletesAll() throws Exception {
        addList("A", 0);
        long b = addList("B", 0);
        addList("C", 0);
        ShoppingListActivity a = start(new Intent());
        ShoppingListFragment lists = (ShoppingListFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_list);
        pager(a).setCurrentItem(2, false);
        pressMenu(a, ShoppingListActivity.MenuFragment.MENU_ALL);
        Intent all = shadowOf(a).getNextStartedActivity();
        ListPreviewActivity preview = Robolectric.buildActivity(ListPreviewActivity.class, all).setup().get();
        PredicateLayout tiles = (PredicateLayout) preview.findViewById(R.id.list);
        // Three lists give four tiles. The first test uses the last tile to create a list.
        assertEquals(4, tiles.getChildCount());
        // Deleting the first tile, list A, after confirming leaves two lists and three tiles.
        tiles.getChildAt(0).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, DBAccessor.getListCount(app));
        assertEquals(3, tiles.getChildCount());

        // Tapping a tile finishes the preview. Its result intent is handed to the main activity by
        // hand with receiveResult, after which the fragment shows that list, B.
        tiles.getChildAt(0).performClick();
        assertTrue(preview.isFinishing());
        shadowOf(a).receiveResult(all, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        assertEquals(b, lists.getCurrentListId());

        pager(a).setCurrentItem(1, false);
        ActivityController<ListPreviewActivity> again = Robolectric.buildActivity(ListPreviewActivity.class, all).setup();
        // Clearing everything after confirming leaves zero lists until the preview is destroyed.
        shadowOf(again.get()).clickMenuItem(ListPreviewActivity.MenuFragment.MENU_CLEAR);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, DBAccessor.getListCount(app));
        // back: the preview makes a default list, and the main screen shows it
        again.pause().stop().destroy();
        awaitShown(lists, newestList());
    }

    @Test
    public void sharedTextBecomesANewList() throws Exception {
        // sorted before the new list's default name
        addList("A", 0);
        final ShoppingListActivity a = start(new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, "Buy: milk 2 l, bread"));
        TestSupport.waitUntil("the shared list opened", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                // Waits until the shown page holds exactly two items, both parsed from the shared
                // text.
                return page(a) != null && DBAccessor.getItemsCount(a, page(a).getListId()) == 2;
            }
        });
        // Items are sorted by name. The parser capitalises the names and reads "2 l" into an
        // amount of 2.0 for Milk.
        Cursor c = app.getContentResolver().query(S.uri.item, null, "list_id = " + page(a).getListId(), null, "name");
        c.moveToFirst();
        assertEquals("Bread", c.getString(c.getColumnIndex("name")));
        c.moveToNext();
        assertEquals("Milk", c.getString(c.getColumnIndex("name")));
        assertEquals(2.0, c.getDouble(c.getColumnIndex("amount")), 0);
        c.close();
    }

    @Test
    public void tappingTheTotalOpensCostsWithIt() throws Exception {
        addList("A", 12.5);
        ShoppingListActivity a = start(new Intent());
        TextView total = (TextView) page(a).findViewById(R.id.total_spent);
        // The single 12.5 item appears in the total, formatted with two decimals.
        assertTrue(total.getText().toString(), total.getText().toString().contains("12.50"));
        // Tapping the total starts CostsActivity. The test builds that activity from the same
        // intent and expects the sum to arrive as "12.50" and the screen to stay open.
        total.performClick();
        Intent costs = shadowOf(a).getNextStartedActivity();
        assertEquals(CostsActivity.class.getName(), costs.getComponent().getClassName());
        CostsActivity c = Robolectric.buildActivity(CostsActivity.class, costs).setup().get();
        assertEquals("12.50", ((EditText) c.findViewById(R.id.sum)).getText().toString());
        assertFalse(c.isFinishing());
    }
}
