/*
 * Keeps one process-wide DBConnection, built from the first Context passed in. That connection
 * creates a single DBHelper on first request and returns the same helper on every later call.
 */
package com.belvaren.shoppinglist.db;

import android.content.Context;

public class DBConnection {
    private static DBConnection instance;
    private Context context;
    private DBHelper dbHelper;

    public DBConnection(Context context) {
        this.context = context;
    }

    /**
     * Once the instance exists, the context argument of later calls is ignored.
     */
    public static synchronized DBConnection getInstance(Context context) {
        if (instance == null) instance = new DBConnection(context);
        return instance;
    }

    public DBHelper getDbHelper() {
        if (dbHelper==null){
            // Opens sl.db at schema version 13; raising DATABASE_VERSION runs DBHelper.onUpgrade on
            // the next open.
            dbHelper = new DBHelper(context, DBProvider.DATABASE_NAME, null, DBProvider.DATABASE_VERSION);
        }
        return dbHelper;
    }
}
