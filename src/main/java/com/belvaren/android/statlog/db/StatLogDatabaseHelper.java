package com.belvaren.android.statlog.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class StatLogDatabaseHelper {
	// LOGS table
	public static final String TABLE_STATISTIC_LOG = "statistic_log";

	public static final String DB_UPDATE_MUTEX = "STATISTIC_LOG_DB_UPDATE_MUTEX";

	protected SQLiteDatabase dataBase;
	private final Context context;

	static StatLogSQLHelper sqlHelper = null;

	public StatLogDatabaseHelper(Context context) {
		synchronized ("StatLogDatabaseHelper.getWritableDatabase") {
			if (sqlHelper == null) {
				sqlHelper = new StatLogSQLHelper(context);
			}

			dataBase = StatLogSQLHelper.getDataBase();
			this.context = context;
		}
	}

	public void close() {
		synchronized ("StatLogDatabaseHelper.getWritableDatabase") {
			synchronized ("DonateDatabaseHelper.getWritableDatabase") {
				if (sqlHelper != null) {
					sqlHelper.close();

					sqlHelper = null;
					dataBase = null;
				}
			}
		}
	}

	public SQLiteDatabase getDb() {
		return dataBase;
	}
}
