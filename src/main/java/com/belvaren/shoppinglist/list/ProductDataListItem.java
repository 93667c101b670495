/*
 * Draws a product row that remembers its cursor position, item id and state, so that gestures can
 * act on that item later. A slide with dx of 30 or more restyles the name. Ending a slide passes
 * the id and the remembered state to DBAccessor.markItem, and a long press opens the row in an
 * edit dialog. Each gesture acts only while the fragment is enabled.
 */
package com.belvaren.shoppinglist.list;

import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belvaren.android.utils.Utils;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.dialogs.ItemEditDialogFragment;
import com.belvaren.shoppinglist.ui.ShoppingListFragment;

public class ProductDataListItem extends ProductListItem {

    private Cursor cursor;
    private int pos;
    private int state;
    private long id;
    private String lang;
    private ShoppingListFragment fragment;

    public ProductDataListItem(Fragment fragment, String lang) {
        super(fragment.getActivity());
        this.fragment = (ShoppingListFragment) fragment;
        this.lang = lang;
    }

    /**
     * The position, state and id are captured here because the shared adapter cursor moves on to
     * other rows after binding.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        pos = cursor.getPosition();
        state = Utils.DatabaseUtils.getInt(cursor, "state");
        id = Utils.DatabaseUtils.getLong(cursor, "_id");
    }

	@Override
	protected void onSlide(int dx) {
		
		// For example, dx 29 returns without change and dx 30 restyles the name; a disabled
		// fragment or a hidden name also return.
		if (dx < 30 || !fragment.isEnabled() || !isVisible(mNameTextView)){
			return;
		}		
		
		// state 1 means the item is marked
		mNameTextView.span(dx, state == 1);

	}

    @Override
    protected void onEndSlide() {
        if (fragment.isEnabled()) {
            DBAccessor.markItem(getContext(), id, state);
        }
    }

    @Override
    protected void onLongPress() {
        if (fragment.isEnabled()) {
            // The shared cursor has moved since binding, so it is put back on this row before the
            // dialog reads it.
            cursor.moveToPosition(pos);
            showEditProductDialog(cursor);
        }
    }
    
    /**
     * Removes any fragment tagged "dialog" and shows the new one in one back-stack transaction,
     * with the list fragment as its target.
     */
    private void showEditProductDialog(Cursor c) {

        FragmentManager fm = fragment.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment newFragment = ItemEditDialogFragment.newInstance(getContext(), c, lang);
        newFragment.setTargetFragment(fragment, 0);
        newFragment.show(ft, "dialog");
    }

}
