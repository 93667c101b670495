/*
 * Stores subscription records in a SQLite table and computes their billing dates as epoch
 * milliseconds. Each public database operation takes the class-wide lock, builds a helper (which
 * opens the shared static database if needed), works through SubscriptionsSQLHelper.getDatabase(),
 * and closes the helper in finally, which also closes that shared database. Creation records a
 * trial or temporary state with next-action and period-end dates, payment moves the row to ACTIVE
 * and pushes both dates forward by one period, and cancellation sets INACTIVE. When a row is read,
 * readSubscription works out whether a trial or active record is still paid by comparing its
 * period end with now().
 */
package com.belvaren.sdk.monetization.subscriptions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.exception.PurchaseException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class SubscriptionsDbAdapter {
    /**
     * The lock is the Class object, so it is shared by every adapter instance; it keeps one
     * open/query/close cycle from closing the static database while another call is still using
     * it.
     */
    static final Class<SubscriptionsDbAdapter> classLock = SubscriptionsDbAdapter.class;

    public static final String SUBSCRIPTION_ID_FIELD_NAME = "subscription_id";
    public static final String CURRENCY_FIELD_NAME = "currency";
    public static final String PRICE_FIELD_NAME = "price";
    public static final String SUBSCRIPTION_PERIOD_FIELD_NAME = "subscription_period";
    public static final String SUBSCRIPTION_PERIOD_TYPE_FIELD_NAME = "subscription_period_type";
    public static final String NEXT_ACTION_DATE_FIELD_NAME = "next_action_date";
    public static final String STATE_FIELD_NAME = "state";
    public static final String LATEST_TRANSACTION_ID_FIELD_NAME = "latest_transaction_id";
    public static final String SUBSCRIPTION_NAME_FIELD_NAME = "subscription_name";
    public static final String SUBSCRIPTION_PERIOD_ENDS_FIELD_NAME = "subscription_period_ends";
    public static final String LATEST_TRANSACTION_DATE_FIELD_NAME = "latest_transaction_date";
    public static final String START_DATE_FIELD_NAME = "start_date";
    public static final String LATEST_TRANSACTION_IS_OK_FIELD_NAME = "latest_transaction_is_ok";
    /**
     * Used as milliseconds: subtracted from a period end to get the next action date when the
     * period type is SECONDS.
     */
    public static final int CONFIRMATION_PERIOD_FOR_SECONDS = 30000;
    /**
     * Used as milliseconds: added to the start date of a subscription with no trial when the
     * period type is SECONDS.
     */
    public static final int TEMP_TRIAL_PERIOD_FOR_SECONDS = 30000;

    Context context;
    SubscriptionsSQLHelper dbHelper;

    /**
     * When set, now() returns this value instead of the clock for every instance, so all date math
     * and paid checks can be pinned to a fixed time.
     */
    public static Long forcedNow;

    /**
     * Only stores the context; no database is opened until an operation runs.
     */
    public SubscriptionsDbAdapter(Context context) {
        if (context == null) {
            throw new RuntimeException("SubscriptionsDbAdapter constructor received null instead of context");
        }

        this.context = context;
    }

    public static long now() {
        return null != forcedNow ? forcedNow : System.currentTimeMillis();
    }

    /**
     * Maps the cursor's current row. State and period type are stored as enum ordinals, so
     * reordering those enum constants changes the meaning of rows already stored, and an ordinal
     * with no matching constant throws ArrayIndexOutOfBoundsException.
     */
    private static SubscriptionInfo readSubscription(Cursor c) {
        SubscriptionInfo si = new SubscriptionInfo();

        si.setId(c.getInt(c.getColumnIndex("id")));
        si.setSubscriptionId(c.getString(c.getColumnIndex(SUBSCRIPTION_ID_FIELD_NAME)));
        si.setNextDate(c.getLong(c.getColumnIndex(NEXT_ACTION_DATE_FIELD_NAME)));
        si.setSubscriptionPeriodEnds(c.getLong(c.getColumnIndex(SUBSCRIPTION_PERIOD_ENDS_FIELD_NAME)));
        si.setState(SmsSubscriptionState.values()[c.getInt(c.getColumnIndex(STATE_FIELD_NAME))]);
        si.setPeriodType(SubscriptionPeriodType.values()[c.getInt(c.getColumnIndex(SUBSCRIPTION_PERIOD_TYPE_FIELD_NAME))]);
        si.setPeriod(c.getInt(c.getColumnIndex(SUBSCRIPTION_PERIOD_FIELD_NAME)));
        si.setCurrency(c.getString(c.getColumnIndex(CURRENCY_FIELD_NAME)));
        si.setPrice(c.getInt(c.getColumnIndex(PRICE_FIELD_NAME)));
        si.setSubscriptionName(c.getString(c.getColumnIndex(SUBSCRIPTION_NAME_FIELD_NAME)));

        // Only trial and active states compute the paid flag; rows in any other state skip this
        // step.
        switch (si.getState()) {
            case START_TRIAL:
            case TRIAL_TEMP_NO_MONEY:
            case ACTIVE:
            case ACTIVE_LAST_DAY: {
                boolean isReallyActive;

                // Grace margin after the period end: 10000 ms for SECONDS, 60000 ms for every
                // other period type.
                long oneDayLengthForGivenTaskPeriodType = SubscriptionPeriodType.SECONDS.equals(si.getPeriodType()) ? 10000 : 60 * 1000;

                // Example with SECONDS: the period ends at 1,000,000, so the limit is 1,010,000;
                // at now() = 1,009,999 the row counts as paid, and at 1,010,000 it does not.
                isReallyActive = si.getSubscriptionPeriodEnds() + oneDayLengthForGivenTaskPeriodType > now();

                si.setSubscriptionActiveAndPaid(isReallyActive);
                break;
            }
        }

        return si;
    }

    /**
     * A new helper is built on every call; its constructor opens the static database only when no
     * handle is already open.
     */
    private void openHelper() {
        if (context == null) {
            throw new RuntimeException("SubscriptionsDbAdapter received null instead of context");
        }
        dbHelper = new SubscriptionsSQLHelper(context);
    }

    /**
     * Closing the helper also closes and clears the shared static database, so the next operation
     * has to open it again.
     */
    private void closeHelper() {
        dbHelper.close();
        dbHelper = null;
    }

    /**
     * Returns null for a null or blank id, or when no row has this id.
     */
    public SubscriptionInfo findSubscription(String subscriptionId) {
        synchronized (classLock) {
            openHelper();
            try {
                return querySubscription(subscriptionId);
            } finally {
                closeHelper();
            }
        }
    }

    /**
     * The caller must hold classLock and have called openHelper, because this reads the static
     * database directly.
     */
    private SubscriptionInfo querySubscription(String subscriptionId) {

        if (subscriptionId == null || subscriptionId.trim().length() == 0) {
            Monetization.errorLog(context, "subscription id cannot be empty");
            return null;
        }

        // The id is bound as a query argument, not joined into the SQL.
        Cursor c = SubscriptionsSQLHelper.getDatabase().rawQuery("SELECT * FROM " + SubscriptionsSQLHelper.SMS_SUBSCRIPTIONS_LIST + " WHERE " + SUBSCRIPTION_ID_FIELD_NAME + "=?", new String[]{subscriptionId});
        try {

            // If several rows share the id, only the first one the cursor returns is used;
            // createSubscription avoids duplicates by checking before it inserts.
            if (c.getCount() != 0) {
                c.moveToFirst();

                return readSubscription(c);
            } else {
                return null;
            }

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Updates every row with this id. A missing id matches nothing and is silently ignored, so
     * callers that need an error check with querySubscription first. The caller must hold the lock
     * and have the helper open.
     */
    private void updateSubscription(String subscriptionId, ContentValues cv) {

        SubscriptionsSQLHelper.getDatabase().update(
                SubscriptionsSQLHelper.SMS_SUBSCRIPTIONS_LIST,
                cv,
                SUBSCRIPTION_ID_FIELD_NAME + "=?",
                new String[]{subscriptionId}
        );

    }

    /**
     * The status is logged before the lock is taken. The existence check turns a missing id into a
     * PurchaseException instead of an update that changes nothing.
     */
    public void changeStatusAndDates(String subscriptionId, SmsSubscriptionState status, long endPeriod, long nextDate) throws PurchaseException {

        Log.i("MONETIZATION", "Subscription " + subscriptionId + " changed status: " + status);

        synchronized (classLock) {
            openHelper();
            try {

                SubscriptionInfo currentSubscription = querySubscription(subscriptionId);

                if (currentSubscription == null) {
                    throw new PurchaseException(PurchaseException.ErrorCode.SUBSCRIPTION_IS_NOT_FOUND,
                            "subscription is not found (with id=" + subscriptionId + ")"
                    );
                }

                ContentValues cv = new ContentValues();
                cv.put(STATE_FIELD_NAME, status.ordinal());
                cv.put(NEXT_ACTION_DATE_FIELD_NAME, nextDate);
                cv.put(SUBSCRIPTION_PERIOD_ENDS_FIELD_NAME, endPeriod);

                updateSubscription(subscriptionId, cv);

            } finally {
                closeHelper();
            }
        }
    }

    /**
     * SECONDS settings are checked before the database is opened. If the id already exists, its
     * row id is returned and every other argument is ignored; otherwise the new row id from the
     * insert is returned.
     */
    public long createSubscription(String subscriptionId, String subscription_name, SubscriptionPeriodType trialPeriodType, Integer trialPeriod, SubscriptionPeriodType periodType, int periodLength, String currency, Integer price) throws PurchaseException {

        synchronized (classLock) {

            if (SubscriptionPeriodType.SECONDS.equals(periodType)) {
                // with seconds the smallest allowed period is 1 minute

                if (!(periodLength == 0 || periodLength >= 60)) {
                    // Example: a SECONDS period of 30 is rejected, while 0 and 60 are accepted.
                    throw new PurchaseException(PurchaseException.ErrorCode.CONFIGURATION_ERROR, "If you are using seconds, your period should be either 0 or more than 59");
                }

                // Example: a SECONDS trial of 10 is rejected, while 0 and 30 are accepted.
                if (!(trialPeriod == 0 || trialPeriod >= 30)) {
                    throw new PurchaseException(PurchaseException.ErrorCode.CONFIGURATION_ERROR, "If you are using seconds, your trial period should be either 0 or more than 29");
                }
            }

            openHelper();
            try {
                SubscriptionInfo subscription = querySubscription(subscriptionId);

                if (null != subscription) {
                    return subscription.getId();
                }

                long startDate = now();

                ContentValues cv = new ContentValues();
                cv.put(START_DATE_FIELD_NAME, startDate);
                cv.put(SUBSCRIPTION_NAME_FIELD_NAME, subscription_name);
                cv.put(SUBSCRIPTION_ID_FIELD_NAME, subscriptionId);

                cv.put(CURRENCY_FIELD_NAME, currency);
                cv.put(PRICE_FIELD_NAME, price);

                // trialPeriod is unboxed here for every period type, so it must not be null.
                if (trialPeriod > 0) {

                    cv.put(STATE_FIELD_NAME, SmsSubscriptionState.START_TRIAL.ordinal());
                    // next action is the confirmation date: end of the trial minus the confirmation period
                    cv.put(NEXT_ACTION_DATE_FIELD_NAME, calculateNextConfirmationDate(startDate, trialPeriodType, trialPeriod));
                    // Example: a DAILY trial of 7 starting at S ends at S plus 7 days, and its
                    // next action comes one day earlier because the confirmation period is one
                    // day.
                    cv.put(SUBSCRIPTION_PERIOD_ENDS_FIELD_NAME, calculateNextSubscriptionDate(startDate, trialPeriodType, trialPeriod));

                } else {
                    // With no trial, the row starts INACTIVE and both dates are set to start plus
                    // the temporary trial length: 30000 ms for SECONDS, otherwise one day.
                    cv.put(STATE_FIELD_NAME, SmsSubscriptionState.INACTIVE.ordinal());
                    cv.put(NEXT_ACTION_DATE_FIELD_NAME, startDate + getTempTrialPeriod(periodType));
                    cv.put(SUBSCRIPTION_PERIOD_ENDS_FIELD_NAME, startDate + getTempTrialPeriod(periodType));
                }

                // length of the subscription period, in units of the period type
                cv.put(SUBSCRIPTION_PERIOD_FIELD_NAME, periodLength);
                // Stored as an ordinal, which readSubscription turns back into the enum through
                // values().
                cv.put(SUBSCRIPTION_PERIOD_TYPE_FIELD_NAME, periodType.ordinal());
                // insertOrThrow throws SQLException when the insert fails instead of returning -1.
                return SubscriptionsSQLHelper.getDatabase().insertOrThrow(SubscriptionsSQLHelper.SMS_SUBSCRIPTIONS_LIST, null, cv);

            } finally {
                closeHelper();
            }
        }
    }

    /**
     * Rows come newest first (id descending). With activeOnly set, only rows whose paid flag was
     * computed true at read time are kept.
     */
    public List<SubscriptionInfo> getSubscriptions(boolean activeOnly) {
        synchronized (classLock) {

            openHelper();
            try {
                Cursor c = SubscriptionsSQLHelper.getDatabase().rawQuery("SELECT * FROM " + SubscriptionsSQLHelper.SMS_SUBSCRIPTIONS_LIST + " order by id desc", new String[0]);

                try {

                    List<SubscriptionInfo> subscriptions = new ArrayList<SubscriptionInfo>();
                    if (c.getCount() > 0) {

                        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                            SubscriptionInfo si = readSubscription(c);

                            // A row is kept when no filter is asked for or when it is active and
                            // paid.
                            if (!(activeOnly && !si.isSubscriptionActiveAndPaid())) {
                                subscriptions.add(si);
                            }
                        }
                    }
                    return subscriptions;

                } finally {
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                }

            } finally {
                closeHelper();
            }
        }
    }

    /**
     * Records a payment: the row becomes ACTIVE and gets new dates plus the transaction details. A
     * missing id, or any state not listed below, throws PurchaseException.
     */
    public void prolongateSubscriptionAfterPayment(String subscriptionId, String transactionId) throws PurchaseException {

        synchronized (classLock) {

            openHelper();
            try {
                long startNewSubscriptionsDate = now();
                ContentValues cv = new ContentValues();
                long subscriptionEnds, nextConfirmationDate;

                SubscriptionInfo currentSubscription = querySubscription(subscriptionId);

                if (null == currentSubscription) {
                    throw new PurchaseException(PurchaseException.ErrorCode.SUBSCRIPTION_IS_NOT_FOUND,
                            "subscription is not found (with id=" + subscriptionId + ")");
                }

                SmsSubscriptionState status = currentSubscription.getState();
                switch (status) {
                    case START_TRIAL:
                    case TRIAL_TEMP_NO_MONEY:
                    case INACTIVE:

                        // Trial or inactive rows start a fresh period at now(). Example: MONTHLY
                        // with period 1 paid on the 15th ends on the 15th of the next month, and
                        // its next action falls one day before that.
                        subscriptionEnds = calculateNextSubscriptionDate(startNewSubscriptionsDate, currentSubscription.getPeriodType(), currentSubscription.getPeriod());
                        nextConfirmationDate = calculateNextConfirmationDate(startNewSubscriptionsDate, currentSubscription.getPeriodType(), currentSubscription.getPeriod());
                        break;
                    case ACTIVE:
                    case ACTIVE_LAST_DAY:
                        // period already ended: start a new one from now
                        if (currentSubscription.getSubscriptionPeriodEnds() < startNewSubscriptionsDate) {
                            subscriptionEnds = calculateNextSubscriptionDate(startNewSubscriptionsDate, currentSubscription.getPeriodType(), currentSubscription.getPeriod());
                            nextConfirmationDate = calculateNextConfirmationDate(startNewSubscriptionsDate, currentSubscription.getPeriodType(), currentSubscription.getPeriod());
                        } else {
                            // still within the period: extend from the next action date
                            subscriptionEnds = calculateNextSubscriptionDate(currentSubscription.getNextDate(), currentSubscription.getPeriodType(), currentSubscription.getPeriod());
                            // The base is the stored next action date. Example with SECONDS and
                            // period 60: next date N gives a new end of N+60000 and a new next
                            // action of N+30000.
                            nextConfirmationDate = calculateNextConfirmationDate(currentSubscription.getNextDate(), currentSubscription.getPeriodType(), currentSubscription.getPeriod());
                        }
                        break;
                    default:
                        // Reached by every state that is not a trial, inactive or active state.
                        throw new PurchaseException("Unable to prolongate subscription because subscription has undefined status: " + status);

                }
                Log.i("MONETIZATION", "Prolongating subscription (set ACTIVE). Next date: " + nextConfirmationDate + ", end date: " + subscriptionEnds);
                cv.put(STATE_FIELD_NAME, SmsSubscriptionState.ACTIVE.ordinal());
                cv.put(NEXT_ACTION_DATE_FIELD_NAME, nextConfirmationDate);
                cv.put(SUBSCRIPTION_PERIOD_ENDS_FIELD_NAME, subscriptionEnds);
                // The transaction date is the time the payment is processed, not the period start
                // used above.
                cv.put(LATEST_TRANSACTION_DATE_FIELD_NAME, startNewSubscriptionsDate);
                cv.put(LATEST_TRANSACTION_ID_FIELD_NAME, transactionId);
                cv.put(LATEST_TRANSACTION_IS_OK_FIELD_NAME, true);

                updateSubscription(subscriptionId, cv);

            } finally {
                closeHelper();
            }
        }

    }

    /**
     * Removes every subscription row. The table name is written out here, so it must stay equal to
     * SMS_SUBSCRIPTIONS_LIST.
     */
    public void clearAll() {
        synchronized (classLock) {
            openHelper();
            try {
                SQLiteStatement stmt = SubscriptionsSQLHelper.getDatabase().compileStatement("DELETE FROM sms_subscriptions_list");
                try {
                    stmt.executeInsert();
                } finally {
                    stmt.close();
                }
            } finally {
                closeHelper();
            }
        }
    }

    /**
     * Changes only the state and leaves both dates as they are. An unknown id updates nothing and
     * raises no error.
     */
    public void cancelSubscription(String subscriptionId) {
        ContentValues cv = new ContentValues();
        cv.put(STATE_FIELD_NAME, SmsSubscriptionState.INACTIVE.ordinal());
        synchronized (classLock) {
            openHelper();
            try {
                updateSubscription(subscriptionId, cv);
            } finally {
                closeHelper();
            }
        }
    }

    /**
     * Returns false when no row exists or the id is blank, and otherwise returns the flag
     * readSubscription derived.
     */
    public boolean isSubscriptionActiveAndPaid(String subscriptionId) throws PurchaseException {
        SubscriptionInfo subscription = findSubscription(subscriptionId);
        return subscription != null && subscription.isSubscriptionActiveAndPaid();
    }

    /**
     * The period end minus the confirmation period. Example: DAILY, 30 days from S gives S+30
     * days−1 day; SECONDS, 60 from S gives S+60000−30000.
     */
    public long calculateNextConfirmationDate(long startNewSubscriptionsDate, SubscriptionPeriodType trialPeriodType, Integer trialPeriod) throws PurchaseException {
        long period = calculateNextSubscriptionDate(startNewSubscriptionsDate, trialPeriodType, trialPeriod) - getConfirmationPeriod(trialPeriodType);

        return period;
    }

    /**
     * Milliseconds: 30000 for SECONDS; for other types, one calendar day counted from epoch zero.
     */
    public long getTempTrialPeriod(SubscriptionPeriodType trialPeriodType) {
        return SubscriptionPeriodType.SECONDS.equals(trialPeriodType) ? TEMP_TRIAL_PERIOD_FOR_SECONDS : addDays(0, 1);
    }

    /**
     * Same values as the temporary trial length: 30000 ms for SECONDS, otherwise one day in
     * milliseconds.
     */
    public long getConfirmationPeriod(SubscriptionPeriodType trialPeriodType) {
        return SubscriptionPeriodType.SECONDS.equals(trialPeriodType) ? CONFIRMATION_PERIOD_FOR_SECONDS : addDays(0, 1);
    }

    /**
     * Adds the days in the default time zone, so the result depends on that zone's calendar (for
     * example, daylight-saving changes) rather than a fixed 86,400,000 ms per day.
     */
    public long addDays(long startDate, int numberOfDays) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(startDate);
        calendar.add(Calendar.DAY_OF_MONTH, numberOfDays);
        return calendar.getTimeInMillis();
    }

    /**
     * Adds the period in calendar units of the given type. Month and year steps clamp to the last
     * valid day, so 31 January plus 1 month gives the end of February. A null period throws on
     * unboxing, and any type not listed throws PurchaseException.
     */
    public long calculateNextSubscriptionDate(long startNewSubscriptionsDate, SubscriptionPeriodType trialPeriodType, Integer trialPeriod) throws PurchaseException {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(startNewSubscriptionsDate);
        switch (trialPeriodType) {
            case SECONDS:
                calendar.add(Calendar.SECOND, trialPeriod);
                break;

            case DAILY:
                calendar.add(Calendar.DAY_OF_MONTH, trialPeriod);
                break;
            case MONTHLY:
                calendar.add(Calendar.MONTH, trialPeriod);
                break;
            case YEARLY:
                calendar.add(Calendar.YEAR, trialPeriod);
                break;
            default:
                throw new PurchaseException(PurchaseException.ErrorCode.INVALID_SUBSCRIPTION_PERIOD, "Your subscription period is invalid: " + trialPeriodType);
        }
        return calendar.getTimeInMillis();
    }

}
