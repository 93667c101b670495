package com.belvaren.sdk.monetization.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;

/**
 * Owns transactions.db with the single table transaction_log. Unlike DonateSQLHelper, each
 * instance holds its own handle.
 */
public class TransactionDatabaseHelper extends SQLiteOpenHelper {

    public final static String TABLE_TRANSACTION_LOG = "transaction_log";

    public static final String DB_UPDATE_MUTEX = "TRANSACTIONS_DB_UPDATE_MUTEX";
    protected SQLiteDatabase dataBase;

    private static String databasePath = "/data/data/com.belvaren.sdk.monetization/databases/";
    private static String databaseName = "transactions.db";

    private static final int DATABASE_VERSION = 1;

    private final Context context;

    public TransactionDatabaseHelper(Context context) {
        super(context, databaseName, null, DATABASE_VERSION);
        this.context = context;
        databasePath = context.getDatabasePath(databaseName).getParent() + "/";
        // The open is serialised on an interned literal lock, so concurrent constructors on any
        // thread open one at a time.
        synchronized ("TransactionDatabaseHelper.getWritableDatabase") {
            dataBase = getWritableDatabase();
        }
    }

    private static boolean checkDatabaseExists() {
        SQLiteDatabase checkDataBase = null;

        try {
            String path = databasePath + databaseName;
            checkDataBase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            Log.e("MONETIZATION", "TransactionDatabaseHelper, checkDatabase: " + e.toString());
        }

        if (checkDataBase != null) {
            checkDataBase.close();
        }
        return checkDataBase != null;
    }

    @Override
    public synchronized void close() {
        // Closes only this instance's handle, and the field is not cleared.
        if (dataBase != null)
            dataBase.close();
        super.close();
    }

    public void createDataBase() {

        boolean dbExist = checkDatabaseExists();

        if (!dbExist) {
            try {
                dataBase = context.openOrCreateDatabase(databasePath + databaseName, SQLiteDatabase.CREATE_IF_NECESSARY, null);
            } catch (Exception e) {
                Log.e("MONETIZATION", "TransactionDatabaseHelper, Error create database " + e.toString());
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + TABLE_TRANSACTION_LOG + " ( id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + " payment_method TEXT,"
                + "guid TEXT,"
                + "message TEXT,"
                + "date_create TEXT,"
                + "is_error INTEGER)";

        Log.d("MONETIZATION", "TransactionDatabaseHelper, onCreate sql 1: " + sql);
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
    }

    public void openDataBase() throws SQLException {
        String myPath = databasePath + databaseName;
        dataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Returns every row, not only unsent ones, keyed by row id so the caller can delete exactly
     * what it sent. Fields are joined in column order with the literal text "&amp;", and is_error
     * comes out as "0" or "1". For example, row (7, "no", "", "hi", D, 1) maps 7 to
     * "no&amp;&amp;hi&amp;D&amp;1".
     */
    public HashMap<Long, String> getUnreceivedLogs() {
        HashMap<Long, String> result = new HashMap<Long, String>();
        // This lock is a different string from "SMS_TARIFF_DB_UPDATE_MUTEX", which TransactionLog
        // holds around this call, so both locks are held here.
        synchronized (DB_UPDATE_MUTEX) {
            String sql = "SELECT *  FROM " + TABLE_TRANSACTION_LOG;
            Cursor cursor = dataBase.rawQuery(sql, null);
            try {
                if (cursor.getCount() == 0) {
                    return result;
                }

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    StringBuffer line = new StringBuffer();
                    line.append(cursor.getString(cursor.getColumnIndex("payment_method"))).append("&amp;");
                    line.append(cursor.getString(cursor.getColumnIndex("guid"))).append("&amp;");
                    line.append(cursor.getString(cursor.getColumnIndex("message"))).append("&amp;");
                    line.append(cursor.getString(cursor.getColumnIndex("date_create"))).append("&amp;");
                    line.append(cursor.getString(cursor.getColumnIndex("is_error")));

                    result.put(cursor.getLong(cursor.getColumnIndex("id")), line.toString());

                    cursor.moveToNext();
                }

                return result;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    public void deleteLog(Long idLog) {
        // The id goes straight into the where clause. A null id gives "id=null", which matches no
        // row.
        dataBase.delete(TABLE_TRANSACTION_LOG, "id=" + idLog, null);
    }

    public long insertLog(String paymentMethod, String guid, String message, boolean isError) {
        SQLiteStatement statement = dataBase.compileStatement("INSERT INTO transaction_log(payment_method,guid,message,date_create,is_error) values (?,?,?,?,?)");
        try {
            // Nulls are stored as empty strings because bindString rejects null, so reads never
            // see null text.
            if (paymentMethod != null) {
                statement.bindString(1, paymentMethod);
            } else {
                statement.bindString(1, "");
            }
            if (guid != null) {
                statement.bindString(2, guid);
            } else {
                statement.bindString(2, "");
            }

            if (message != null) {
                statement.bindString(3, message);
            } else {
                statement.bindString(3, "");
            }

            // The creation time is stored as GMT text, and is_error as 1 or 0.
            statement.bindString(4, (new Date()).toGMTString());
            if (isError) {
                statement.bindLong(5, 1);
            } else {
                statement.bindLong(5, 0);
            }

            // Returns the new row id, or -1 if the insert fails.
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }
}
