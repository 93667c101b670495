package com.belvaren.android.shoplist.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorTreeAdapter;

/**
 * Tree version of ItemCursorAdapter: layouts and mappings of group and child rows come from the
 * binder, which also binds each row after the default column binding.
 */
public abstract class ItemTreeCursorAdapter extends SimpleCursorTreeAdapter {

	private AdapterTreeViewItemBinder itemBinder;

	public ItemTreeCursorAdapter(Context context, Cursor cursor, AdapterTreeViewItemBinder viewBinder) {
		super(context, cursor, viewBinder.getGroupLayout(), viewBinder.getGroupFrom(), viewBinder.getGroupTo(),
				viewBinder.getChildLayout(), viewBinder.getChildFrom(), viewBinder.getChildTo());

		itemBinder = viewBinder;
	}

	@Override
	public View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
		View view = super.newGroupView(context, cursor, isExpanded, parent);
		itemBinder.onGroupViewCreate(view);
		return view;
	}

	@Override
	public View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
		View view = super.newChildView(context, cursor, isLastChild, parent);
		itemBinder.onChildViewCreate(view);
		return view;
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
		super.bindGroupView(view, context, cursor, isExpanded);
		itemBinder.bindGroupView(view, context, cursor, isExpanded);
	}

	@Override
	protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
		super.bindChildView(view, context, cursor, isLastChild);
		itemBinder.bindChildView(view, context, cursor, isLastChild);
	}
}
