/*
 * Exercises the main list screen the way its user would. Each test clears the databases and starts
 * a server, and open() starts the activity as a returning user and waits for its start-up task and
 * current page. Helpers send real touch sequences for swipes and long presses, build the options
 * menu through the panel callbacks, and lay out the list so its rows exist. Results are read back
 * through the content provider, where items() prints every item row as name, state and changed in
 * _id order. In that output, state 1 means marked and changed 2 marks a deleted row that the list
 * no longer shows.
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
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.shoppinglist.TestSupport;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.db.S;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.list.ListContainerView;
import com.belvaren.shoppinglist.ui.ShoppingListActivity.MenuFragment;
import com.belvaren.shoppinglist.util.ThemeUtils;
import com.belvaren.shoppinglist.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** The main list screen's jobs as its user drives them: start, voice input, marking, item dialog, menu. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListActivityTest {

    /**
     * Started per test in setUp and stopped in tearDown.
     */
    private StandInServer server;
    private Context app;
    /**
     * The activity and its current page are set by open(). The page is looked up again by row()
     * because a reload rebuilds the pages.
     */
    private ShoppingListActivity a;
    private ListContainerView page;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDatabases();
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the server first lets the database clean-up below run even if the test left
        // requests pending.
        TestSupport.stopServer(server);
        // the stat log's process-wide database holds this test's start rows
        TestSupport.freshDatabases();
    }

    @Test
    public void firstStartMakesTheDefaultListAndShowsTheEulaAndTheHelp() throws Exception {
        // A first start makes one list and starts the help screen, and the EULA dialog waits under
        // its own tag.
        a = start().get();
        assertEquals(1, count(S.uri.list));
        assertEquals(Arrays.asList("HelpActivity"), started(a));
        DialogFragment eula = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("eula_dialog");
        ((AlertDialog) eula.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work before the accepted flag is read.
        ShadowLooper.idleMainLooper();
        assertTrue(Settings.isEulaAccepted(a));
        assertFalse(a.isFinishing());
    }

    @Test
    public void laterStartsOpenTheLastListAndShowTheBannerEveryOtherTime() throws Exception {
        returning();
        // These two lists are all the lists there are, because a returning start adds none, as the
        // count of 2 below shows.
        DBAccessor.Logic.createDefaultList(app, true);
        DBAccessor.Logic.createDefaultList(app, true);
        ActivityController<ShoppingListActivity> first = start();
        // This first returning start shows the banner. The second start below shows nothing, so
        // the banner alternates.
        assertEquals(Arrays.asList("BannerActivity"), started(first.get()));
        long shown = first.get().fragment.getCurrentListId();
        ((ViewPager) first.get().findViewById(R.id.pager)).setCurrentItem(1);
        long last = first.get().fragment.getCurrentListId();
        assertTrue(last != shown);
        first.pause().stop();

        ShoppingListActivity second = start().get();
        assertEquals(2, count(S.uri.list));
        assertEquals(last, second.fragment.getCurrentListId());
        assertEquals(new ArrayList<String>(), started(second));
    }

    @Test
    public void noBannerOnceTheTrialDaysAreGone() throws Exception {
        returning();
        // After 16 days of the trial no banner is shown, even on the start that would otherwise
        // show one.
        TestSupport.trialStartedDaysAgo(16);
        assertEquals(new ArrayList<String>(), started(start().get()));
    }

    @Test
    public void voiceInputFillsTheAddField() throws Exception {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "org.example.voice";
        recognizer.activityInfo.name = "org.example.voice.Recognizer";
        // Registers an activity for the speech intent, so the package manager can resolve a
        // recognizer for the voice button.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        open();
        page.findViewById(R.id.voice_input).performClick();
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        // When the recognizer returns several results, only the first one goes into the name
        // field.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("Bread", "Red"))));
        assertEquals("Bread", ((EditText) page.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void swipeRightMarksAndUnmarksAnItem() throws Exception {
        DBAccessor.Logic.createDefaultList(app, true);
        DBAccessor.Logic.createDefaultList(app, true);
        open();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        // Jumps to the second list without animation. The page is then looked up again because the
        // current list changed.
        pager.setCurrentItem(1, false);
        page = page(a);
        add("Milk");
        ListView list = (ListView) page.findViewById(android.R.id.list);
        swipe(row(0));
        // The first swipe sets state to 1 and changed to 1, and the list's background switches to
        // the theme's marked drawable.
        assertEquals("Milk 1 1", items());
        // the pager left the swipe to the row
        assertEquals(1, pager.getCurrentItem());
        assertEquals(ThemeUtils.getDrawableRes(a, R.attr.marked_list_bg),
                shadowOf(list.getBackground()).getCreatedFromResId());
        swipe(row(0));
        // The second swipe clears the mark, but changed stays 1.
        assertEquals("Milk 0 1", items());
        assertEquals(ThemeUtils.getDrawableRes(a, R.attr.list_bg), shadowOf(list.getBackground()).getCreatedFromResId());
    }

    @Test
    public void longPressDialogEditsAndDeletesAnItem() throws Exception {
        open();
        add("Milk");
        View dialog = longPress(row(0));
        ((EditText) dialog.findViewById(R.id.name)).setText("Bread");
        dialog.findViewById(R.id.save).performClick();
        ShadowLooper.idleMainLooper();
        // Saving the renamed item keeps its row and sets changed to 1.
        assertEquals("Bread 0 1", items());

        longPress(row(0)).findViewById(R.id.delete).performClick();
        ShadowLooper.idleMainLooper();
        // Delete keeps the row with changed 2, but the list's adapter no longer shows it.
        assertEquals("Bread 0 2", items());
        assertEquals(0, ((ListView) page.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void itemDialogRefusesAnEmptyName() throws Exception {
        open();
        add("Milk");
        View dialog = longPress(row(0));
        ((EditText) dialog.findViewById(R.id.name)).setText("");
        dialog.findViewById(R.id.save).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.specify_name), ShadowToast.getTextOfLatestToast());
        // The empty name is refused with a toast, and the row stays exactly as added, with changed
        // still 0.
        assertEquals("Milk 0 0", items());
    }

    @Test
    public void aLonePointAsQuantityCountsAsNone() throws Exception {
        open();
        ((EditText) page.findViewById(R.id.name)).setText("Milk");
        point((EditText) page.findViewById(R.id.quantity));
        page.findViewById(R.id.add_item).performClick();
        ShadowLooper.idleMainLooper();
        View dialog = longPress(row(0));
        point((EditText) dialog.findViewById(R.id.quantity));
        dialog.findViewById(R.id.save).performClick();
        ShadowLooper.idleMainLooper();
        // Both the add field and the edit dialog take "." as quantity without refusing the save,
        // and the row reads as a normal edited item.
        assertEquals("Milk 0 1", items());
    }

    @Test
    public void quantityFieldClearsWhenItsWholeValueIsDeleted() throws Exception {
        open();
        EditText quantity = (EditText) page.findViewById(R.id.quantity);
        quantity.setText("5.25");
        // "5.25" has four characters, so delete(0, 4) removes the whole value, and the field must
        // end up empty.
        quantity.getText().delete(0, 4);
        assertEquals("", quantity.getText().toString());
    }

    @Test
    public void menuDeletesAllMarkedItemsAfterConfirm() throws Exception {
        open();
        add("Milk");
        // With nothing marked, both entries are left out of the menu, not just disabled, so
        // findItem returns null.
        assertNull(menu().findItem(MenuFragment.MENU_DELETE_ALL_MARKED));
        assertNull(menu().findItem(MenuFragment.MENU_UNMARK_ALL));
        add("Bread");
        swipe(row("Bread"));
        choose(MenuFragment.MENU_DELETE_ALL_MARKED);
        // Choosing the entry only asks for confirmation, so nothing changes until the dialog's
        // positive button is clicked.
        assertEquals("Milk 0 0, Bread 1 1", items());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Milk 0 0, Bread 1 2", items());
        // Only the marked Bread is deleted (changed 2), so one row is left in the list.
        assertEquals(1, ((ListView) page.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void menuUnmarksAllItems() throws Exception {
        open();
        add("Milk");
        add("Bread");
        swipe(row("Milk"));
        swipe(row("Bread"));
        assertEquals("Milk 1 1, Bread 1 1", items());
        choose(MenuFragment.MENU_UNMARK_ALL);
        assertEquals("Milk 0 1, Bread 0 1", items());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void menuSwitchesBetweenCategoryViewAndPlainList() throws Exception {
        open();
        add("Bread");
        add("Milk");
        // The first row carries its item's category, in upper case, as an extra text.
        String heading = category(name(row(0))).toUpperCase();
        assertTrue(texts(row(0)).contains(heading));
        // the header is drawn at 13 sp, on any screen
        ViewGroup first = (ViewGroup) row(0);
        TextView header = null;
        for (int i = 0; i < first.getChildCount(); i++) {
            View child = first.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(heading)) {
                header = (TextView) child;
            }
        }
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, a.getResources().getDisplayMetrics()),
                header.getTextSize(), 0.01f);
        // While the category view is on, its own menu entry is left out.
        assertNull(menu().findItem(MenuFragment.MENU_CATEGORY_VIEW));
        String byCategory = name(row(0));

        choose(MenuFragment.MENU_LIST_VIEW);
        assertFalse(Settings.isCategoryDisplayed(a));
        // newest first, without category headers
        assertEquals(Arrays.asList("Milk"), texts(row(0)));
        assertEquals(Arrays.asList("Bread"), texts(row(1)));
        choose(MenuFragment.MENU_CATEGORY_VIEW);
        // Switching back restores the order the category view had before.
        assertEquals(byCategory, name(row(0)));
    }

    @Test
    public void categoryHeaderStartsBelowTheRowDivider() throws Exception {
        open();
        add("Bread");
        add("Milk");
        ViewGroup second = (ViewGroup) row(1);
        String heading = category(name(second)).toUpperCase();
        for (int i = 0; i < second.getChildCount(); i++) {
            View child = second.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(heading)) {
                // the 1 px divider above it
                assertEquals(1, child.getTop());
                return;
            }
        }
        // Reached only if the second row has no header with its category text.
        throw new AssertionError("no header " + heading);
    }

    @Test
    public void sortingAndFontSizeApplyOnReturnFromTheSettings() throws Exception {
        open();
        add("Bread");
        add("Apples");
        add("Cheese");
        choose(MenuFragment.MENU_OPTION);
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The preferences are written directly, as the settings screen would write them. The
        // cancelled result alone must still make the list read them again.
        PreferenceManager.getDefaultSharedPreferences(a).edit()
                .putBoolean(a.getString(R.string.pref_category_enabled), false)
                .putString(a.getString(R.string.pref_list_items_sorting), "lexicographical")
                .putString(a.getString(R.string.pref_item_font), "24").commit();
        shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // The lexicographical order replaces insertion order, and the font size is applied to each
        // row's first child.
        assertEquals(Arrays.asList("Apples", "Bread", "Cheese"),
                Arrays.asList(name(row(0)), name(row(1)), name(row(2))));
        TextView apples = (TextView) ((ViewGroup) row(0)).getChildAt(0);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, a.getResources().getDisplayMetrics()),
                apples.getTextSize(), 0.01f);
    }

    /** The EULA was accepted and the help seen on an earlier start. */
    private void returning() {
        // Both flags are set, so start() skips the EULA dialog and the help screen.
        Settings.setEulaAccepted(app);
        Settings.setFirstStart(app);
    }

    private void open() throws Exception {
        returning();
        a = start().get();
        page = page(a);
    }

    /** Starts the launcher screen and waits for its start-up task and first page. */
    private static ActivityController<ShoppingListActivity> start() throws Exception {
        // setup() returns before the start-up task ends. The private field "task" is read by
        // reflection so the wait can check that task's status.
        ActivityController<ShoppingListActivity> controller = Robolectric.buildActivity(ShoppingListActivity.class).setup();
        final ShoppingListActivity a = controller.get();
        Field task = ShoppingListActivity.class.getDeclaredField("task");
        task.setAccessible(true);
        final AsyncTask<?, ?, ?> init = (AsyncTask<?, ?, ?>) task.get(a);
        TestSupport.waitUntil("the start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are needed: the task can finish before the pager has a page for
                // the current list.
                return init.getStatus() == AsyncTask.Status.FINISHED && page(a) != null;
            }
        });
        return controller;
    }

    /**
     * Drains the queue of started activities, so a second call sees only activities started since
     * the first. The greedy pattern cuts everything up to the last dot, so ".ui.HelpActivity"
     * becomes "HelpActivity".
     */
    private static List<String> started(Activity a) {
        List<String> names = new ArrayList<String>();
        Intent i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            names.add(i.getComponent().getShortClassName().replaceFirst(".*\\.", ""));
        }
        return names;
    }

    /**
     * The pager can hold pages for several lists. Only the page showing the current list with an
     * id above 0 counts, and the method returns null until such a page exists.
     */
    private static ListContainerView page(ShoppingListActivity a) {
        ViewGroup pager = (ViewGroup) a.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListContainerView page = (ListContainerView) pager.getChildAt(i);
            if (page.getListId() > 0 && page.getListId() == a.fragment.getCurrentListId()) {
                return page;
            }
        }
        return null;
    }

    /**
     * Fills the name field and taps add, then idles the main looper so the insert and the list
     * refresh run.
     */
    private void add(String name) throws InterruptedException {
        ((EditText) page.findViewById(R.id.name)).setText(name);
        page.findViewById(R.id.add_item).performClick();
        ShadowLooper.idleMainLooper();
        // items sort by their millisecond timestamps
        Thread.sleep(5);
    }

    private View row(int position) {
        ShadowLooper.idleMainLooper();
        // a reload of the lists makes the pages again
        page = page(a);
        ListView list = (ListView) page.findViewById(android.R.id.list);
        // The list has no child views until it is measured and laid out, so it is given a fixed
        // 480 by 600 px box. A position past the visible rows returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 600);
        return list.getChildAt(position);
    }

    private View row(String name) {
        // Scans positions until row returns null, and returns null when no row has that name.
        for (int i = 0; row(i) != null; i++) {
            if (name.equals(name(row(i)))) {
                return row(i);
            }
        }
        return null;
    }

    /** Types 5 into the field and then a point over it. */
    private static void point(EditText quantity) {
        quantity.setText("5");
        // The assert shows the field kept the lone point instead of rejecting it.
        quantity.getText().replace(0, 1, ".");
        assertEquals(".", quantity.getText().toString());
    }

    /** A slow right swipe of 200 px on the row, sent through the window as a finger would. */
    private static void swipe(View row) {
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // Touches 5 px above the row's bottom edge and 10 px in from its left edge, in window
        // coordinates.
        int y = at[1] + row.getHeight() - 5;
        View window = row.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 10, y, 0));
        // Twenty moves of 10 px, each 10 ms apart, give 200 px over 200 ms, with the up event at
        // 210 ms. The touches go through the root view, so the pager gets the chance to take the
        // gesture.
        for (int i = 1; i <= 20; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, at[0] + 10 + i * 10, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(0, 210, MotionEvent.ACTION_UP, at[0] + 210, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private View longPress(View row) {
        // Sent straight to the row, so the coordinates are local to it.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, row.getHeight() - 5, 0));
        // Advances the main looper past the long-press timeout, so the long-press fires before the
        // finger is lifted.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 10, TimeUnit.MILLISECONDS);
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, row.getHeight() - 5, 0));
        ShadowLooper.idleMainLooper();
        // The item dialog is the DialogFragment under the "dialog" tag, and the method returns its
        // content view.
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
    }

    private Menu menu() {
        // A fresh menu on each call, run through create and then prepare, reflects the current
        // state. Entries that prepare leaves out are absent from it.
        Menu menu = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private void choose(int id) {
        MenuItem item = menu().findItem(id);
        // Fails with the item's id when the entry is not in the menu, rather than with a null
        // pointer later.
        assertNotNull("menu item " + id, item);
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        ShadowLooper.idleMainLooper();
    }

    /** The visible texts of a row. */
    private static List<String> texts(View row) {
        List<String> texts = new ArrayList<String>();
        // Only direct children that are visible and non-empty count, so hidden or blank fields do
        // not appear in the list.
        ViewGroup group = (ViewGroup) row;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE
                    && ((TextView) child).getText().length() > 0) {
                texts.add(((TextView) child).getText().toString());
            }
        }
        return texts;
    }

    private static String name(View row) {
        // The item name is the row's first child.
        return ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString();
    }

    private int count(Uri uri) {
        // Leaves out rows with changed 2, the deleted rows that the list hides.
        Cursor c = app.getContentResolver().query(uri, null, "changed != 2", null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The items as "name state changed", oldest first. */
    private String items() {
        // Sorting by _id gives insertion order. Two rows print as, for example, "Milk 0 0, Bread 1
        // 1".
        Cursor c = app.getContentResolver().query(S.uri.item, new String[] {"name", "state", "changed"}, null, null, "_id");
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            s.append(s.length() > 0 ? ", " : "").append(c.getString(0)).append(' ').append(c.getInt(1)).append(' ').append(c.getInt(2));
        }
        c.close();
        return s.toString();
    }

    private String category(String item) {
        // The item must exist. The name is bound as an argument, and the first matching row's
        // category is returned.
        Cursor c = app.getContentResolver().query(S.uri.item, new String[] {"category"}, "name = ?", new String[] {item}, null);
        c.moveToFirst();
        String category = c.getString(0);
        c.close();
        return category;
    }
}
