/*
 * Lets the user pick one received text message and returns its sender and body to the calling
 * screen as the activity result. onCreate reads the SMS inbox newest first. It then builds an
 * in-memory cursor of MMS inbox messages in the same four-column shape, with dates scaled to
 * milliseconds, and merges the two by date into one cursor for the list adapter. The adapter and
 * view binder show a resolved contact name in place of a sender number where one exists, and
 * format the date column. A tap reads the chosen row and finishes with it as extras.
 */
package com.belvaren.shoppinglist.ui;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.belvaren.android.shoplist.Kernel;
import com.belvaren.android.utils.PhoneNameResolver;
import com.belvaren.android.utils.Utils;
import com.belvaren.shoppinglist.lib.R;

import java.text.DateFormat;
import java.util.Date;

public class InboxActivity extends ListActivity {
	public static final String tag = InboxActivity.class.getSimpleName();
	public static final String phoneKey = "iphone";
	public static final String personNameKey = "iname";
	public static final String bodyKey = "ibody";
	public static final String dateKey = "idate";
	public static final String phoneSmsColumnName = "address";
	public static final String bodySmsColumnName = "body";
	public static final String dateSmsColumnName = "date";
	public static final String SORT_ORDER = dateSmsColumnName + " DESC";

	protected transient Activity context;
	/**
	 * A single Date is reused by every bindView call to format a row's timestamp, so its value
	 * only holds during one bind.
	 */
	private Date dateTmp;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.activity_inbox);
		context = this;
		dateTmp = new Date();

		Uri uriSMSURI = Uri.parse("content://sms/inbox/");
		// This projection order (_ID, address, body, date) must match the MatrixCursor columns
		// below, because the merge copies columns by position 0 to 3.
		Cursor smsCursor = getContentResolver().query(uriSMSURI, new String[] { BaseColumns._ID, phoneSmsColumnName,
				bodySmsColumnName, dateSmsColumnName }, null, null, SORT_ORDER);

		MatrixCursor mmsCursor = new MatrixCursor(new String[] { BaseColumns._ID, phoneSmsColumnName,
				bodySmsColumnName, dateSmsColumnName });
		
		Cursor curPdu = context.getContentResolver().query(Uri.parse("content://mms/inbox"),
				new String[] { BaseColumns._ID, dateSmsColumnName }, null, null, SORT_ORDER);
		// Each MMS row is built from three lookups: id and date from the inbox, sender from the
		// message's addr table, and text from its parts.
		if (curPdu.moveToFirst()) {
			String id;
			// One array is refilled for every message, and each slot is overwritten on every pass;
			// sender or body becomes null when its lookup finds nothing.
			String[] row = new String[4];
			do {
				row[0] = id = curPdu.getString(curPdu.getColumnIndex(BaseColumns._ID));
				// MMS dates are stored in seconds, SMS dates in milliseconds
				row[3] = "" + (curPdu.getLong(curPdu.getColumnIndex(dateSmsColumnName)) * 1000);

				Cursor curAddr = context.getContentResolver().query(Uri.parse("content://mms/" + id + "/addr"),
						new String[] { "address" }, null, null, null);
				// Only the first address row is taken, so a message with several addresses shows
				// just that one.
				if (curAddr.moveToFirst()) {
					row[1] = curAddr.getString(curAddr.getColumnIndex("address"));
				} else {
					row[1] = null;
				}
				curAddr.close();

				Cursor curPart = context.getContentResolver().query(Uri.parse("content://mms/part"),
						new String[] { "mid", "ct", "text" }, "ct = ? AND mid = ?",
						new String[] { "text/plain", id }, null);
				// Only the first plain-text part is used, and a message without one gets a null
				// body.
				if (curPart.moveToFirst()) {
					row[2] = curPart.getString(curPart.getColumnIndex("text"));
				} else {
					row[2] = null;
				}
				curPart.close();
				mmsCursor.addRow(row);
			} while (curPdu.moveToNext());
		}
		curPdu.close();

		// The merge copies every row into a new cursor, which is why the SMS cursor can be closed
		// right after.
		Cursor mergedCursor = mergeSortedCursors(smsCursor, mmsCursor);
		smsCursor.close();
		
		
		// The merged cursor is managed by the activity lifecycle instead of being closed here.
		startManagingCursor(mergedCursor);
		SimpleCursorAdapter adapter = new SmsCursorAdapter(context, R.layout.inbox_item, mergedCursor, new String[] {
				phoneSmsColumnName, bodySmsColumnName, dateSmsColumnName }, new int[] { R.id.phoneNumberText,
				R.id.bodyText, R.id.dataText });
		adapter.setViewBinder(new SmsViewBinder());

		setListAdapter(adapter);

		View emptyView = findViewById(R.id.empty_view);
		ListView lv = getListView();
		lv.setFooterDividersEnabled(false);
		lv.setItemsCanFocus(true);
		lv.setEmptyView(emptyView);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter item is the cursor moved to the tapped row; phone and body are read
				// from it, and the display name is resolved again from the phone number.
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				Intent intent = new Intent();
				if (c != null) {
					Bundle extras = new Bundle();
					String phone = Utils.DatabaseUtils.getString(c, phoneSmsColumnName);
					extras.putString(phoneKey, phone);
					extras.putString(personNameKey, PhoneNameResolver.get().getPhoneNameProvider().getName(InboxActivity.this, phone));
					extras.putString(bodyKey, Utils.DatabaseUtils.getString(c, bodySmsColumnName));
					intent.putExtras(extras);
					setResult(RESULT_OK, intent);
				} else {
					setResult(RESULT_CANCELED, intent);
				}
				finish();
			}
		});

		// Reports to the statistics sender that the import-from-SMS page was opened.
		Kernel.getInstance().getStatisticsSender().openPage("import_from_sms");
	}

	// Both cursors are sorted by date descending; the result keeps that order
	private Cursor mergeSortedCursors(Cursor cursor1, Cursor cursor2) {
		// Output column names come from the first cursor only, so the second must use the same
		// order. On equal dates the first cursor's row goes first: with SMS dates 5000 and 3000
		// and an MMS date 5000, the result is SMS 5000, MMS 5000, SMS 3000.
		MatrixCursor res = new MatrixCursor(cursor1.getColumnNames());
		boolean hasDataFromSms = cursor1.moveToFirst();
		boolean hasDataFromMms = cursor2.moveToFirst();

		while (hasDataFromSms && hasDataFromMms) {
			long date1 = cursor1.getLong(cursor1.getColumnIndex(dateSmsColumnName));
			long date2 = cursor2.getLong(cursor2.getColumnIndex(dateSmsColumnName));

			if (date1 < date2) {
				res.addRow(new String[] { cursor2.getString(0), cursor2.getString(1), cursor2.getString(2),
						cursor2.getString(3) });
				hasDataFromMms = cursor2.moveToNext();
			} else {
				res.addRow(new String[] { cursor1.getString(0), cursor1.getString(1), cursor1.getString(2),
						cursor1.getString(3) });
				hasDataFromSms = cursor1.moveToNext();

			}
		}

		// Once either cursor runs out, at most one of these tail loops runs and copies the rest of
		// the other; if both start empty the result has no rows.
		while (!hasDataFromSms && hasDataFromMms) {
			res.addRow(new String[] { cursor2.getString(0), cursor2.getString(1), cursor2.getString(2),
					cursor2.getString(3) });
			hasDataFromMms = cursor2.moveToNext();
		}

		while (!hasDataFromMms && hasDataFromSms) {
			res.addRow(new String[] { cursor1.getString(0), cursor1.getString(1), cursor1.getString(2),
					cursor1.getString(3) });
			hasDataFromSms = cursor1.moveToNext();
		}
		return res;
	}

	private class SmsViewBinder implements SimpleCursorAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			String columnName = cursor.getColumnName(columnIndex);
			// Only the address column is intercepted. Returning false for it when no name is
			// found, and for every other column, lets SimpleCursorAdapter bind the raw value
			// itself.
			if (phoneSmsColumnName.equalsIgnoreCase(columnName)) {
				String address = cursor.getString(columnIndex);
				String name = PhoneNameResolver.get().getPhoneNameProvider().getName(context, address);
				if (!TextUtils.isEmpty(name)) {
					((TextView) view).setText(name);
					return true;
				}
			}

			return false;
		}
	}

	private class SmsCursorAdapter extends SimpleCursorAdapter {
		public SmsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// super.bindView first fills the mapped views, including the raw date number, which
			// the code below then overwrites; in the other order the raw number would stay.
			super.bindView(view, context, cursor);

			TextView phoneView = (TextView) view.findViewById(R.id.phoneNumberText);
			TextView personNameView = (TextView) view.findViewById(R.id.personNameText);

			// The sender line is hidden when the bound address is empty.
			phoneView.setVisibility(TextUtils.isEmpty(phoneView.getText()) ? View.GONE : View.VISIBLE);

			TextView dateView = (TextView) view.findViewById(R.id.dataText);
			// A missing date column or a formatting failure is swallowed, leaving whatever
			// super.bindView put in the date view.
			try {
				int index = cursor.getColumnIndexOrThrow(dateSmsColumnName);
				long millis = cursor.getLong(index);
				dateTmp.setTime(millis);
				DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
				dateView.setText(df.format(dateTmp));
			} catch (Exception ignore) {
			}

			// The person-name line is hidden when empty, by the same rule as the phone line.
			personNameView.setVisibility(TextUtils.isEmpty(personNameView.getText()) ? View.GONE : View.VISIBLE);
		}
	}
	
}
