/*
 * Owns the SQLite file holding the transaction_list table and one static SQLiteDatabase handle,
 * shared by all helper instances and read by TransactionStorageDbAdapter through getDataBase.
 * Creating a helper opens that handle if it is null, which lets SQLiteOpenHelper run onCreate or
 * onUpgrade. close shuts the handle and nulls it again. The constructor also rewrites the static
 * path from the context, which the path-based methods rely on.
 */
package com.belvaren.sdk.monetization.transactionstorage;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TransactionStorageSQLHelper extends SQLiteOpenHelper {
    /**
     * onCreate funnels into onUpgrade from version 0, and only start versions below 9 cause schema
     * work, so raising this number alone changes nothing for existing files.
     */
    private static final int DATABASE_VERSION = 20;
    public static final String TRANSACTION_LIST = "transaction_list";
    private static String DATABASE_PATH = "/data/data/com.belvaren.sdk.monetization/databases/";
    private static String DATABASE_NAME = "transaction_storage.db";
    private final Context context;
    /**
     * Null after close until the next constructor call, so getDataBase callers must have a helper
     * open.
     */
    protected static SQLiteDatabase dataBase;

    static SQLiteDatabase getDataBase() {
        return dataBase;
    }

    /**
     * Constructor
     * Keeps a reference of the passed context and opens the shared writable database if it is not open yet.
     *
     * @param context
     */
    public TransactionStorageSQLHelper(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // Replaces the default path with the context's real database directory for the path-based
        // methods below.
        DATABASE_PATH = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
        if(dataBase==null) dataBase = getWritableDatabase();
    }


    /**
     * Checks whether the database file can be opened.
     */

    private static boolean databaseExists() {
        SQLiteDatabase checkDB = null;
        try {
            checkDB = SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {

            //database does't exist yet.
            Log.e("MONETIZATION", "DatabaseHelper, checkDatabase: " + e.toString());
        }
        if (checkDB != null) {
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
     * Opens or creates the file at the computed path only when a read-only open fails, then
     * assigns the shared handle; errors are only logged.
     */
    public void createDataBase() {

        boolean dbExist = databaseExists();

        if (!dbExist) {
            try {
                dataBase = context.openOrCreateDatabase(DATABASE_PATH + DATABASE_NAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
            } catch (Exception ex) {
                Log.e("MONETIZATION", "TransactionStorageSQLHelper, Error create database " + ex.toString());
            }

        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        onUpgrade(db,0,DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("MONETIZATION", "TransactionStorageSQLHelper.onUpgrade: oldVersion: " + oldVersion + ", newVersion=" + newVersion);
        // Runs for any start version below 9, including fresh files through onCreate;
        // transaction_id has no unique constraint, so duplicates are possible.
        if (oldVersion < 9) {
            final String sql = "CREATE TABLE " + TRANSACTION_LIST + " " +
                    "( id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    " payment_method INTEGER, " +
                    " meta_info TEXT, " +
                    " transaction_id TEXT, " +
                    " money_charged INTEGER, "+
                    " monetization_server_informed INTEGER, "+
                    " application_server_informed INTEGER, " +
                    "product_name TEXT, " +
                    "android_application_informed_about_money_charged INTEGER, "+
                    "android_application_informed_about_confirmation INTEGER, "+
                    " event_date TEXT)";
            Log.d("MONETIZATION", "TransactionStorageSQLHelper, upgradeToVersion9: " + sql);
            db.execSQL(sql);
        }
    }

    /**
     * Opens the database file for reading and writing.
     *
     * @throws SQLException
     */
    public void openDataBase() throws SQLException {
        String myPath = DATABASE_PATH + DATABASE_NAME;
        dataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }

}
