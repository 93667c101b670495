/*
 * Lets the user record spending and browse it by month in an expandable list. Views, the tree
 * adapter and the category spinner are built lazily by getters that also attach their listeners,
 * so onCreate just calls each once. Expanded groups are tracked as dategroup strings in
 * expandedIds, saved on stop and in instance state, and reapplied whenever the adapter's data
 * changes. A headless MenuFragment supplies the options menu, which switches month details between
 * per-item and per-category rows and rebuilds the list. A total passed in the intent prefills the
 * amount field.
 */
package com.belvaren.shoppinglist.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Selection;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.android.shoplist.Kernel;
import com.belvaren.android.shoplist.adapters.ItemCursorAdapter;
import com.belvaren.android.shoplist.adapters.ItemTreeCursorAdapter;
import com.belvaren.android.shoplist.list.CostsTreeBinder;
import com.belvaren.android.shoplist.list.SpentCategoryListBinder;
import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.android.utils.Utils;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.dialogs.CostsDialogFragment;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.util.DecimalDigitsInputFilter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("deprecation")
public class CostsActivity extends LocalizedActivity {
    /**
     * Intent extra holding a double; a nonzero value is formatted into the sum field in onCreate.
     */
    public static final String PARAM_TOTAL_SPENT_FROM_LIST = "list_total_into_costs";

    private EditText sum;
    private TextView currency;
    private EditText comment;
    private Spinner categories;
    private View appendBtn;
    private ExpandableListView listView;
    private ItemTreeCursorAdapter expandableListAdapter;
    private CostsTreeBinder treeBinder;
    private String lang;
    /**
     * dategroup values of the groups that were expanded, or null when none were or nothing was
     * saved yet; null makes restoreExpandedState open only the first group.
     */
    private String[] expandedIds;
    /**
     * dategroup of the first group when expansion was last saved, used to notice a different group
     * appearing at the top.
     */
    private String lastGroupName;
    /**
     * Reapplies the saved expansion after each data change; posting to the list's queue defers
     * this until the current change has been handled.
     */
    private DataSetObserver adapterObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            super.onChanged();
            getListView().post(new Runnable() {

                @Override
                public void run() {
                    restoreExpandedGroups();
                }
            });
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lang = Settings.getLanguage(this);
        setContentView(R.layout.activity_costs);

        // Each getter builds and wires its view on the first call; later calls only return the
        // cached view.
        getListView();
        getCategories();
        getAppendBtn();
        getSum();
        getComment();
        currency = (TextView) findViewById(R.id.currency);

        // expandedIds is still null on a fresh instance, so this just expands the first group if
        // there is one.
        restoreExpandedState(expandedIds);

        createMenuFragment();
        Kernel.getInstance().getStatisticsSender().openPage("costs");
        // The default of 0 means no total was passed, and the field stays empty.
        double listTotalSum = getIntent().getDoubleExtra(PARAM_TOTAL_SPENT_FROM_LIST, 0);
        if (listTotalSum != 0) {
            // Example: 1234.5 becomes "1234.50", or "1234,50" in a locale with a decimal comma;
            // the comma is turned into a point because addRecord parses the text with
            // Float.parseFloat.
            NumberFormat formatter = new DecimalFormat("#0.00");
            String needToCheck = formatter.format(listTotalSum);


            int commaPos = needToCheck.indexOf(',');
            if (commaPos != -1) {
                needToCheck = needToCheck.substring(0, commaPos) + "." + needToCheck.substring(commaPos + 1);
            }

            // Keeps at most 11 characters by cutting from the left: "123456789012.34" (15
            // characters) becomes "56789012.34", keeping the fraction but losing leading digits.
            int maxSymbolsAmount = 11;

            if (needToCheck.length() > maxSymbolsAmount) {
                needToCheck = needToCheck.substring(needToCheck.length() - maxSymbolsAmount);
            }

            getSum().setText(needToCheck);
            // Puts the cursor after the prefilled text.
            Selection.setSelection(getSum().getText(), getSum().getText().length());
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        Utils.TextUtils.formatCurrencyInEditText(this, currency, getSum());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (expandableListAdapter != null) {
            // Detaches the observer so the adapter holds no callback into the finished activity.
            expandableListAdapter.unregisterDataSetObserver(adapterObserver);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Null means nothing was captured in onStop, so the expansion from onCreate stands.
        if (expandedIds != null) {
            restoreExpandedState(expandedIds);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Captured here so that coming back to the activity reopens what the user had expanded.
        expandedIds = getExpandedIds();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        expandedIds = getExpandedIds();
        // Stored under the key ExpandedIds, which onRestoreInstanceState reads back.
        outState.putStringArray("ExpandedIds", expandedIds);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This local shadows the field; restoreExpandedState copies it into the field.
        String[] expandedIds = savedInstanceState.getStringArray("ExpandedIds");
        if (expandedIds != null) {
            restoreExpandedState(expandedIds);
        }
    }

    /**
     * Walks all groups and collects the dategroup of each expanded one; with three groups where
     * only the first and third are open, the result holds those two strings. Returns null when the
     * adapter is missing or no group is expanded, and as a side step records the first group's
     * dategroup in lastGroupName.
     */
    private String[] getExpandedIds() {
        ExpandableListView list = getListView();
        ItemTreeCursorAdapter adapter = getExpandableListAdapter();
        String[] expandedIds = null;
        if (adapter != null) {
            int n = adapter.getGroupCount();
            ArrayList<String> ids = new ArrayList<String>();
            for (int i = 0; i < n; i++) {
                if (list.isGroupExpanded(i)) {
                    ids.add(Utils.DatabaseUtils.getString(adapter.getGroup(i), "dategroup"));
                }
            }
            // Recorded even when no group is expanded, so a later restore can tell whether the
            // first group changed.
            if (adapter.getGroupCount() > 0) {
                lastGroupName = Utils.DatabaseUtils.getString(adapter.getGroup(0), "dategroup");
            }
            expandedIds = toStringArray(ids);
        }
        return expandedIds;
    }

    /**
     * Expands every group whose dategroup is in the saved set, and also group 0 when its dategroup
     * differs from lastGroupName; with no saved set it expands only group 0. Nothing is collapsed
     * here, so groups already open stay open.
     */
    private void restoreExpandedState(String[] expandedIds) {
        this.expandedIds = expandedIds;
        ExpandableListView list = getListView();
        ItemTreeCursorAdapter adapter = getExpandableListAdapter();
        if (adapter != null) {
            if (expandedIds != null) {
                // Runs from the last group down, matching each dategroup against the set by linear
                // search.
                for (int i = adapter.getGroupCount() - 1; i >= 0; i--) {
                    Cursor item = adapter.getGroup(i);
                    String id = Utils.DatabaseUtils.getString(item, "dategroup");
                    if (inArray(expandedIds, id)) {
                        list.expandGroup(i);
                    }
                }
                // a new first group appeared since the state was saved, so expand it
                if (!TextUtils.isEmpty(lastGroupName)) {
                    if (adapter.getGroupCount() > 0) {
                        Cursor item = adapter.getGroup(0);
                        String id = Utils.DatabaseUtils.getString(item, "dategroup");
                        if (!lastGroupName.equals(id)) {
                            list.expandGroup(0);
                        }
                    }
                }
            } else {
                // No saved set, either on first display or because nothing was expanded, so only
                // the first group opens.
                if (adapter.getGroupCount() > 0) {
                    list.expandGroup(0);
                }
            }
        }
    }

    /**
     * Rebuilds the binder, list and adapter after the details setting changes, then re-expands the
     * same group indexes that still exist; the new children follow
     * Settings.isCostsDetailsDisplayed.
     */
    private void changeListFullState(boolean expand) {
        LinkedList<Integer> expanded = new LinkedList<Integer>();
        for (int i = 0; i < getExpandableListAdapter().getGroupCount(); i++) {
            if (getListView().isGroupExpanded(i)) {
                expanded.add(i);
            }
        }
        treeBinder = new CostsTreeBinder(this);
        // Clearing listView and the adapter makes getListView look the view up again, build a new
        // adapter with fresh cursors and set it.
        listView = null;
        expandableListAdapter.unregisterDataSetObserver(adapterObserver);
        expandableListAdapter = null;
        getListView();
        // Saved indexes are reused only below the new group count: with 5 groups before and 3 now,
        // indexes 3 and 4 are dropped.
        int count = getExpandableListAdapter().getGroupCount();
        for (int i = 0; i < expanded.size(); i++) {
            if (expanded.get(i) < count) {
                getListView().expandGroup(expanded.get(i));
            }
        }
    }

    private void clearAllCosts() {
        // Deletes all spent records in the database; the list adapter is left as it is here.
        DBAccessor.removeAllSpents(this);
    }

    /**
     * Linear search. Elements of array must be non-null; a null element simply matches nothing.
     */
    private static boolean inArray(String[] array, String element) {
        boolean inArray = false;
        for (String e : array) {
            if (e.equals(element)) {
                inArray = true;
                break;
            }
        }
        return inArray;
    }

    /**
     * Returns null rather than an empty array for an empty list, which restoreExpandedState treats
     * as nothing saved.
     */
    private static String[] toStringArray(List<String> strings) {
        String[] ret = null;
        if (strings.size() == 0) {
            ret = null;
        } else {
            ret = new String[strings.size()];
            int i = 0;
            for (String str : strings) {
                ret[i++] = str;
            }
        }
        return ret;
    }

    public void saveExpandedGroups() {
        expandedIds = getExpandedIds();
    }

    public void restoreExpandedGroups() {
        restoreExpandedState(expandedIds);
    }

    /**
     * Checks the sum, stores it with the selected category's name, the comment and the language,
     * then clears both fields. Expansion is saved first so restoreExpandedGroups can reopen the
     * same groups afterwards.
     */
    private void addRecord() {
        // The group count before the insert decides below whether the adapter must be rebuilt.
        int prevCount = getExpandableListAdapter().getGroupCount();
        saveExpandedGroups();
        // A lone point, which the sum's filter lets a point typed over a digit leave, is no sum.
        if (TextUtils.isEmpty(getSum().getText()) || ".".equals(getSum().getText().toString().trim())) {
            Toast.makeText(this, R.string.record_none, Toast.LENGTH_SHORT).show();
        } else {
            String sumStr = getSum().getText().toString().trim();
            float f = Float.parseFloat(sumStr);
            // Truncates to whole hundredths before the check: 0.004 gives (long)0.4 = 0 and is
            // rejected as zero, while 2.5 gives 250 / 100 = 2.5 and passes.
            if ((long) (f * 100f) / 100f <= 0) {
                Toast.makeText(this, R.string.record_zero, Toast.LENGTH_SHORT).show();
            } else {
                String commentStr = getComment().getText().toString().trim();
                DBAccessor.addSpentSum(this, sumStr,
                        Utils.DatabaseUtils.getString((Cursor) getCategories().getSelectedItem(), "name"),
                        commentStr, lang);
                getSum().setText("");
                getComment().setText("");
                // the list was empty, so rebuild the adapter to show the first group
                if (prevCount == 0) {
                    // Unregistered first so the discarded adapter stops calling back; the new
                    // adapter registers itself in getExpandableListAdapter.
                    expandableListAdapter.unregisterDataSetObserver(adapterObserver);
                    expandableListAdapter = null;
                    getListView().setAdapter(getExpandableListAdapter());
                    restoreExpandedGroups();
                }
            }
        }
    }

    public int getScaled(int val) {
        return Utils.getScaled(getResources(), val);
    }

    /**
     * Builds the tree adapter on the first call from the monthly cursor; each group's children are
     * loaded by its dategroup, per item or per category depending on the setting at the moment the
     * children are fetched. The observer is registered once per adapter, so code that discards the
     * adapter unregisters it first.
     */
    public ItemTreeCursorAdapter getExpandableListAdapter() {
        if (expandableListAdapter == null) {
            Cursor cursor = DBAccessor.getMonthlySpentCursor(this);
            expandableListAdapter = new ItemTreeCursorAdapter(
                    this, cursor, getTreeBinder()) {
                @Override
                protected Cursor getChildrenCursor(Cursor groupCursor) {
                    String month = groupCursor.getString(groupCursor.getColumnIndexOrThrow("dategroup"));
                    Cursor cur;
                    if (Settings.isCostsDetailsDisplayed(CostsActivity.this.getApplicationContext())) {
                        cur = DBAccessor.getSpentByMonth(CostsActivity.this, month);
                    } else {
                        cur = DBAccessor.getSpentByMonthAndCategory(
                                CostsActivity.this, month);
                    }
                    return cur;
                }

            };
            expandableListAdapter.registerDataSetObserver(adapterObserver);
        }
        return expandableListAdapter;
    }

    public EditText getSum() {
        if (sum == null) {
            sum = (EditText) findViewById(R.id.sum);
            // The filter bounds the integral and fractional digit counts with the class's enlarged
            // and default sizes.
            Utils.TextUtils.addInputFilter(sum, new DecimalDigitsInputFilter(DecimalDigitsInputFilter.ENLARGED_INTEGRAL_SIZE,
                    DecimalDigitsInputFilter.DEFAULT_FRACTIONAL_SIZE));
            sum.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {
                    // Only real Enter key events submit; editor actions that arrive with a null
                    // event do nothing here. Returning false leaves the event to the default
                    // handling.
                    if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        getAppendBtn().performClick();
                    }
                    return false;
                }
            });
        }
        return sum;
    }

    public EditText getComment() {
        if (comment == null) {
            comment = (EditText) findViewById(R.id.comment);
            comment.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {
                    // Same Enter handling as the sum field, so submitting from either field adds
                    // the record.
                    if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        getAppendBtn().performClick();
                    }
                    return false;
                }
            });
        }
        return comment;
    }

    public View getAppendBtn() {
        if (appendBtn == null) {
            appendBtn = findViewById(R.id.btnAppend);
            appendBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    addRecord();
                }
            });
        }
        return appendBtn;
    }

    public ExpandableListView getListView() {
        if (listView == null) {
            listView = (ExpandableListView) findViewById(R.id.list);
            // Setting the adapter here means the first call of getListView also builds the
            // adapter.
            listView.setAdapter(getExpandableListAdapter());
            // A null indicator removes the default expand arrow.
            listView.setGroupIndicator(null);
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    return CostsActivity.this.onItemLongClicked(parent, view, position, id);
                }
            });
        }
        return listView;
    }

    private boolean onItemLongClicked(AdapterView<?> parent, View view, int position, long id) {
        // Converts the flat position into a packed group and child position; only child rows open
        // the edit dialog, and group rows fall through.
        long packedPos = getListView().getExpandableListPosition(position);
        int group = ExpandableListView.getPackedPositionGroup(packedPos);
        int child = ExpandableListView.getPackedPositionChild(packedPos);

        switch (ExpandableListView.getPackedPositionType(packedPos)) {
            case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
                showEditDialog((Cursor) getListView().getExpandableListAdapter().getChild(group, child));
        }
        // False leaves the long press unconsumed.
        return false;
    }

    /**
     * Removes any dialog tagged "dialog" and shows the new one in the same transaction on the back
     * stack, so at most one is shown and back closes it.
     */
    private void showEditDialog(Cursor cursor) {
        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // The child row's dategroup tells the dialog which month the record belongs to.
        CostsDialogFragment.newInstance(cursor,
                Settings.isCostsDetailsDisplayed(getApplicationContext()),
                Utils.DatabaseUtils.getString(cursor, "dategroup")).show(ft, "dialog");
    }

    public CostsTreeBinder getTreeBinder() {
        if (treeBinder == null) {
            treeBinder = new CostsTreeBinder(this);
        }
        return treeBinder;
    }

    /**
     * Categories come from the spent category cursor for the language that onCreate reads before
     * the first call.
     */
    public Spinner getCategories() {
        if (categories == null) {
            categories = (Spinner) findViewById(R.id.category);
            ItemCursorAdapter adapter = new ItemCursorAdapter(this,
                    DBAccessor.getSpentCategoryCursor(this, lang),
                    new SpentCategoryListBinder(this));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            categories.setAdapter(adapter);
        }
        return categories;
    }

    /**
     * Adds the headless menu fragment only if the manager does not already hold one, as after
     * recreation; the commit runs even when nothing was added.
     */
    private void createMenuFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment menuFragment = fm.findFragmentByTag("menuFragment");
        if (menuFragment == null) {
            menuFragment = new MenuFragment();
            ft.add(menuFragment, "menuFragment");
        }
        ft.commit();
    }

    /**
     * Headless fragment owning the options menu; it casts its host to CostsActivity, so it only
     * works inside that activity.
     */
    public static class MenuFragment extends Fragment {

        public static final int RESULT_OPTIONS = 10;
        public static final int MENU_COLLAPSE = 1;
        public static final int MENU_EXPAND = 2;
        public static final int MENU_OPTION = 3;
        public static final int MENU_CLEAR = 4;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        @Override
        public void onPrepareOptionsMenu(Menu menu) {
            // Rebuilt each time so only one of expand or collapse appears, matching the current
            // details setting.
            menu.clear();
            if (!Settings.isCostsDetailsDisplayed(getActivity())) {
                menu.add(Menu.NONE, MENU_EXPAND, Menu.NONE, R.string.menu_expand).setIcon(R.drawable.menu_expand);
            } else {
                menu.add(Menu.NONE, MENU_COLLAPSE, Menu.NONE, R.string.menu_collapse).setIcon(R.drawable.menu_collapse);
            }

            menu.add(Menu.NONE, MENU_CLEAR, Menu.NONE, R.string.menu_delete_all).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
            menu.add(Menu.NONE, MENU_OPTION, Menu.NONE, R.string.settings).setIcon(android.R.drawable.ic_menu_preferences);
            super.onPrepareOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case MENU_COLLAPSE:
                    // The setting is stored before the rebuild because getChildrenCursor reads it
                    // when the new adapter loads children.
                    Settings.setCostsDetailsDisplayed(getActivity(), false);
                    ((CostsActivity) getActivity()).changeListFullState(false);
                    return true;
                case MENU_EXPAND:
                    Settings.setCostsDetailsDisplayed(getActivity(), true);
                    ((CostsActivity) getActivity()).changeListFullState(true);
                    return true;
                case MENU_OPTION:
                    startActivityForResult(new Intent(getActivity(),
                            SettingsActivity.class), RESULT_OPTIONS);
                    return true;
                case MENU_CLEAR:
                    ((CostsActivity) getActivity()).clearAllCosts();
                    return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Runs when the settings screen returns, whatever the result code, so the binder reloads
         * its settings.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            ((CostsActivity) getActivity()).getTreeBinder().updateSettings();
        }
    }

}
