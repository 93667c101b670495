/*
 * An autocomplete binder for item names. getFilterCursor queries DBAccessor once the typed text
 * has at least three characters after trimming, and it remembers that text's length. bindView then
 * grays the part of each suggestion beyond that length. Suggestions convert back to their "name"
 * value.
 */
package com.belvaren.android.shoplist.list;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.belvaren.android.shoplist.adapters.AdapterItemViewBinder;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.lib.R;

public class ShopListEntryViewBinder extends AdapterItemViewBinder {

	/** The lang to use for the autoitem search. */
	private String lang;
	/**
	 * Length of the last constraint that actually ran a query; bindView uses it to decide where
	 * the gray span starts.
	 */
	private int constraintLength;

	public ShopListEntryViewBinder(Activity context, String lang) {
		super(context);
		this.lang = lang;
	}

	public void bindView(View view, Context context, Cursor cursor) {
		TextView textView = (TextView) view.findViewById(getTo()[0]);
		String itemText = textView.getText().toString();
		// Clearing the text and then appending it leaves the TextView holding an editable buffer,
		// and that is what lets the Spannable cast below succeed.
		textView.setText(null);
		textView.append(itemText);
		Spannable sText = (Spannable) textView.getText();
		// For example, with the constraint "milk" (length 4) and the suggestion "milk bar",
		// characters 4 to 8 turn gray. Text no longer than the constraint gets no span.
		if (constraintLength < sText.length()) {
			sText.setSpan(new ForegroundColorSpan(Color.GRAY), constraintLength, sText.length(), 0);
		}
	}

	public String[] getFrom() {
		return new String[] {"name"};
	}

	public int[] getTo() {
		return new int[] {R.id.text};
	}

	public int getLayout() {
		return R.layout.sl_autoitem;
	}

	public String convertToString(Cursor cursor) {
		// getColumnIndexOrThrow throws if the cursor lacks the "name" column.
		return cursor.getString(cursor.getColumnIndexOrThrow(getFrom()[0]));
	}

	public Cursor getFilterCursor(CharSequence constraint) {
		Cursor autocompleteCursor = null;
		if (constraint != null) {
			// The trimmed length gates the query, but the untrimmed length is stored. So "  egg"
			// runs a query and stores 5, while null or "eg" returns a null cursor.
			if (TextUtils.getTrimmedLength(constraint) >= 3) {
				this.constraintLength = constraint.length();
				// The cast requires getContext() to return an Activity.
				autocompleteCursor = DBAccessor.getAutocompleteCursor((Activity) getContext(), lang, constraint);
			}
		}
		return autocompleteCursor;
	}
}
