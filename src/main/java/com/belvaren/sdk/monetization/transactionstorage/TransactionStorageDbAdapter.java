/*
 * Reads and writes transaction rows in the SQLite table managed by TransactionStorageSQLHelper,
 * and maps each row to a TransactionRecordInfo. Every public database operation takes one
 * class-wide lock and builds a helper, which opens the shared static database. It then runs its
 * statement and closes the helper, which closes that database again. Lookups go by transaction id,
 * while flag updates go by integer row id through updateProperty and only ever set flags to true.
 * The exception is resetAllConfirmations, which clears the two app-informed flags on every row.
 */
package com.belvaren.sdk.monetization.transactionstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.MonetizationConfiguration;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.TransactionInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransactionStorageDbAdapter {
    public static final String ANDROID_APPLICATION_INFORMED_ABOUT_MONEY_CHARGED = "android_application_informed_about_money_charged";
    public static final String PRODUCT_NAME_FIELD_NAME = "product_name";
    public static final String ANDROID_APPLICATION_INFORMED_ABOUT_CONFIRMATION = "android_application_informed_about_confirmation";
    /**
     * Set by openHelper and cleared by closeHelper, so within this class it is non-null only
     * inside a locked operation.
     */
    TransactionStorageSQLHelper sqlHelper;
    Context context;
    /**
     * Static so every adapter instance shares it: each operation closes the single static database
     * when it finishes, so two operations on different instances running at once would close the
     * database under each other.
     */
    static final Class<TransactionStorageDbAdapter> lock = TransactionStorageDbAdapter.class;

    /**
     * Constructing the helper opens the shared database when it is closed; call only while holding
     * lock, and pair it with closeHelper in a finally block.
     */
    private void openHelper() {
        if (this.context == null) throw new RuntimeException("TransactionStorageDbAdapter received null instead of context");
        this.sqlHelper = new TransactionStorageSQLHelper(this.context);
    }

    /**
     * Closing the helper also closes and nulls the shared static database, so the next operation
     * reopens it.
     */
    private void closeHelper() {
        this.sqlHelper.close();
        this.sqlHelper = null;
    }
    public TransactionStorageDbAdapter(Context context) {
        super();
        if (context == null) throw new RuntimeException("TransactionStorageDbAdapter constructor received null instead of context");
        this.context = context;

    }

    /**
     * Maps the cursor's current row, so the caller must already have moved onto a row. Integer
     * flag columns read as true for any value above zero, matching the 1 or 0 that ContentValues
     * stores for a boolean.
     */
    private static TransactionRecordInfo fromCursor(Cursor cursor) {
        TransactionRecordInfo transactionRecordInfo = new TransactionRecordInfo();
        transactionRecordInfo.setId(cursor.getInt(cursor.getColumnIndex("id")));
        TransactionInfo transactionInfo = transactionRecordInfo.getTransactionInfo();

        // payment_method holds the enum ordinal written by addTransactionRecord, so reordering the
        // PaymentMethod constants would change how stored rows read back.
        transactionInfo.setPaymentMethod(PaymentMethod.values()[cursor.getInt(cursor.getColumnIndex("payment_method"))]);
        transactionInfo.setTransactionId(cursor.getString(cursor.getColumnIndex("transaction_id")));
        transactionInfo.setMetaInfo(cursor.getString(cursor.getColumnIndex("meta_info")));
        transactionInfo.setAndroidApplicationInformedAboutMoneyCharged(cursor.getInt(cursor.getColumnIndex(ANDROID_APPLICATION_INFORMED_ABOUT_MONEY_CHARGED)) > 0);
        transactionInfo.setAndroidApplicationInformedAboutConfirmation(cursor.getInt(cursor.getColumnIndex(ANDROID_APPLICATION_INFORMED_ABOUT_CONFIRMATION)) > 0);
        transactionInfo.setMonetizationServerInformed(cursor.getInt(cursor.getColumnIndex("monetization_server_informed")) > 0);
        transactionInfo.setApplicationServerInformed(cursor.getInt(cursor.getColumnIndex("application_server_informed")) > 0);
        transactionInfo.setProductName(cursor.getString(cursor.getColumnIndex(PRODUCT_NAME_FIELD_NAME)));
        // event_date holds the Date.toGMTString text written on insert, and Date.parse turns that
        // form back into milliseconds.
        String dateStr = cursor.getString(cursor.getColumnIndex("event_date"));
        transactionInfo.setTransactionDate(new Date(Date.parse(dateStr)));
        transactionInfo.setMoneyCharged(cursor.getInt(cursor.getColumnIndex("money_charged")) > 0);
        return transactionRecordInfo;
    }

    /**
     * Returns rows newest first by id, optionally skipping rows whose app-informed flags are
     * already set; an empty table gives an empty list rather than null.
     */
    public List<TransactionRecordInfo> getTransactions(boolean excludeMoneyChargedInformed, boolean excludeConfirmed) {
        synchronized (lock) {
            openHelper();
            try {
                List<TransactionRecordInfo> result;
                // The always-true 1=1 lets each optional filter be appended as an AND clause; with
                // both flags set the query ends "WHERE 1=1 AND not
                // android_application_informed_about_money_charged AND not
                // android_application_informed_about_confirmation order by id desc".
                String query = "SELECT * FROM " + TransactionStorageSQLHelper.TRANSACTION_LIST + " WHERE 1=1";
                if (excludeMoneyChargedInformed)
                    query += " AND not " + ANDROID_APPLICATION_INFORMED_ABOUT_MONEY_CHARGED;
                if (excludeConfirmed)
                    query += " AND not " + ANDROID_APPLICATION_INFORMED_ABOUT_CONFIRMATION;

                query += " order by id desc";
                Cursor cursor = TransactionStorageSQLHelper.getDataBase().rawQuery(query, new String[]{});
                try {
                    result = new ArrayList<>();
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            result.add(fromCursor(cursor));
                            cursor.moveToNext();
                        }
                    }
                } finally {
                    if (cursor != null && !cursor.isClosed()) cursor.close();
                }
                return result;
            } finally {
                closeHelper();
            }
        }
    }

    /**
     * Inserts one row and returns the new row id from insertOrThrow, which throws instead of
     * returning -1 on failure. A null transactionDate stores the current time, and paymentMethod
     * must be non-null because its ordinal is read.
     */
    public long addTransactionRecord(PaymentMethod paymentMethod, String transactionId,
                                     String productName,
                                     String metaInfo, boolean isMoneyCharged, boolean
                                             monetizationServerInformed, boolean applicationServerInformed,
                                     boolean androidApplicationInformedAboutMoneyCharged,
                                     boolean androidApplicationInformedAboutConfirmation,
                                     Date transactionDate) {
        synchronized (lock) {
            openHelper();
            try {
                ContentValues initialValues = new ContentValues();
                initialValues.put("payment_method", paymentMethod.ordinal());
                initialValues.put("transaction_id", transactionId);
                initialValues.put("money_charged", isMoneyCharged);
                initialValues.put("meta_info", metaInfo);
                initialValues.put("application_server_informed", applicationServerInformed);
                initialValues.put("monetization_server_informed", monetizationServerInformed);
                initialValues.put(PRODUCT_NAME_FIELD_NAME, productName);
                initialValues.put(ANDROID_APPLICATION_INFORMED_ABOUT_MONEY_CHARGED, androidApplicationInformedAboutMoneyCharged);
                initialValues.put(ANDROID_APPLICATION_INFORMED_ABOUT_CONFIRMATION, androidApplicationInformedAboutConfirmation);
                initialValues.put("event_date", ((transactionDate == null) ? (new Date()) : transactionDate).toGMTString());
                return TransactionStorageSQLHelper.getDataBase().insertOrThrow(TransactionStorageSQLHelper.TRANSACTION_LIST, null, initialValues);
            } finally {
                closeHelper();
            }
        }
    }

    public void setMoneyCharged(int id){
        updateProperty(id, "money_charged", true);
    }

    /**
     * Each true argument runs its own update with its own lock and open cycle; a false argument
     * leaves its column unchanged, so this never clears a flag.
     */
    public void androidApplicationInformed(int id, boolean androidApplicationAboutMoneyCharged, boolean androidApplicationConfirmed){
        if(androidApplicationAboutMoneyCharged) updateProperty(id, "android_application_informed_about_money_charged", true);
        if(androidApplicationConfirmed) updateProperty(id, "android_application_informed_about_confirmation", true);
    }

    public void applicationServerInformed(long id){
        updateProperty(id, "application_server_informed", true);
    }

    public void monetizationServerInformed(long id){
        updateProperty(id, "monetization_server_informed", true);
    }

    /**
     * property is used directly as the column name; an id that matches no row updates nothing and
     * raises no error.
     */
    public void updateProperty(long id, String property, boolean bvalue){
        synchronized (lock) {
            openHelper();
            try {
                ContentValues args = new ContentValues();
                args.put(property, bvalue);
                TransactionStorageSQLHelper.getDataBase().update(TransactionStorageSQLHelper.TRANSACTION_LIST, args, "id=?", new String[]{Long.toString(id)});
            } finally {
                closeHelper();
            }
        }
    }

    /**
     * The empty where clause applies the update to every row, so all transactions show up again in
     * getTransactions calls that exclude informed rows.
     */
    public void resetAllConfirmations() {
        synchronized (lock) {
            openHelper();
            try {
                ContentValues args = new ContentValues();
                args.put(ANDROID_APPLICATION_INFORMED_ABOUT_MONEY_CHARGED, false);
                args.put(ANDROID_APPLICATION_INFORMED_ABOUT_CONFIRMATION, false);
                TransactionStorageSQLHelper.getDataBase().update(TransactionStorageSQLHelper.TRANSACTION_LIST, args, "", new String[]{});
            } finally {
                closeHelper();
            }
        }
    }

    /**
     * Returns the first row whose transaction_id matches, or null when none does. Duplicates are
     * only logged, and which one comes first is not fixed because the query has no ORDER BY.
     */
    public TransactionRecordInfo findByTransactionId(String transactionId) {
        synchronized (lock) {
            openHelper();
            try {
                Cursor cursor = TransactionStorageSQLHelper.getDataBase().rawQuery("SELECT * FROM " + TransactionStorageSQLHelper.TRANSACTION_LIST + " WHERE transaction_id = ?", new String[]{transactionId});
                try {
                    if (cursor.getCount() > 1) {
                        Monetization.errorLog(context,"findByTransactionId for " + transactionId + " found more than one record");
                    }
                    if (cursor.getCount() > 0) {
                        TransactionRecordInfo result;
                        cursor.moveToFirst();

                        result = fromCursor(cursor);
                        return result;
                    }
                } finally {
                    if (cursor != null && !cursor.isClosed()) cursor.close();
                }
                return null;
            } finally {
                closeHelper();
            }
        }
    }

    /**
     * Deletes every row, but throws before taking the lock unless
     * MonetizationConfiguration.unitTestMode is set.
     */
    public void clearAll() {
        if (!MonetizationConfiguration.unitTestMode) throw new RuntimeException("Not in unit test mode. Unable to clear transactions");
        synchronized (lock) {
            openHelper();
            try {
                SQLiteStatement stmt = null;
                try {
                    stmt = TransactionStorageSQLHelper.getDataBase().compileStatement("DELETE FROM " + TransactionStorageSQLHelper.TRANSACTION_LIST);
                    stmt.executeInsert();
                } finally {
                    if(stmt != null) stmt.close();
                }
            } finally {
                closeHelper();
            }
        }
    }
}
