/*
 * Exercises CostsActivity: adding a cost from the form, the expandable list of months in detail
 * and in per-category mode switched from the menu, and the edit/delete dialog opened by
 * long-pressing a child row. cost() writes rows straight into the spent table through the content
 * resolver. rows() reads the table back as one string, so each assertion compares the whole stored
 * state at once. longPressChild lays the list out and populates it, because a child row has to
 * exist as a view before it can be long-pressed.
 */
package com.belvaren.shoppinglist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.belvaren.android.utils.Utils;
import com.belvaren.shoppinglist.TestSupport;
import com.belvaren.shoppinglist.db.S;
import com.belvaren.shoppinglist.lib.R;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Costs: adding, browsing by month, editing and deleting. */
@RunWith(RobolectricTestRunner.class)
public class CostsActivityTest {

    @Before
    public void fresh() throws Exception {
        TestSupport.freshDatabases();
    }

    /**
     * JUnit makes a new instance for each test, so the counter restarts at 0 in every test. It
     * gives each cost a later minute, which fixes their newest-first order.
     */
    private int minutes;

    /** A cost on the 15th of the month that many months back, a minute after the one before. */
    private void cost(int monthsBack, String category, String sum) {
        Calendar c = Calendar.getInstance();
        // The day is set to 15 before going back in months, so Calendar.add never has to clamp a
        // day such as the 31st into a shorter month.
        c.set(Calendar.DAY_OF_MONTH, 15);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, minutes++);
        c.add(Calendar.MONTH, -monthsBack);
        ContentValues v = new ContentValues();
        // costdate is stored in seconds, so the milliseconds are divided by 1000.
        v.put("costdate", c.getTimeInMillis() / 1000);
        v.put("category", category);
        v.put("sum", sum);
        v.put("lang", "en");
        v.put("changed", 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(S.uri.spent, v);
    }

    /** sum, category, comment of the rows not deleted, in insert order. */
    private static String rows() {
        // Ordering by _id gives insert order. Rows with changed 2 are left out as deleted. A null
        // comment is appended as "null", as in "2 Food null;".
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(S.uri.spent,
                new String[] {"sum", "category", "comment"}, "changed != 2", null, "_id");
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            s.append(c.getString(0)).append(' ').append(c.getString(1)).append(' ').append(c.getString(2)).append(';');
        }
        c.close();
        return s.toString();
    }

    private static String col(Cursor c, String name) {
        return Utils.DatabaseUtils.getString(c, name);
    }

    /**
     * The first visible row is the header of the first group, so child n of that expanded group is
     * view 1 + n. The 480x800 layout gives the list room to create the child views. The method
     * returns the view of the dialog fragment tagged "dialog".
     */
    private static View longPressChild(CostsActivity a, int child) {
        ExpandableListView list = (ExpandableListView) a.findViewById(R.id.list);
        // Pending main-looper work runs before layout, so the adapter data is in place first.
        ShadowLooper.idleMainLooper();
        list.layout(0, 0, 480, 800);
        shadowOf(list).populateItems();
        list.getChildAt(1 + child).performLongClick();
        ShadowLooper.idleMainLooper();
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
    }

    @Test
    public void addRefusesAnEmptyOrZeroSumAndKeepsCategoryAndComment() {
        CostsActivity a = Robolectric.buildActivity(CostsActivity.class).setup().get();
        EditText sum = (EditText) a.findViewById(R.id.sum);
        a.findViewById(R.id.btnAppend).performClick();
        assertEquals(a.getString(R.string.record_none), ShadowToast.getTextOfLatestToast());
        // a point typed over a digit
        sum.setText("5");
        // Replacing the only digit leaves "." in the field, which is refused as no sum, like the
        // empty field.
        sum.getText().replace(0, 1, ".");
        ShadowToast.reset();
        a.findViewById(R.id.btnAppend).performClick();
        assertEquals(a.getString(R.string.record_none), ShadowToast.getTextOfLatestToast());
        // cut to whole hundredths before the check
        sum.setText("0.009");
        a.findViewById(R.id.btnAppend).performClick();
        // Cut to hundredths, 0.009 becomes 0.00, so it is refused as zero rather than as empty.
        assertEquals(a.getString(R.string.record_zero), ShadowToast.getTextOfLatestToast());
        // None of the refused attempts stored a row.
        assertEquals("", rows());

        sum.setText("3.5");
        Spinner category = (Spinner) a.findViewById(R.id.category);
        category.setSelection(1);
        EditText comment = (EditText) a.findViewById(R.id.comment);
        comment.setText(" taxi ");
        // Enter pressed and released in the comment field adds the cost as btnAppend does. The
        // comment is stored trimmed, and the category is the name from the spinner cursor's row at
        // position 1.
        comment.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        comment.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("3.5 " + col((Cursor) category.getSelectedItem(), "name") + " taxi;", rows());
        // After a successful add the sum field is cleared.
        assertEquals("", sum.getText().toString());
    }

    @Test
    public void monthsShowDetailsOrCategories() {
        // The current month holds 2 + 3 + 10 = 15 and the month two back holds 7, so there are two
        // groups, newest first.
        cost(0, "Food", "2");
        cost(0, "Food", "3");
        cost(0, "Car", "10");
        cost(2, "Food", "7");
        CostsActivity a = Robolectric.buildActivity(CostsActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) a.findViewById(R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertTrue(list.isGroupExpanded(0));
        assertEquals(15.0, Double.parseDouble(col((Cursor) adapter.getGroup(0), "month_sum")), 0.001);
        assertEquals(7.0, Double.parseDouble(col((Cursor) adapter.getGroup(1), "month_sum")), 0.001);
        // In detail mode each cost is its own child, so the current month has three.
        assertEquals(3, adapter.getChildrenCount(0));

        shadowOf(a).clickMenuItem(CostsActivity.MenuFragment.MENU_COLLAPSE);
        adapter = list.getExpandableListAdapter();
        assertTrue(list.isGroupExpanded(0));
        assertEquals(2, adapter.getChildrenCount(0));
        // In grouped mode Food 2 + 3 = 5 and Car 10 become two children. Their order is not fixed
        // here, so the check only looks for both.
        String grouped = "";
        for (int i = 0; i < 2; i++) {
            Cursor c = (Cursor) adapter.getChild(0, i);
            grouped += col(c, "category") + "=" + Double.parseDouble(col(c, "sum")) + ";";
        }
        assertTrue(grouped, grouped.contains("Food=5.0;") && grouped.contains("Car=10.0;"));

        shadowOf(a).clickMenuItem(CostsActivity.MenuFragment.MENU_EXPAND);
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void editOrDeleteACostOrAMonthsCategoryOrAll() {
        cost(0, "Food", "2");
        cost(0, "Food", "3");
        cost(2, "Food", "7");
        CostsActivity a = Robolectric.buildActivity(CostsActivity.class).setup().get();

        // detail view: newest first, the second row added is the first child
        View dialog = longPressChild(a, 0);
        EditText sum = (EditText) dialog.findViewById(R.id.sum);
        // The first child is the newest cost, the 3 added at the later minute, shown with two
        // decimals.
        assertEquals("3.00", sum.getText().toString());
        sum.setText("");
        dialog.findViewById(R.id.save).performClick();
        // In the dialog an empty sum is refused with specify_sum, while the add form refuses it
        // with record_none.
        assertEquals(a.getString(R.string.specify_sum), ShadowToast.getTextOfLatestToast());
        sum.setText("0");
        dialog.findViewById(R.id.save).performClick();
        assertEquals(a.getString(R.string.record_zero), ShadowToast.getTextOfLatestToast());
        // a point typed over a digit
        sum.setText("5");
        sum.getText().replace(0, 1, ".");
        dialog.findViewById(R.id.save).performClick();
        // Unlike on the add form, a lone "." here is refused with specify_sum.
        assertEquals(a.getString(R.string.specify_sum), ShadowToast.getTextOfLatestToast());
        sum.setText("4.25");
        ((EditText) dialog.findViewById(R.id.comment)).setText("bread");
        dialog.findViewById(R.id.save).performClick();
        // The edited row keeps its _id, so it stays second in insert order with its new sum and
        // comment.
        assertEquals("2 Food null;4.25 Food bread;7 Food null;", rows());

        // After the edit, child 1 of the current month is the 2 cost.
        dialog = longPressChild(a, 1);
        dialog.findViewById(R.id.delete).performClick();
        assertEquals("4.25 Food bread;7 Food null;", rows());

        // grouped view: read-only, delete takes the category of that month only
        cost(0, "Food", "1");
        // The extra Food 1 shares the current month with Food 4.25. Deleting the grouped Food
        // child removes both, while Food 7 two months back stays.
        shadowOf(a).clickMenuItem(CostsActivity.MenuFragment.MENU_COLLAPSE);
        dialog = longPressChild(a, 0);
        // Grouped rows are read-only: save is hidden and the sum field is disabled.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.save).getVisibility());
        assertTrue(!dialog.findViewById(R.id.sum).isEnabled());
        dialog.findViewById(R.id.delete).performClick();
        assertEquals("7 Food null;", rows());

        shadowOf(a).clickMenuItem(CostsActivity.MenuFragment.MENU_CLEAR);
        assertEquals("", rows());
        // The main looper is idled so the list reloads before the group count is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(0, ((ExpandableListView) a.findViewById(R.id.list)).getExpandableListAdapter().getGroupCount());
    }
}
