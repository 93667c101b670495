package com.belvaren.android.statlog.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashMap;

public class StatLogContentProvider extends ContentProvider {
	public static final class Constants implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ "com.belvaren.android.statlog.contentprovider" + "/logs");

		public static final String DEFAULT_SORT_ORDER = "id";
		public static final String TYPE = "type";
		public static final String DATE = "date";
	}

	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.belvaren.android.statlog.contentprovider", "logs", 1);
		uriMatcher.addURI("com.belvaren.android.statlog.contentprovider", "logs/#", 2);
	}

	private static HashMap<String, String> projectionMap;
	static {
		projectionMap = new HashMap<String, String>();
		projectionMap.put("id", "id");
		projectionMap.put(Constants.TYPE, Constants.TYPE);
		projectionMap.put(Constants.DATE, Constants.DATE);
		projectionMap.put("description", "description");
	}

	private SQLiteDatabase database;

	private static boolean isLogsUri(Uri uri) {
		int uriType = uriMatcher.match(uri);
		return uriType == 1;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	public String getType(Uri uri) {
		return null;
	}

	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		if (!isLogsUri(uri)) {
			throw new IllegalArgumentException("Unknown URL " + uri);
		}

		long rowId = database.insert(
				StatLogDatabaseHelper.TABLE_STATISTIC_LOG, Constants.TYPE,
				values);

		if (rowId > 0) {
			Uri entryUri = ContentUris.withAppendedId(Constants.CONTENT_URI,
					rowId);
			getContext().getContentResolver().notifyChange(entryUri, null);
			return entryUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	public boolean onCreate() {
		StatLogSQLHelper dbHelper = new StatLogSQLHelper(getContext());
		database = dbHelper.getWritableDatabase();
		return (database == null) ? false : true;
	}

	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(StatLogDatabaseHelper.TABLE_STATISTIC_LOG);

		if (isLogsUri(uri)) {
			qb.setProjectionMap(projectionMap);
		} else {
			qb.appendWhere("id=");
			qb.appendWhereEscapeString(uri.getPathSegments().get(1));
		}

		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = Constants.DEFAULT_SORT_ORDER;
		} else {
			orderBy = sortOrder;
		}

		Cursor c = qb.query(database, projection, selection, selectionArgs,
				null, null, orderBy);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
