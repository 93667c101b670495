/*
 * Wraps one shared SQLite database holding SMS tariffs, currency rates, payment methods, SMS
 * payment logs, super tariffs and the last tariff update stamp, and answers lookups and writes
 * against it. Every instance takes its SQLiteDatabase from a single static DonateSQLHelper. The
 * first constructor creates that helper, and the close call that brings the open-instance count
 * back to zero closes it, so each instance must be closed exactly once. Tariff selection converts
 * a requested amount into the tariff currency through the currencies table, then picks a stored
 * amount by a 15% tolerance rule or by a caller-supplied window. The nearest-tariff, super tariff
 * and SMS log methods synchronize on the DB_UPDATE_MUTEX string, so they do not interleave with
 * other code locking that constant.
 */
package com.belvaren.sdk.monetization.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.SuperTariff;
import com.belvaren.sdk.monetization.Tariff;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DonateDatabaseHelper {

    /**
     * Table names used by the delete helpers and some insert statements; callers of insertData can
     * pass them as the table argument.
     */
    public static final String TABLE_LAST_UPDATE = "last_tariffs_update";
    public static final String TABLE_TARIFFS = "tariffs";
    public static final String TABLE_SERVER_SETTINGS = "server_settings";
    public static final String TABLE_SMS_LOGS = "sms_logs";
    public static final String TABLE_CURRENCIES = "currencies";
    public static final String PAYMENT_METHODS = "payment_methods";
    public static final String TABLE_SUPER_TARIFFS = "super_tariffs";


    protected SQLiteDatabase dataBase;
    private final Context context;

    /**
     * Source of instance numbers; it is only ever incremented, so numbers are not reused within a
     * process.
     */
    static volatile int instanceCounter = 0;
    /**
     * Number of constructed instances not yet closed; close shuts the shared helper when this
     * reaches zero.
     */
    static int activeInstanceCount = 0;
    /**
     * Numbers of instances not yet closed, used to detect a second release of the same number.
     */
    static Set<Integer> liveInstances = new HashSet<Integer>();
    /**
     * Single helper whose database every instance uses; null until the first constructor and again
     * after the last close.
     */
    static DonateSQLHelper sharedHelper;


    /**
     * Number given to this instance by nextInstanceNumber and handed back to releaseInstance by
     * close.
     */
    int instanceNumber = 0;


    /**
     * Called from the constructor under the class lock: it increments both counters and records
     * the new number as live, so the third construction returns 3 and adds 3 to the set.
     */
    private static synchronized int nextInstanceNumber() {
        activeInstanceCount++;

        ++instanceCounter;

        liveInstances.add(instanceCounter);
        return instanceCounter;
    }

    /**
     * Reverses nextInstanceNumber for one number; if the number is not in the live set, as on a
     * second close of the same instance, it throws a RuntimeException.
     */
    private static synchronized void releaseInstance(Integer instNo) {
        activeInstanceCount--;
        if (!liveInstances.contains(instNo)) {
            throw new RuntimeException("instance with number " + instNo + " deleted twice!");
        }
        liveInstances.remove(instNo);
    }

    public static synchronized int getActiveInstancesCount() {
        return activeInstanceCount;
    }


    /**
     * Lock object shared through string interning: any code synchronizing on this constant, or on
     * the same literal, uses the same monitor.
     */
    public static final String DB_UPDATE_MUTEX = "SMS_TARIFF_DB_UPDATE_MUTEX";

    public DonateDatabaseHelper(Context context) {
        // Locks on an interned string literal, the same one close uses, so creating the shared
        // helper and counting instances cannot interleave with closing it.
        synchronized ("DonateDatabaseHelper.getWritableDatabase") {
            // Only the first construction after startup, or after the last close, builds the
            // helper with the passed context; later contexts are kept only for this instance's
            // error logging in isDateForUpdate.
            if (sharedHelper == null) {
                sharedHelper = new DonateSQLHelper(context);
            }
            dataBase = sharedHelper.getDataBase();
            this.context = context;
            instanceNumber = nextInstanceNumber();
        }
    }


    /**
     * @param originalCurrency - iso code
     */
    public Tariff getNearestTariff(String originalCurrency, Integer amount) {

        // Finds the tariff closest to an amount given in originalCurrency. The tariff currency is
        // read from any one tariff row. If it differs from the requested code, the currencies row
        // whose destination_currency matches converts the amount into tariff units as
        // round(source_value / destination_value * amount), and delta = destination_value /
        // source_value converts back. Example: source 1, destination 80 and amount 800 give
        // finalResult 10 and delta 80. Any exception before the Tariff is built is logged and
        // yields null.
        synchronized (DB_UPDATE_MUTEX) {

            Tariff tariff = null;
            String nearestAmount;
            int finalResult = 0;
            //if current currency is not as our currency, convert it
            String baseCurrency;
            String sqlQuery = null;
            Cursor cursor = null;
            try {
                cursor = dataBase.rawQuery("SELECT currency  FROM tariffs LIMIT 1", null);
                cursor.moveToFirst();
                // With an empty tariffs table this read throws, which lands in the catch and makes
                // the method return null.
                baseCurrency = cursor.getString(cursor.getColumnIndex("currency"));
                double delta = 1;
                boolean sameCurrency = false;

                // The requested code is upper-cased before the comparison, so a lower-case input
                // still matches an upper-case stored currency; the stored value is not
                // upper-cased.
                if (originalCurrency.toUpperCase().equals(baseCurrency)) {
                    sameCurrency = true;
                    delta = 1;
                    finalResult = amount;
                }

                if (!sameCurrency) {
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();

                    // LIMIT 1 keeps only the first matching rate row if several exist; with no
                    // match the column reads below throw and the method returns null.
                    cursor = dataBase.rawQuery("SELECT  * " +
                            " FROM currencies WHERE  destination_currency LIKE ? " +
                            "LIMIT 1", new String[]{originalCurrency.toUpperCase()});

                    cursor.moveToFirst();
                    double sourceValue = cursor.getDouble(cursor.getColumnIndex("source_value"));
                    double destinationValue = cursor.getDouble(cursor.getColumnIndex("destination_value"));

                    finalResult = (int) Math.round((sourceValue / destinationValue) * amount);

                    // A zero source_value leaves delta at 1, so the original-currency amount then
                    // equals the tariff amount.
                    if (sourceValue != 0)
                        delta = destinationValue / sourceValue;
                }

                if (cursor != null && !cursor.isClosed())
                    cursor.close();


                // Amounts are read in ascending order, which getApproximateTariffValue relies on
                // when it compares neighbouring entries.
                sqlQuery = "SELECT  amount FROM tariffs ORDER BY amount";
                cursor = dataBase.rawQuery(sqlQuery, null);


                cursor.moveToFirst();
                List<Integer> amountList = new ArrayList<Integer>();
                while (!cursor.isAfterLast()) {
                    amountList.add(cursor.getInt(cursor.getColumnIndex("amount")));
                    cursor.moveToNext();
                }
                Integer[] amounts = amountList.toArray(new Integer[amountList.size()]);
                // The chosen amount is turned into text because rawQuery takes its arguments as
                // strings.
                nearestAmount = getApproximateTariffValue(finalResult, amounts) + "";

                if (cursor != null && !cursor.isClosed())
                    cursor.close();

                cursor = dataBase.rawQuery("SELECT *  FROM tariffs " +
                        "WHERE amount=? " +
                        "limit 1", new String[]{nearestAmount});

                // From the initial position before the first row, moveToNext lands on the first
                // row, the same as moveToFirst.
                cursor.moveToNext();


                tariff = new Tariff();
                tariff.setAmount(cursor.getInt(cursor.getColumnIndex("amount")));
                tariff.setCurrency(cursor.getString(cursor.getColumnIndex("currency")));
                tariff.setServiceNumber(cursor.getString(cursor.getColumnIndex("service_number")));
                tariff.setPrefix(cursor.getString(cursor.getColumnIndex("prefix")));

                // The tariff amount is mapped back with delta and truncated toward zero, so tariff
                // 10 with delta 80 reports 800.
                tariff.setAmountInOriginalCurrency((int) (delta * tariff.getAmount()));
                tariff.setOriginalCurrency(originalCurrency);


            } catch (Exception ex) {
                Log.e("MONETIZATION", "DatabaseHelper, getNearestTariff: " + ex.toString());
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
            return tariff;


        }
    }

    /**
     * @param originalCurrency - iso code
     */
    public Tariff getNearestTariffWithRate(String originalCurrency, Integer amount, Integer rate, Integer rate1) {

        // Accepts a tariff only inside a window around the converted amount: rate widens it
        // downward and rate1 upward, and both are converted with the same source/destination ratio
        // as the amount. Unlike getNearestTariff, this method returns null with a warning when
        // there are no tariffs or no matching currency row. It also returns null when no stored
        // amount falls in the window.
        synchronized (DB_UPDATE_MUTEX) {
            Tariff tariff = null;
            String nearestAmount = null;
            int finalResult = 0;
            //if current currency is not as our currency, convert it
            String baseCurrency;
            String sqlQuery = null;
            Cursor cursor = null;
            try {
                cursor = dataBase.rawQuery("SELECT currency  FROM tariffs LIMIT 1", null);
                cursor.moveToFirst();

                // getCount is checked after moveToFirst, which on an empty cursor just returns
                // false without throwing.
                if(cursor.getCount()==0){
                    Log.w("MONETIZATION","DatabaseHelper, getNearestTariffRate: not found any tariff");
                    return null;
                }
                baseCurrency = cursor.getString(cursor.getColumnIndex("currency"));

                double delta = 1;
                int rateVal1 = 0;
                int rateVal2 = 0;


                boolean sameCurrency = false;

                if (originalCurrency.toUpperCase().equals(baseCurrency)) {
                    sameCurrency = true;
                    delta = 1;
                    finalResult = amount;
                    rateVal1 = rate;
                    rateVal2 = rate1;
                }

                if (!sameCurrency) {
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();

                    cursor = dataBase.rawQuery("SELECT  * " +
                            " FROM currencies WHERE  destination_currency LIKE ? " +
                            "LIMIT 1", new String[]{originalCurrency.toUpperCase()});


                    if(cursor.getCount()==0){
                        Log.w("MONETIZATION", "DatabaseHelper, getNearestTariffRate: not found any currency");
                        return null;
                    }
                    cursor.moveToFirst();
                    double sourceValue = cursor.getDouble(cursor.getColumnIndex("source_value"));
                    double destinationValue = cursor.getDouble(cursor.getColumnIndex("destination_value"));

                    finalResult = (int) Math.round((sourceValue / destinationValue) * amount);
                    // Each rate is rounded on its own, so ratio 1/80 with rate 400 and rate1 800
                    // gives 5 and 10.
                    rateVal1 = (int) (Math.round((sourceValue / destinationValue) * rate));
                    rateVal2 = (int) (Math.round((sourceValue / destinationValue) * rate1));

                    if (sourceValue != 0)
                        delta = destinationValue / sourceValue;
                }

                if (cursor != null && !cursor.isClosed())
                    cursor.close();

                sqlQuery = "SELECT  amount FROM tariffs ORDER BY amount";
                cursor = dataBase.rawQuery(sqlQuery, null);
                cursor.moveToFirst();
                List<Integer> amountList = new ArrayList<Integer>();

                while (!cursor.isAfterLast()) {
                    amountList.add(cursor.getInt(cursor.getColumnIndex("amount")));
                    cursor.moveToNext();
                }


                Integer[] amounts = amountList.toArray(new Integer[amountList.size()]);

                // Both bounds are inclusive; finalResult 100, rateVal1 10 and rateVal2 20 give the
                // window [90, 120].
                double lowestAmount = finalResult - rateVal1;

                double highestAmount = finalResult + rateVal2;

                // The loop does not stop at the first hit, so with ascending amounts the largest
                // amount in the window wins: [50, 95, 110, 150] against [90, 120] picks 110.
                for (int tariffVal : amounts) {

                    if (tariffVal >= lowestAmount && tariffVal <= highestAmount) {
                        nearestAmount = String.valueOf(tariffVal);
                    }
                }

                // When nothing is in the window, the cursor is closed here and null is returned;
                // the finally block then skips it as already closed.
                if (nearestAmount == null) {

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                    return null;
                }

                if (cursor != null && !cursor.isClosed())
                    cursor.close();


                cursor = dataBase.rawQuery("SELECT *  FROM tariffs " +
                        "WHERE amount=? " +
                        "limit 1", new String[]{nearestAmount});

                cursor.moveToNext();


                tariff = new Tariff();
                tariff.setAmount(cursor.getInt(cursor.getColumnIndex("amount")));
                tariff.setCurrency(cursor.getString(cursor.getColumnIndex("currency")));
                tariff.setServiceNumber(cursor.getString(cursor.getColumnIndex("service_number")));
                tariff.setPrefix(cursor.getString(cursor.getColumnIndex("prefix")));
                tariff.setAmountInOriginalCurrency((int) (delta * tariff.getAmount()));
                tariff.setOriginalCurrency(originalCurrency);


            } catch (Exception ex) {
                Log.e("MONETIZATION", "DatabaseHelper, getNearestTariffRate: " + ex.toString());
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
            return tariff;

        }
    }


    /**
     * Inserts one tariff row with a compiled statement and returns the new row id; the statement
     * is closed even when binding or inserting throws. bindString rejects null arguments, and
     * unboxing a null amount throws NullPointerException.
     */
    public long insertTariffs(String prefix, Integer amount, String currency, String serviceNumber) {
        SQLiteStatement statement = dataBase.compileStatement("INSERT INTO " +
                "tariffs(prefix,amount,currency,service_number) " +
                "values (?,?,?,?)");

        try {
            statement.bindString(1, prefix);
            statement.bindLong(2, amount);
            statement.bindString(3, currency);
            statement.bindString(4, serviceNumber);
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    /**
     * Deletes every row of the tariffs table through a null where clause; the three methods below
     * do the same for their own tables.
     */
    public void deleteAllTariffs() {
        dataBase.delete(TABLE_TARIFFS, null, null);
    }


    public void deleteAllSuperTariffs() {
        dataBase.delete(TABLE_SUPER_TARIFFS, null, null);
    }


    public void deleteAllCurrencies() {
        dataBase.delete(TABLE_CURRENCIES, null, null);
    }


    public void deleteAllPaymentMethods() {
        dataBase.delete(PAYMENT_METHODS, null, null);
    }


    /**
     * Generic insert into any table the caller names; insertOrThrow raises an SQLException when
     * the insert fails instead of returning -1.
     */
    public long insertData(String table, ContentValues cv) {
        return dataBase.insertOrThrow(table, null, cv);
    }


    /**
     * Adds one payment method name and discards the row id; isPaymentMethodAvailable reports a
     * method as available only if such a row exists.
     */
    public void insertPaymentMethod(String paymentMethod) {
        SQLiteStatement statement = dataBase.compileStatement("INSERT INTO " +
                PAYMENT_METHODS + "(payment_method) " +
                "values (?)");

        try {
            statement.bindString(1, paymentMethod);
            statement.executeInsert();
        } finally {
            statement.close();
        }
    }


    /**
     * Stores one rate pair. The nearest-tariff methods look rows up by destination_currency and
     * use source_value / destination_value as the factor into tariff units.
     */
    public long insertCurrency(String sourceCurrency, Double sourceVal, String destinationCurrency, Double destinationVal) {
        SQLiteStatement statement = dataBase.compileStatement("INSERT INTO " +
                TABLE_CURRENCIES + "(source_currency,source_value,destination_currency,destination_value) " +
                "values (?,?,?,?)");

        try {
            statement.bindString(1, sourceCurrency);
            statement.bindDouble(2, sourceVal);
            statement.bindString(3, destinationCurrency);
            statement.bindDouble(4, destinationVal);
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    /**
     * Keeps exactly one update stamp: all rows are deleted first, then one row is written for the
     * given mcc and mnc. The current time is stored as toGMTString text, which isDateForUpdate
     * parses back with the Date(String) constructor.
     */
    public void insertTariffUpdateDate(String mnc, String mcc) {

        String sql = "DELETE FROM last_tariffs_update";

        SQLiteStatement deleteStatement = dataBase.compileStatement(sql);

        try {
            deleteStatement.executeInsert();
        } finally {
            deleteStatement.close();
        }


        SQLiteStatement statement = dataBase.compileStatement("INSERT INTO " +
                TABLE_LAST_UPDATE +
                "(mcc,mnc,date_update) " +
                "values (?,?,?)");

        try {
            Date d = new Date();
            statement.bindString(1, mcc);
            statement.bindString(2, mnc);
            statement.bindString(3, d.toGMTString());
            statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    public void insertSmsLog(String guid, String metaInfo, String productId) {
        // Records a new SMS payment attempt with both status flags at 0 and the creation and
        // modification times set to the same GMT string. A null guid writes nothing. A null
        // metaInfo or productId is stored as an empty string, because bindString rejects null.
        synchronized (DB_UPDATE_MUTEX) {



            if (guid != null) {
                SQLiteStatement statement = dataBase.compileStatement("INSERT INTO " +
                        "sms_logs(guid,meta_info,product_id,is_received,is_confirmed,date_create,date_modify) " +
                        "values (?,?,?,?,?,?,?)");
                try {
                    statement.bindString(1, guid);

                    if(metaInfo !=null)
                        statement.bindString(2, metaInfo);
                    else
                        statement.bindString(2, "");

                    if(productId !=null)
                        statement.bindString(3, productId);
                    else
                        statement.bindString(3, "");
                    statement.bindLong(4, 0);
                    statement.bindLong(5, 0);
                    Date d = new Date();
                    statement.bindString(6, d.toGMTString());
                    statement.bindString(7, d.toGMTString());
                    statement.executeInsert();
                } finally {
                    statement.close();
                }
            }
        }
    }

    public boolean smsLogUpdateReceived(String guid, boolean received) {

        // Sets is_received to 1 or 0 on every row with this guid and returns true when at least
        // one row changed; a null guid is turned into the text "null" by String.valueOf and
        // compared as such.
        synchronized (DB_UPDATE_MUTEX) {
            boolean isUpdated = false;
            ContentValues valuesContentValues = new ContentValues();

            if (received) {
                valuesContentValues.put("is_received", 1);
            } else {
                valuesContentValues.put("is_received", 0);
            }

            if (dataBase.update(TABLE_SMS_LOGS, valuesContentValues, "guid=?", new String[]{String.valueOf(guid)}) > 0) {
                isUpdated = true;
            }

            return isUpdated;
        }
    }


    public boolean smsLogUpdateConfirmed(String guid, boolean confirmed) {

        // Works like smsLogUpdateReceived but sets is_confirmed; either flag at 1 makes
        // isSmsPaidByGuid and checkTransactionByMetaInfo report the payment.
        synchronized (DB_UPDATE_MUTEX) {
            boolean isUpdated = false;
            ContentValues valuesContentValues = new ContentValues();

            if (confirmed) {
                valuesContentValues.put("is_confirmed", 1);
            } else {
                valuesContentValues.put("is_confirmed", 0);
            }

            if (dataBase.update(TABLE_SMS_LOGS, valuesContentValues, "guid=?", new String[]{String.valueOf(guid)}) > 0) {
                isUpdated = true;
            }

            return isUpdated;
        }
    }

    public boolean checkTransactionByMetaInfo(String metaInfo) {

        // A null or blank meta info returns false without querying, so rows inserted with a null
        // metaInfo, which are stored as empty strings, are never found here. Otherwise only the
        // first row with that meta_info is inspected, and it counts as paid when either
        // is_confirmed or is_received is 1; no row, or an exception, gives false.
        synchronized (DB_UPDATE_MUTEX) {
            boolean isPaid = false;

            if (metaInfo != null && !metaInfo.trim().isEmpty()) {


                Cursor cursor = null;
                try {


                    cursor = dataBase.rawQuery("SELECT *  FROM sms_logs " +
                            "WHERE meta_info=? " +
                            "limit 1", new String[]{metaInfo});


                    // Returning inside the try still runs the finally block, which closes the
                    // cursor.
                    if (cursor.getCount() == 0)
                        return isPaid;

                    cursor.moveToNext();

                    int isConfirmed = cursor.getInt(cursor.getColumnIndex("is_confirmed"));
                    int isReceived = cursor.getInt(cursor.getColumnIndex("is_received"));


                    if (isConfirmed == 1 || isReceived == 1)
                        isPaid = true;


                } catch (Exception ex) {
                    Log.e("MONETIZATION", "DatabaseHelper, isSmsPaidByMetaInfo: " + ex.toString());
                } finally {
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
                return isPaid;
            }
            return isPaid;

        }
    }


    public boolean isSmsPaidByGuid(String guid) {
        // Checks the first row for this guid the same way. When no row exists, reading a column
        // from the empty cursor throws, the exception is logged and the result stays false.
        synchronized (DB_UPDATE_MUTEX) {
            boolean isPaid = false;

            Cursor cursor = null;
            try {

                cursor = dataBase.rawQuery("SELECT *  FROM sms_logs " +
                        "WHERE guid=? " +
                        "limit 1", new String[]{guid});
                cursor.moveToNext();

                int isConfirmed = cursor.getInt(cursor.getColumnIndex("is_confirmed"));
                int isReceived = cursor.getInt(cursor.getColumnIndex("is_received"));


                if (isConfirmed == 1 || isReceived == 1)
                    isPaid = true;


            } catch (Exception ex) {
                Log.e("MONETIZATION", "DatabaseHelper, isSmsPaid: " + ex.toString());
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
            return isPaid;
        }
    }

    /**
     * Returns true only when at least one row equals the name exactly; a query exception is not
     * caught here and reaches the caller.
     */
    public boolean isPaymentMethodAvailable(String paymentMethod) {
        boolean isAvailable = true;
        String verifySql = "SELECT payment_method FROM payment_methods WHERE payment_method=?";
        Cursor cursor = null;
        try {
            cursor = dataBase.rawQuery(verifySql, new String[]{paymentMethod});
            if (cursor.getCount() <= 0)
                isAvailable = false;


        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return isAvailable;
    }

    /**
     * Decides whether tariffs should be refreshed for this network. It returns true when no stamp
     * row exists for the mnc and mcc pair, and false when the stored text cannot be parsed, which
     * is also logged through Monetization.errorLog. Otherwise it returns true only when the stamp
     * is older than the given number of hours. Because insertTariffUpdateDate keeps one row, a
     * stamp saved for another network leaves no row for the new pair, so the result is true.
     */
    public boolean isDateForUpdate(Integer hours, String mnc, String mcc) {
        boolean isDate = true;

        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        // now becomes a cutoff at the current time minus hours. With hours 24, a stamp 30 hours
        // old lies before the cutoff and gives true, while a stamp 10 hours old gives false.
        calendar.add(Calendar.HOUR, hours * (-1));
        now = calendar.getTime();
        Cursor cursor = dataBase.rawQuery("SELECT date_update  FROM last_tariffs_update WHERE mnc=?" +
                " AND mcc=? " +
                "LIMIT 1", new String[]{mnc, mcc});

        try {

            if (cursor.getCount() == 0)
                return isDate;

            cursor.moveToFirst();
            String latestDate = cursor.getString(cursor.getColumnIndex("date_update"));

            Log.d("MONETIZATION", "isDateForUpdate: latest date: " + latestDate + ", now=" + now);


            // The cursor is closed early once its value is read; the check in finally then skips a
            // second close.
            if (cursor != null && !cursor.isClosed())
                cursor.close();

            Date latestUpdatedDate;

            try {
                latestUpdatedDate = new Date(latestDate);
            } catch (Exception ex) {
                Monetization.errorLog(context, "isDateForUpdate ex for creating date object from " + latestDate);
                return false;
            }

            isDate = now.after(latestUpdatedDate);

            return isDate;


        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();

        }
    }


    /**
     * Releases this instance's number. When no open instances remain, the shared helper is closed
     * and cleared, so the next constructor builds a new one. Only the instance whose close reaches
     * zero sets its own dataBase field to null; other closed instances keep their reference.
     * Locking the same interned literal twice does not block, because Java monitors are reentrant.
     */
    public void close() {

        synchronized ("DonateDatabaseHelper.getWritableDatabase") {

            releaseInstance(instanceNumber);


            synchronized ("DonateDatabaseHelper.getWritableDatabase") {
                if (sharedHelper != null && getActiveInstancesCount() == 0) {
                    sharedHelper.close();
                    sharedHelper = null;
                    dataBase = null;
                }
            }

        }
    }


    public void deleteAllServerSettings() {
        dataBase.delete(TABLE_SERVER_SETTINGS, null, null);
    }

    /**
     * Exposes the shared database directly for queries not wrapped here; it is null once this
     * instance's close has shut the shared helper.
     */
    public SQLiteDatabase getDb() {
        return dataBase;
    }


    /**
     * Picks a tariff amount for currentValue from an array sorted in ascending order. A single
     * entry is returned as is, and an empty array gives -1. Walking left to right, entry i wins
     * when it is at least 85% of currentValue and the next entry exceeds 115% of it. Otherwise
     * entry i+1 wins as soon as currentValue is at most that entry. Reaching the last index
     * returns the last entry, so values above every tariff get the largest one.
     */
    public static int getApproximateTariffValue(int currentValue, Integer[] tariffAmountList) {

        int currentTariffAmount = -1;
        if (tariffAmountList.length == 1) {
            return tariffAmountList[0];
        }
        for (int i = 0; i < tariffAmountList.length; i++) {
            if (i == (tariffAmountList.length - 1)) {
                currentTariffAmount = tariffAmountList[tariffAmountList.length - 1];
                break;
            }
            // For currentValue 100 with [50, 90, 200]: at 90 the test 85 <= 90 and 115 < 200
            // holds, so 90 is chosen. With [50, 120, 300] this test fails at 50, and the next test
            // picks 120 because 100 <= 120.
            if ((currentValue - (currentValue * 0.15)) <= tariffAmountList[i] && (currentValue + (currentValue * 0.15)) < tariffAmountList[i + 1]) {
                currentTariffAmount = tariffAmountList[i];
                break;
            }
            if ((i + 1) < tariffAmountList.length && currentValue <= tariffAmountList[i + 1]) {
                currentTariffAmount = tariffAmountList[i + 1];
                break;
            }
        }
        return currentTariffAmount;
    }

    public int getInstanceNumber() {
        return instanceNumber;
    }

    /**
     * Exact lookup of a tariff by amount without any currency conversion, so the original-currency
     * fields stay unset. It returns null when no row matches or when an exception is logged; a
     * null amount makes toString throw, which the catch also turns into null.
     */
    public Tariff getTariff(Integer amount) {
        Tariff tariff = null;
        Cursor cursor = null;
        try {
            cursor = dataBase.rawQuery("SELECT *  FROM tariffs " +
                    "WHERE amount=? " +
                    "limit 1", new String[]{amount.toString()});
            cursor.moveToNext();
            if (cursor.getCount() > 0) {
                tariff = new Tariff();
                tariff.setAmount(cursor.getInt(cursor.getColumnIndex("amount")));
                tariff.setCurrency(cursor.getString(cursor.getColumnIndex("currency")));
                tariff.setServiceNumber(cursor.getString(cursor.getColumnIndex("service_number")));
                tariff.setPrefix(cursor.getString(cursor.getColumnIndex("prefix")));
            }
        } catch (Exception ex) {
            Log.e("MONETIZATION", "DatabaseHelper, getTariff: " + ex.toString());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return tariff;
    }


    /**
     * True when the tariffs table has at least one row; errors are logged with their stack trace
     * and give false.
     */
    public boolean hasAnyTariff() {
        boolean isTariffs = false;
        Cursor cursor = null;
        try {
            cursor = dataBase.rawQuery("SELECT currency  FROM tariffs LIMIT 1", null);
            if (cursor.getCount() > 0) isTariffs = true;

        } catch (Exception ex) {
            Log.e("MONETIZATION", "DatabaseHelper, hasAnyTariff", ex);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return isTariffs;
    }

    public SuperTariff findSuperTariff(String tariffId) {

        // Returns the super tariff with this tariff_id only when its google_enabled column is
        // above 0; a missing or disabled row gives null, and these early returns still close the
        // cursor in finally.
        synchronized (DB_UPDATE_MUTEX) {

            SuperTariff tariff = null;
            Cursor cursor = null;
            try {
                cursor = dataBase.rawQuery("SELECT *  FROM super_tariffs " +
                        "WHERE tariff_id=? " +
                        "limit 1", new String[]{tariffId});
                if (cursor.getCount() == 0) return null;
                cursor.moveToFirst();
                if (cursor.getInt(cursor.getColumnIndex("google_enabled")) <= 0) return null;
                tariff = readSuperTariff(cursor);
            } catch (Exception ex) {
                Log.e("MONETIZATION", "DatabaseHelper, findSuperTariff: " + ex.toString());
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
            return tariff;
        }
    }


    public SuperTariff findSuperTariffByGoogleId(String googleProductId) {

        // Looks the super tariff up by google_product_id instead; here a missing row is logged as
        // an error before null is returned.
        synchronized (DB_UPDATE_MUTEX) {

            SuperTariff tariff = null;
            Cursor cursor = null;
            try {
                cursor = dataBase.rawQuery("SELECT *  FROM super_tariffs " +
                        "WHERE google_product_id=? " +
                        "limit 1", new String[]{googleProductId});
                if (cursor.getCount() == 0) {
                    Log.e("MONETIZATION", "cursor.getCount() = 0");
                } else {
                    cursor.moveToFirst();
                    if (cursor.getInt(cursor.getColumnIndex("google_enabled")) > 0)
                        tariff = readSuperTariff(cursor);
                }
            } catch (Exception ex) {
                Log.e("MONETIZATION", "DatabaseHelper, findSuperTariff: " + ex.toString());
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
            return tariff;
        }
    }

    /**
     * Builds a SuperTariff from the row the cursor is currently on, so callers must move it to a
     * row first; the Google columns go into a nested SuperTariff.Google object.
     */
    private static SuperTariff readSuperTariff(Cursor cursor) {
        SuperTariff tariff = new SuperTariff();
        tariff.setTariffId(cursor.getString(cursor.getColumnIndex("tariff_id")));
        tariff.setTitle(cursor.getString(cursor.getColumnIndex("title")));

        SuperTariff.Google google = new SuperTariff.Google();
        google.setGoogleProductId(cursor.getString(cursor.getColumnIndex("google_product_id")));
        google.setPrice(cursor.getInt(cursor.getColumnIndex("google_price")));
        google.setCurrency(cursor.getString(cursor.getColumnIndex("google_currency")));
        tariff.setGoogle(google);
        return tariff;
    }

}
