/*
 * Drives the big home-screen widget under Robolectric as the launcher and system would. place()
 * creates one widget for BigWidgetProvider, and render() runs each WidgetService start it queued,
 * then reads back the views the manager holds for that widget id. tap() clicks a view, feeds the
 * resulting broadcast to a provider's onReceive and renders again. Each test starts from fresh
 * databases and seeds lists and items through the content resolver. It then checks the shown list
 * name, the item rows, scrolling, switching lists, the activities the buttons open, and the locked
 * state.
 */
package com.belvaren.shoppinglist.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvaren.android.shoplist.R;
import com.belvaren.shoppinglist.TestSupport;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.db.S;
import com.belvaren.shoppinglist.ui.FeatureStoreActivity;
import com.belvaren.shoppinglist.ui.ShoppingListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BigWidgetProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppWidgetManager manager;
    /**
     * Widget id shared by place, render and tap; render checks every WidgetService intent against
     * it, so it must be set before rendering.
     */
    private int id;

    @Before
    public void setUp() throws Exception {
        // Wipes lists and items left by other tests, so exact counts such as the two rows below
        // hold.
        TestSupport.freshDatabases();
        manager = AppWidgetManager.getInstance(app);
    }

    /** Places the widget and runs what it started, as the home screen and the system would. */
    private View place() {
        id = shadowOf(manager).createWidgets(BigWidgetProvider.class, R.layout.appwidget_big_layout, 1)[0];
        return render();
    }

    private View render() {
        Intent started;
        // Drains the whole started-service queue: starts of other services are dropped, and each
        // WidgetService start is run synchronously so its views are set before the manager is
        // read.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().endsWith("WidgetService")) {
                assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
                Robolectric.buildIntentService(BigWidgetProvider.WidgetService.class, started).create().handleIntent();
            }
        }
        return shadowOf(manager).getViewFor(id);
    }

    /** Taps a view of the widget and hands the broadcast it sends to the widget's receiver. */
    private View tap(View widget, int viewId) {
        // Clearing first makes index 0 the broadcast from this click, not one left from an earlier
        // tap.
        shadowOf(app).clearBroadcastIntents();
        widget.findViewById(viewId).performClick();
        // Runs what the click posted to the main looper, so its broadcast is recorded before it is
        // read.
        ShadowLooper.idleMainLooper();
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        // The broadcast is only recorded, not delivered, so it is handed to a provider instance by
        // hand.
        new BigWidgetProvider().onReceive(app, sent);
        return render();
    }

    /**
     * Clicks a view and returns the next activity start in the queue; the queue is not cleared, so
     * successive calls return starts in the order of the taps.
     */
    private Intent tapForActivity(View widget, int viewId) {
        widget.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Inserts an unbought item (state 0, changed 0) and returns its row id, parsed from the last
     * path segment of the URI the provider returns.
     */
    private long addItem(long listId, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("list_id", listId);
        values.put("state", 0);
        values.put("changed", 0);
        return Long.parseLong(app.getContentResolver().insert(S.uri.item, values).getLastPathSegment());
    }

    private static String text(View view, int viewId) {
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }

    @Test
    public void widgetShowsTheFirstListAndMarksItsItemsBought() {
        // The default list's name is not fixed here, so the expected name is read back as the
        // first list by name among those not marked removed (changed 2).
        long listId = DBAccessor.Logic.createDefaultList(app, true).getId();
        long bread = addItem(listId, "Bread");
        addItem(listId, "Milk");
        View widget = place();
        Cursor lists = app.getContentResolver().query(S.uri.list, null, "changed != 2", null, "name ASC");
        lists.moveToFirst();
        assertEquals(lists.getString(lists.getColumnIndex("name")), text(widget, R.id.list_name));
        lists.close();
        ViewGroup content = (ViewGroup) widget.findViewById(R.id.widget_content);
        assertEquals(2, content.getChildCount());
        assertEquals("Bread", text(content.getChildAt(0), R.id.name));

        // Marking Bread sets its state to 1, and the re-rendered widget lists only Milk, so bought
        // items drop out of the rows.
        widget = tap(content.getChildAt(0), R.id.mark);
        Cursor item = app.getContentResolver().query(S.uri.item, null, "_id = ?", new String[] {Long.toString(bread)}, null);
        item.moveToFirst();
        assertEquals(1, item.getInt(item.getColumnIndex("state")));
        item.close();
        content = (ViewGroup) widget.findViewById(R.id.widget_content);
        assertEquals(1, content.getChildCount());
        assertEquals("Milk", text(content.getChildAt(0), R.id.name));
    }

    @Test
    public void widgetScrollsAndGoesToTheNextList() {
        ContentValues names = new ContentValues();
        long first = DBAccessor.Logic.createDefaultList(app, true).getId();
        long second = DBAccessor.Logic.createDefaultList(app, true).getId();
        names.put("name", "B list");
        // Renaming the second list to B and the first to A makes the first list come first by
        // name.
        app.getContentResolver().update(S.uri.list, names, "_id = ?", new String[] {Long.toString(second)});
        names.put("name", "A list");
        app.getContentResolver().update(S.uri.list, names, "_id = ?", new String[] {Long.toString(first)});
        for (int i = 1; i <= 7; i++) {
            addItem(first, "Item " + i);
        }
        View widget = place();
        assertEquals("A list", text(widget, R.id.list_name));

        // One step down starts the rows at the second item, Item 2 to Item 7, six rows; one step
        // up brings Item 1 back to the top.
        widget = tap(widget, R.id.move_down);
        ViewGroup content = (ViewGroup) widget.findViewById(R.id.widget_content);
        assertEquals(6, content.getChildCount());
        assertEquals("Item 2", text(content.getChildAt(0), R.id.name));
        widget = tap(widget, R.id.move_up);
        assertEquals("Item 1", text(((ViewGroup) widget.findViewById(R.id.widget_content)).getChildAt(0), R.id.name));

        assertEquals(View.VISIBLE, widget.findViewById(R.id.next_list).getVisibility());
        // The next list has no items, so it renders with no rows.
        widget = tap(widget, R.id.next_list);
        assertEquals("B list", text(widget, R.id.list_name));
        assertEquals(0, ((ViewGroup) widget.findViewById(R.id.widget_content)).getChildCount());
    }

    @Test
    public void widgetScrolledPastTheItemsLeftStartsAgainAtTheTop() {
        long listId = DBAccessor.Logic.createDefaultList(app, true).getId();
        addItem(listId, "Bread");
        addItem(listId, "Milk");
        id = shadowOf(manager).createWidgets(BigWidgetProvider.class, R.layout.appwidget_big_layout, 1)[0];
        // Start position 3 lies past both items; render falls back to the top, and at the top the
        // up arrow has no click handler.
        BigWidgetProvider.setStartPos(app, id, 3);
        View widget = render();
        assertEquals("Bread", text(((ViewGroup) widget.findViewById(R.id.widget_content)).getChildAt(0), R.id.name));
        assertFalse(widget.findViewById(R.id.move_up).hasOnClickListeners());
    }

    @Test
    public void widgetOpensTheListToAddItemsOrAList() {
        long listId = DBAccessor.Logic.createDefaultList(app, true).getId();
        View widget = place();
        // With a single list there is nothing to switch to, so the next-list button is gone.
        assertEquals(View.GONE, widget.findViewById(R.id.next_list).getVisibility());
        Intent open = tapForActivity(widget, R.id.list_name);
        assertEquals(ShoppingListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(listId, open.getLongExtra(ShoppingListActivity.LIST_ID, 0));
        // The add-item button sends the same list id with CREATE_ITEM set; the new-list button
        // sets CREATE_LIST instead.
        Intent addItem = tapForActivity(widget, R.id.new_item);
        assertEquals(listId, addItem.getLongExtra(ShoppingListActivity.LIST_ID, 0));
        assertTrue(addItem.getBooleanExtra(ShoppingListActivity.CREATE_ITEM, false));
        Intent newList = tapForActivity(widget, R.id.new_list);
        assertEquals(ShoppingListActivity.class.getName(), newList.getComponent().getClassName());
        assertTrue(newList.getBooleanExtra(ShoppingListActivity.CREATE_LIST, false));
    }

    @Test
    public void lockedWidgetOffersTheWidgetInTheStore() throws Exception {
        // Sixteen days into the trial the feature is locked, as the day table in BillingLogicTest
        // shows, so the layout has no content area and only a buy button leading to the store for
        // feature_widget.
        TestSupport.trialStartedDaysAgo(16);
        View widget = place();
        assertNull(widget.findViewById(R.id.widget_content));
        Intent buy = tapForActivity(widget, R.id.buy);
        assertEquals(FeatureStoreActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("feature_widget", buy.getStringExtra("feature"));
    }
}
