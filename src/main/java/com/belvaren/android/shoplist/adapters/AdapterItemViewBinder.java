package com.belvaren.android.shoplist.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;

/**
 * Supplies the layout, the column-to-view mapping and extra binding for ItemCursorAdapter. By
 * default there is no filter cursor and the string is empty.
 */
public abstract class AdapterItemViewBinder extends BaseAdapterViewBinder {

	public AdapterItemViewBinder(Activity context) {
		super(context);
	}

	public abstract int[] getTo();

	public abstract String[] getFrom();

	public abstract int getLayout();

	public abstract void bindView(View view, Context context, Cursor cursor);

	public String convertToString(Cursor cursor) {
		return "";
	}

	public Cursor getFilterCursor(CharSequence constraint) {
		return null;
	}
}
