/*
 * Owns the product ListView found in the given root. Each reload builds a ProductListAdapter over
 * either a by-category cursor or a plain items cursor, chosen by Settings. It reattaches one
 * shared DataSetObserver and sets the background from a separate item query. It also restores the
 * scroll position the list had before the adapter was replaced. The observer later switches the
 * background according to the state of the last row.
 */
package com.belvaren.shoppinglist.list;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.android.utils.Utils;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.util.ThemeUtils;

/**
 * This class handles product list in fragment
 * 
 */
public class ListContainer {

    private ProductListAdapter listAdapter;
    private ListView list;
    private DataSetObserver observer;
    /**
     * Kept so each adapter made in reload starts with the latest color set through
     * setCategoryColor.
     */
    private int categoryColor = Color.BLACK;

    /**
     * @param root
     */
    public ListContainer(View root) {
        super();
        list = (ListView) root.findViewById(android.R.id.list);
        list.setFocusable(false);
    }

    /**
     * @param fragment
     * @param listId
     * @param listLang
     */
    public void reload(Fragment fragment, long listId, String listLang) {
        // save the scroll position
        int index = list.getFirstVisiblePosition();
        View v = list.getChildAt(0);
        // The first visible position and its pixel offset are saved; with no children the offset
        // is 0.
        int top = (v == null) ? 0 : v.getTop();
        
        final Activity context = fragment.getActivity();
        if (Settings.isCategoryDisplayed(context)) {
            listAdapter = new ProductListAdapter(fragment,
                    DBAccessor.getItemsByCategoryCursor(context, listId), listLang);
        } else {
            listAdapter = new ProductListAdapter(fragment, DBAccessor.getItemsCursor(context,
                    listId), listLang);
        }
        
        // Created once and reused across reloads, so it keeps the Activity from the first reload.
        // It reads the listAdapter field when called, so it always inspects the current adapter.
        if (null == observer) {
            observer = new DataSetObserver() {
                @Override
                public void onChanged() {
                    // update bg: marked bg when the last item has state 1
                    boolean show = true;
                    // An empty list keeps the normal background; if the last row has state 1, the
                    // marked background is used instead.
                    if (listAdapter.getCount() > 0) {
                        Cursor cursor = (Cursor) listAdapter.getItem(listAdapter.getCount()-1);
                        int state = Utils.DatabaseUtils.getInt(cursor, "state");
                        if (state == 1) {
                            show = false;
                        }
                    }
                    updateBg(context, show);
                }
            };
        }
        listAdapter.setCategoryColor(categoryColor);
        listAdapter.registerDataSetObserver(observer);
        list.setAdapter(listAdapter);
        // The old background is cleared, then set again from a fresh query.
        list.setBackgroundDrawable(null);
        updateBg(context, listId);

        // restore scroll position
        list.setSelectionFromTop(index, top);

    }

    /**
     * @param context
     * @param show
     */
    private void updateBg(final Context context, boolean show) {
        // update the background
        if (show) {
            list.setBackgroundResource(ThemeUtils.getDrawableRes(context, R.attr.list_bg));
        } else {
            list.setBackgroundResource(ThemeUtils
                    .getDrawableRes(context, R.attr.marked_list_bg));
        }
    }

    /**
     * @param context
     * @param listId
     */
    private void updateBg(final Activity context, long listId) {
        // A count of 0 gives the normal background and any row gives the marked one. The cursor is
        // released from the activity's management before it is closed, so only this method closes
        // it.
        Cursor cursor = DBAccessor.getItemsCursor(context, listId, true);

        updateBg(context, cursor.getCount() == 0);

        context.stopManagingCursor(cursor);
        cursor.close();
    }

    /**
     * @param color category color.
     */
    public void setCategoryColor(int color) {
        // reload must run first, because listAdapter stays null until then.
        listAdapter.setCategoryColor(color);
        this.categoryColor = color;
    }

    /**
     * @return the product list view
     */
    public ListView getList() {
        return list;
    }

}
