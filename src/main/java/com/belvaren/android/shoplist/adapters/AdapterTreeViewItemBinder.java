package com.belvaren.android.shoplist.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;

/**
 * Tree version of the binder, with separate layouts and column mappings for group rows and child
 * rows.
 */
public abstract class AdapterTreeViewItemBinder extends BaseAdapterViewBinder {

	public AdapterTreeViewItemBinder(Activity context) {
		super(context);
	}

	public abstract String[] getGroupFrom();

	public abstract int[] getGroupTo();

	public abstract int getGroupLayout();

	public abstract void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded);

	public abstract String[] getChildFrom();

	public abstract int[] getChildTo();

	public abstract int getChildLayout();

	public abstract void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild);

	/**
	 * Does nothing by default.
	 */
	public void onGroupViewCreate(View view) {

	}

	public void onChildViewCreate(View view) {

	}
}
