/*
 * A SQLiteOpenHelper that keeps one static SQLiteDatabase shared by all instances. The constructor
 * opens it writable when no handle is open, getDatabase exposes it to the adapter, and close
 * closes and clears it. The schema is version 20; onCreate runs onUpgrade from 0, which creates
 * the subscriptions table for any old version below 19. The path-based methods open or create the
 * file directly and store the result in the same static handle.
 */
package com.belvaren.sdk.monetization.subscriptions;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SubscriptionsSQLHelper extends SQLiteOpenHelper {
    public static final String SMS_SUBSCRIPTIONS_LIST = "sms_subscriptions_list";
    /**
     * Shared across helper instances; it stays null between close() and the next construction.
     */
    protected static SQLiteDatabase dataBase;
    /**
     * This default is replaced on each construction by the context's database directory.
     */
    private static String databasePath = "/data/data/com.belvaren.sdk.monetization/databases/";
    private static String databaseName = "subscriptions_storage.db";
    private final Context context;

    public SubscriptionsSQLHelper(Context context) {
        // Version 20 is passed to the base class; onCreate or onUpgrade runs during the first
        // getWritableDatabase call.
        super(context, databaseName, null, 20);

        this.context = context;
        databasePath = context.getDatabasePath(databaseName).getParent() + "/";

        // An already open handle is reused, so the first helper's database serves every later
        // instance until close().
        if (null == dataBase) {
            dataBase = getWritableDatabase();
        }
    }

    static SQLiteDatabase getDatabase() {
        return dataBase;
    }

    /**
     * This returns whether the file at the helper's path opens read-only. Open errors are logged, not
     * thrown.
     */
    private static boolean checkDatabase() {
        SQLiteDatabase checkDB = null;
        try {
            checkDB = SQLiteDatabase.openDatabase(databasePath + databaseName, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            Log.e("MONETIZATION", "DatabaseHelper, checkDatabase: " + e.toString());
        }

        if(checkDB != null){
            checkDB.close();
        }

        return checkDB != null;
    }

    @Override
    public void close() {
        if (dataBase != null) {
            dataBase.close();
            dataBase = null;
        }

        super.close();
    }

    /**
     * Creates the file only when checkDatabase cannot open it read-only; creation errors are
     * logged, not thrown, and a success replaces the shared handle.
     */
    public void createDataBase() {

        boolean dbExist = checkDatabase();

        if (dbExist) {
            // do nothing - database already exists
        } else {
            try {
                dataBase = context.openOrCreateDatabase(databasePath + databaseName, SQLiteDatabase.CREATE_IF_NECESSARY, null);
            } catch (Exception e) {
                Log.e("MONETIZATION", "SubscriptionsSQLHelper, Error create database " + e.toString());
            }

        }

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install goes through the same schema step as an upgrade from version 0.
        this.onUpgrade(db, 0, 20);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.i("MONETIZATION", "SubscriptionsSQLHelper.onUpgrade: " + ("oldVersion: " + oldVersion + ", newVersion=" + newVersion));

        // Databases that are already at version 19 or later are left as they are.
        if (oldVersion < 19) {
            StringBuilder cmd = new StringBuilder();
            cmd.append("CREATE TABLE ");
            cmd.append(SMS_SUBSCRIPTIONS_LIST + " ( id INTEGER PRIMARY KEY AUTOINCREMENT, start_date LONG, subscription_name TEXT, subscription_id TEXT, currency TEXT, price INTEGER, subscription_period INTEGER, subscription_period_type INTEGER, subscription_period_ends LONG, next_action_date TEXT, state INTEGER, latest_transaction_id TEXT, latest_transaction_date LONG, latest_transaction_is_ok INTEGER)");

            Log.d("MONETIZATION", "SubscriptionsSQLHelper, upgradeToVersion19: " + cmd.toString());
            db.execSQL(cmd.toString());
        }
    }

    /**
     * Opens the file read-write at the current static path and replaces the shared handle.
     */
    public void openDataBase() throws SQLException {
        dataBase = SQLiteDatabase.openDatabase(databasePath + databaseName, null, SQLiteDatabase.OPEN_READWRITE);
    }

}
