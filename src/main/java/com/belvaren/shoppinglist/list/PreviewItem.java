/*
 * Shows a card that previews one shopping list. bindView paints a header with the list name on a
 * background picked by the list's color, shows the share count when it is positive, and lists at
 * most five item names in capitals from a separate items query. The delete control asks for
 * confirmation, then records the removal through DBAccessor and asks the hosting
 * ListPreviewActivity to update. The views are looked up in onFinishInflate, so bindView works
 * only after inflation.
 */
package com.belvaren.shoppinglist.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.android.utils.Utils;
import com.belvaren.mshopping.utils.LayoutUtils;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.ui.ListPreviewActivity;

public class PreviewItem extends LinearLayout {
	
	private LinearLayout itemContainer;
	private TextView top;
	private TextView shareCount;
	private View delete;	
	
	private long listId;
	private String listName;	

	
	public PreviewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PreviewItem(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		inflate(getContext());
	}
	
	/**
	 * drawables is indexed by the row's color value, which must lie within its bounds.
	 */
	public void bindView(Cursor cursor, final int[] drawables) {

		listName = Utils.DatabaseUtils.getString(cursor, "name");
		listId = Utils.DatabaseUtils.getLong(cursor, "_id");
		final int color = Utils.DatabaseUtils.getInt(cursor, "color");
		top.setBackgroundResource(drawables[color]);
		top.setText(listName);
		
		int shared = Utils.DatabaseUtils.getInt(cursor, "shared");
		if(shared > 0){
			shareCount.setText(shared + "");
			shareCount.setVisibility(VISIBLE);
		}
		else{
			shareCount.setVisibility(GONE);
		}
		
		itemContainer.removeAllViews();
		// Runs a separate query for each bound list, which needs an Activity context; the cursor
		// is closed once the names are read.
		Cursor itemCursor = DBAccessor.getItemsCursor((Activity) getContext(), listId);
		int col = 0;
		// moveToNext is tested before the count, and col runs from 0 to 4, so at most five names
		// are added and any further rows are left unread.
		while (itemCursor.moveToNext() && col <= 4) {
			final TextView tv = (TextView) LayoutUtils.loadLayout(getContext(), R.layout.preview_item);
			// Names are shown upper-cased in the default locale.
			tv.setText(Utils.DatabaseUtils.getString(itemCursor, "name").toUpperCase());
			itemContainer.addView(tv);
			col++;
		}
		itemCursor.close();
		
	}

	

	private void inflate(final Context context) {

		top = (TextView) findViewById(R.id.previewTop);
		delete = findViewById(R.id.delete);
		
		delete.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				new AlertDialog.Builder(getContext())
				.setTitle(R.string.dialog_list_delete_title)
				.setMessage(getContext().getString(R.string.dialog_list_delete_text_format, listName))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {						
						// listId is read from the field when OK is pressed, so it is the list
						// bound at that moment.
						deleteList(listId);						
					}
				}).setNegativeButton(android.R.string.cancel, null).show();				
			}			
			
		});
		
		itemContainer = (LinearLayout) findViewById(R.id.list);
		shareCount = (TextView) findViewById(R.id.shareCount);

	}
	
	/**
	 * Shows the notice first, then records the removal, then asks the host to update; the host
	 * must be a ListPreviewActivity.
	 */
	private void deleteList(long listId){
		
		Toast.makeText(getContext(), getContext().getString(R.string.delete_notification, listName), Toast.LENGTH_SHORT).show();
		
		DBAccessor.setRemovedList(getContext(), listId, 0);
		
		((ListPreviewActivity)getContext()).update();
	}

}
