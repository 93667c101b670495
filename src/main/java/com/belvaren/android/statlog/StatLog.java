package com.belvaren.android.statlog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.belvaren.android.statlog.db.StatLogContentProvider;
import com.belvaren.android.statlog.db.StatLogDatabaseHelper;
import com.belvaren.android.statlog.utils.HttpAdapter;
import com.belvaren.android.statlog.utils.StatLogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records app starts and charges in the stat log and uploads the pending rows, with the device
 * data, to the stat server given by system property shoplist.statlog.url. Without an address the
 * rows stay pending.
 */
public class StatLog {
	private static final String TYPE_START = "start";
	private static final String TYPE_CHARGE = "charge";

	private static final String DESCRIPTION = "description";

	private final Context context;

	public StatLog(Context context) {
		this.context = context;
	}

	public void sendOnStart() {
		send(TYPE_START, null);
	}

	public void sendOnCharge(String transactionId) {
		send(TYPE_CHARGE, transactionId);
	}

	private void send(String type, String description) {
		ContentValues values = new ContentValues();
		values.put(StatLogContentProvider.Constants.DATE,
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
		values.put(StatLogContentProvider.Constants.TYPE, type);
		values.put(DESCRIPTION, description);
		context.getContentResolver().insert(StatLogContentProvider.Constants.CONTENT_URI, values);

		final String url = System.getProperty("shoplist.statlog.url");
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// called on the UI thread: the upload runs on its own
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendPending(url);
			}
		}).start();
	}

	private void sendPending(String url) {
		synchronized (StatLogDatabaseHelper.DB_UPDATE_MUTEX) {
			try {
				JSONArray logs = new JSONArray();
				long lastId = 0;
				Cursor cursor = context.getContentResolver().query(StatLogContentProvider.Constants.CONTENT_URI,
						null, null, null, null);
				try {
					while (cursor.moveToNext()) {
						JSONObject log = new JSONObject();
						lastId = cursor.getLong(cursor.getColumnIndex("id"));
						log.put("id", lastId);
						log.put(StatLogContentProvider.Constants.DATE,
								cursor.getString(cursor.getColumnIndex(StatLogContentProvider.Constants.DATE)));
						log.put(StatLogContentProvider.Constants.TYPE,
								cursor.getString(cursor.getColumnIndex(StatLogContentProvider.Constants.TYPE)));
						log.put(DESCRIPTION, cursor.getString(cursor.getColumnIndex(DESCRIPTION)));
						logs.put(log);
					}
				} finally {
					cursor.close();
				}
				if (logs.length() == 0) {
					return;
				}

				StatLogUtils utils = new StatLogUtils(context);
				JSONObject json = new JSONObject();
				json.put("apiKey", utils.getApiKey());
				json.put("uniqId", utils.getStatLogUniqId());
				json.put("imei", utils.getIMEI());
				json.put("phoneNumber", utils.getPhoneNumber());
				json.put("accounts", new JSONArray(utils.getAccountsNames()));
				json.put("testMode", utils.isTestMode());
				json.put("logs", logs);

				new HttpAdapter().httpJsonPostRequest(json, url);

				new StatLogDatabaseHelper(context).getDb().delete(StatLogDatabaseHelper.TABLE_STATISTIC_LOG,
						"id <= ?", new String[] { String.valueOf(lastId) });
			} catch (JSONException e) {
				Log.e("STATLOG", "StatLog.sendPending " + e.toString());
			}
		}
	}
}
