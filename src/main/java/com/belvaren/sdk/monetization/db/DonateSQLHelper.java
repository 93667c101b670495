package com.belvaren.sdk.monetization.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Owns donate.db. The open handle is kept in a static field, so every instance shares one
 * connection until close() clears it.
 */
public class DonateSQLHelper extends SQLiteOpenHelper {

    protected static SQLiteDatabase dataBase;

    private static String databasePath = "/data/data/com.belvaren.sdk.monetization/databases/";
    private static String databaseName = "donate.db";

    private static final int DATABASE_VERSION = 20;

    private final Context context;

    public DonateSQLHelper(Context context) {
        super(context, databaseName, null, DATABASE_VERSION);
        this.context = context;
        databasePath = context.getDatabasePath(databaseName).getParent() + "/";
        // Only the first instance, or the first one after close(), opens the database. Later
        // instances reuse the shared handle.
        if (DonateSQLHelper.dataBase == null) {
            DonateSQLHelper.dataBase = getWritableDatabase();
        }
    }

    static SQLiteDatabase getDataBase() {
        return dataBase;
    }

    /**
     * Returns true only when the file can be opened read-only. The probe handle is closed at once,
     * and any open failure is logged and reported as absent.
     */
    private static boolean checkDatabaseExists() {
        SQLiteDatabase checkDataBase = null;

        try {
            String path = databasePath + databaseName;
            checkDataBase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            Log.e("MONETIZATION", "DatabaseHelper, checkDatabase: " + e.toString());
        }

        if (checkDataBase != null) {
            checkDataBase.close();
        }
        return checkDataBase != null;
    }

    @Override
    public void close() {
        // Clearing the static field lets the next constructor reopen the database. A close on any
        // instance ends the shared handle for all of them.
        if (dataBase != null) {
            dataBase.close();
            dataBase = null;
        }
        super.close();
    }

    /**
     * Does nothing when the file already opens. On failure the error is logged and the shared
     * handle is left as it was.
     */
    public void createDataBase() {
        boolean dbExist = checkDatabaseExists();

        if (!dbExist) {
            try {
                dataBase = context.openOrCreateDatabase(databasePath + databaseName, SQLiteDatabase.CREATE_IF_NECESSARY, null);
            } catch (Exception e) {
                Log.e("MONETIZATION", "DatabaseHelper, Error create database " + e.toString());
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install runs every upgrade step from version 0, so the schema is defined in one
        // place only.
        this.onUpgrade(db, 0, DonateSQLHelper.DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("MONETIZATION", "onUpgrade: oldVersion: " + oldVersion + ", newVersion=" + newVersion);

        if (oldVersion <= 0) {
            String currenciesSql = "CREATE TABLE currencies ( id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + " source_currency TEXT,"
                    + "source_value NUMERIC,"
                    + "destination_currency TEXT,"
                    + "destination_value NUMERIC)";

            Log.d("MONETIZATION", "DatabaseHelper, onCreate sql 1: " + currenciesSql);
            db.execSQL(currenciesSql);

            String tariffsSql = "CREATE TABLE tariffs ( id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + " prefix TEXT,"
                    + "amount INTEGER,"
                    + "currency TEXT,"
                    + "service_number TEXT)";

            Log.d("MONETIZATION", "DatabaseHelper, onCreate sql 2: " + tariffsSql);
            db.execSQL(tariffsSql);
            db.execSQL("CREATE TABLE last_tariffs_update(" + "mnc TEXT," + "mcc TEXT," + "date_update TEXT)");

            String smsLogsSql = "CREATE TABLE sms_logs ( id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + " guid TEXT,"
                    + "meta_info TEXT,"
                    + "product_id TEXT, "
                    + "is_received INTEGER,"
                    + "is_confirmed INTEGER, "
                    + " date_create TEXT,"
                    + "date_modify TEXT)";

            Log.d("MONETIZATION", "DatabaseHelper, onCreate sql 2: " + smsLogsSql);
            db.execSQL(smsLogsSql);
        }

        if (oldVersion < 2) {
            String sql = "CREATE TABLE payment_methods ( id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + " payment_method TEXT)";

            Log.d("MONETIZATION", "DatabaseHelper, upgradeToVersion2: " + sql);
            db.execSQL(sql);
        }

        if (oldVersion < 8) {
            String sql = "CREATE TABLE server_settings ( id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + " name TEXT, "
                    + " value TEXT)";

            Log.d("MONETIZATION", "DatabaseHelper, upgradeToVersion8: " + sql);
            db.execSQL(sql);
            // This step removes any stored update record, so none from an older version survives
            // it.
            db.execSQL("DELETE from last_tariffs_update");
        }

        if (oldVersion < 19) {
            String sql = "CREATE TABLE super_tariffs ( id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + " tariff_id TEXT, "
                    + " title TEXT, "
                    + " sms_enabled integer, "
                    + " sms_price integer, "
                    + " sms_currency text, "
                    + " google_enabled integer, "
                    + " google_price integer, "
                    + " google_currency text, "
                    + " google_product_id text, "
                    + " paypal_enabled integer, "
                    + " paypal_price integer, "
                    + " paypal_currency text, "
                    + " amazon_enabled integer, "
                    + " amazon_price integer, "
                    + " amazon_currency text, "
                    + " amazon_product_id text, "
                    + " default_meta_info text)";

            Log.d("MONETIZATION", "DatabaseHelper, upgradeToVersion19: " + sql);
            db.execSQL(sql);
        }
    }

    /**
     * Throws SQLException when the file cannot be opened. Otherwise it replaces the shared handle
     * used by all instances.
     */
    public void openDataBase() throws SQLException {
        String myPath = DonateSQLHelper.databasePath + DonateSQLHelper.databaseName;
        DonateSQLHelper.dataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }
}
