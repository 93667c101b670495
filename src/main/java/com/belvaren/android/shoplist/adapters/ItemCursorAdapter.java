package com.belvaren.android.shoplist.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;

public class ItemCursorAdapter extends SimpleCursorAdapter {

	private AdapterItemViewBinder itemBinder;

	public ItemCursorAdapter(Context context, Cursor c, AdapterItemViewBinder viewBinder){
		// Layout and mappings are read from the binder once, when the adapter is built.
		super(context, viewBinder.getLayout(), c, viewBinder.getFrom(), viewBinder.getTo());
		
		itemBinder = viewBinder;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The default column binding runs first, so the binder can overwrite what it set.
		super.bindView(view, context, cursor);
		itemBinder.bindView(view, context, cursor);
	}

	public void setRemovalId(long removalId) {
		itemBinder.setRemovalId(removalId);
	}

	/**
	 * If any item is already marked, this clears the mark even when a different id is passed. It
	 * does not switch to the new id.
	 */
	public void toggleRemovalId(long removalId) {
		if (hasRemovalId()) {
			itemBinder.clearRemovalId();
		} else {
			setRemovalId(removalId);
		}
	}

	public void clearRemovalId() {
		itemBinder.clearRemovalId();
	}

	public boolean hasRemovalId() {
		return itemBinder.hasRemovalId();
	}

	protected AdapterItemViewBinder getItemBinder() {
		return itemBinder;
	}
}
