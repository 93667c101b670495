package com.belvaren.android.statlog.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class StatLogSQLHelper extends SQLiteOpenHelper {

	private static String databasePath = "/data/data/com.belvaren.android.statlog/databases/";
	private static String databaseName = "statlog.db";
	protected static SQLiteDatabase dataBase;

	private final Context context;

	public StatLogSQLHelper(Context context) {
		super(context, databaseName, null, 1);
		this.context = context;
		databasePath = context.getDatabasePath(databaseName).getParent() + "/";
		if (dataBase == null) {
			dataBase = getWritableDatabase();
		}
	}

	static SQLiteDatabase getDataBase() {
		return dataBase;
	}

	private static boolean checkDatabase() {
		SQLiteDatabase checkDB = null;
		try {
			String myPath = databasePath + databaseName;
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			Log.e("STATLOG", "DatabaseHelper, checkDatabase: " + e.toString());
		}
		if (checkDB != null) {
			checkDB.close();
		}
		return checkDB != null ? true : false;
	}

	@Override
	public void close() {
		if (dataBase != null) {
			dataBase.close();
			dataBase = null;
		}
		super.close();
	}

	public void createDataBase() {
		boolean dbExist = checkDatabase();
		if (!dbExist) {
			try {
				dataBase = context.openOrCreateDatabase(databasePath
						+ databaseName, SQLiteDatabase.CREATE_IF_NECESSARY, null);
			} catch (Exception e) {
				Log.e("STATLOG", "DatabaseHelper, Error create database "
						+ e.toString());
			}
		}
	}

	public void onCreate(SQLiteDatabase db) {
		onUpgrade(db, 0, 0);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("STATLOG", "onUpgrade: oldVersion: " + oldVersion
				+ ", newVersion=" + newVersion);

		if (oldVersion <= 0) {
			String sql = "CREATE TABLE "
					+ StatLogDatabaseHelper.TABLE_STATISTIC_LOG + " ("
					+ " id INTEGER PRIMARY KEY AUTOINCREMENT, " + " date TEXT,"
					+ "type TEXT," + "description TEXT)";
			Log.d("STATLOG", "DatabaseHelper, onCreate sql 1: " + sql);
			db.execSQL(sql);
		}
	}

	public void openDataBase() throws SQLException {
		String myPath = databasePath + databaseName;
		dataBase = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READWRITE);
	}
}
