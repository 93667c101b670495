/*
 * A spinner-row binder that maps the cursor's "name" column to the platform spinner item's text1
 * view. bindView adds nothing beyond that column-to-view mapping.
 */
package com.belvaren.android.shoplist.list;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.belvaren.android.shoplist.adapters.AdapterItemViewBinder;

public class MeasureListBinder extends AdapterItemViewBinder {

	public MeasureListBinder(Activity context) {
		super(context);
	}

	public void bindView(View view, Context context, Cursor cursor) {
	}

	public String[] getFrom() {
		return new String[] {"name"};
	}

	public int[] getTo() {
		return new int[] {android.R.id.text1};
	}

	public int getLayout() {
		return android.R.layout.simple_spinner_item;
	}

}
