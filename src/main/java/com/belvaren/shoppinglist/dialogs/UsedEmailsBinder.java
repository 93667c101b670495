/*
 * Feeds the email autocomplete in ShareListFragment. It maps the "email" column to R.id.text in
 * the sl_autoitem row. The chosen suggestion becomes that column's string. Filtering queries
 * DBAccessor with the typed text.
 */
package com.belvaren.shoppinglist.dialogs;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.belvaren.android.shoplist.adapters.AdapterItemViewBinder;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.lib.R;

public class UsedEmailsBinder extends AdapterItemViewBinder {

    public UsedEmailsBinder(final Activity context) {
        super(context);
    }

    @Override
    public String[] getFrom() {
        return new String[] {
                "email"
        };
    }

    @Override
    public int[] getTo() {
        return new int[] {
                R.id.text
        };
    }

    @Override
    public int getLayout() {
        return R.layout.sl_autoitem;
    }

    @Override
    public String convertToString(final Cursor cursor) {
        // Reads the same column named in getFrom, and throws if the cursor lacks it.
        return cursor.getString(cursor.getColumnIndexOrThrow(getFrom()[0]));
    }

    @Override
    public Cursor getFilterCursor(final CharSequence constraint) {
        // A null constraint gives a null cursor. The stored context is cast back to the Activity
        // passed to the constructor.
        return (constraint == null) ? null : DBAccessor
                .getUsedEmailsCursor((Activity) getContext(), constraint);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }
}
