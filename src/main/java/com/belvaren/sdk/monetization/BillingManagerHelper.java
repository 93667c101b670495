/*
 * Records one payment method's transactions in local storage and updates their state flags. Each
 * method opens its own TransactionStorageDbAdapter; lookups by provider transaction id go through
 * findByTransactionId, and a missing record is reported through Monetization.errorLog rather than
 * thrown. saveTransactionToDatabase creates the record that the other methods later find by its
 * transaction id.
 */
package com.belvaren.sdk.monetization;

import android.content.Context;
import android.util.Log;

import com.belvaren.android.statlog.StatLog;
import com.belvaren.sdk.monetization.db.DonateDatabaseHelper;
import com.belvaren.sdk.monetization.db.TransactionLog;
import com.belvaren.sdk.monetization.transactionstorage.TransactionRecordInfo;
import com.belvaren.sdk.monetization.transactionstorage.TransactionStorageDbAdapter;

public class BillingManagerHelper {
    private Context context;
    private PaymentMethod paymentMethod;

    public BillingManagerHelper(Context context, PaymentMethod paymentMethod) {
        this.context = context;
        this.paymentMethod = paymentMethod;
    }

    /**
     * Сохранение транзакции в базу
     * @param transactionId
     * @param applicationTransactionID
     * @param metaInfo
     * @param tariff тариф
     * @return recordId
     */
    public Long saveTransactionToDatabase(String transactionId, String applicationTransactionID, String metaInfo, String tariff) {
        TransactionStorageDbAdapter adapter = new TransactionStorageDbAdapter(context);
        // Stored with the five boolean arguments false and a null last argument; the returned row
        // id becomes the Long result by autoboxing.
        long recordId = adapter.addTransactionRecord(paymentMethod, transactionId, metaInfo, applicationTransactionID, false, false, false, false, false, null);
        Log.d("MONETIZATION", "saveTransactionToDatabase for " + transactionId);

        // The SMS log insert and transaction-log entry use a separate DonateDatabaseHelper, closed
        // in the finally even if either call throws; a throw there still leaves the storage record
        // already added.
        DonateDatabaseHelper databaseHelper = new DonateDatabaseHelper(context);
        try {
            databaseHelper.insertSmsLog("", applicationTransactionID, tariff);

            //We need to log the transaction -- this call will write to the transaction log
            TransactionLog.add(context, paymentMethod, "", paymentMethod + " transaction inserted to database with tariff=" + tariff + ", transactionId=" + transactionId + " and metainfo=" + applicationTransactionID, false);
        } finally {
            databaseHelper.close();
        }

        return recordId;
    }

    public void setApplicationInformed(Integer recordId, boolean monetizationInformed, boolean applicationInformed) {
        TransactionStorageDbAdapter adapter = new TransactionStorageDbAdapter(context);

        // A null id is only logged, and the message then reads "record with id null"; a non-null
        // id is passed on without checking that the record exists.
        if(recordId != null)
            adapter.androidApplicationInformed(recordId, monetizationInformed, applicationInformed);
        else
            Monetization.errorLog(context, "InAppBillingManagerImpl.setApplicationInformed: record with id " + recordId + " not found");
    }

    public void setApplicationInformed(String providerTransactionId, boolean monetizationInformed, boolean applicationInformed) {
        TransactionStorageDbAdapter adapter = new TransactionStorageDbAdapter(context);

        TransactionRecordInfo recordInfo = adapter.findByTransactionId(providerTransactionId);
        // Both flags are passed through unchanged once the record is found by provider id.
        if(recordInfo != null)
            adapter.androidApplicationInformed(recordInfo.getId(), monetizationInformed, applicationInformed);
        else
            Monetization.errorLog(context, "InAppBillingManagerImpl.setApplicationInformed for " + paymentMethod + ": record with transactionId " + providerTransactionId + " not found");
    }

    /**
     * Returns true only when the record exists and is already charged; then nothing is written and
     * no StatLog is sent. Otherwise a found record is marked charged and StatLog.sendOnCharge
     * reports the transaction id stored in it, while a missing record is only logged. Both of
     * these paths return false, so false does not distinguish "charged now" from "not found".
     */
    public boolean setMoneyCharged(String transactionId) {  // true - if already charged
        TransactionStorageDbAdapter adapter = new TransactionStorageDbAdapter(context);

        TransactionRecordInfo record = adapter.findByTransactionId(transactionId);
        if(record != null) {
            if(record.getTransactionInfo().isMoneyCharged()) {
                return true;
            }
            adapter.setMoneyCharged(record.getId());
            StatLog sl = new StatLog(context);
            sl.sendOnCharge(record.getTransactionInfo().getTransactionId());
        } else {
            Monetization.errorLog(context, "InAppBillingManagerImpl.setMoneyCharged for " + paymentMethod + ": record with transactionId " + transactionId + " not found");
        }

        return false;
    }

    public void setServerInformed(Integer recordId, boolean monetizationInformed, boolean applicationInformed) {
        TransactionStorageDbAdapter adapter = new TransactionStorageDbAdapter(context);

        // Each flag is applied only when true; a false flag leaves that stored state as it is, so
        // this method can set server-informed states but never clear them.
        if(recordId != null) {

            if(monetizationInformed)
                adapter.monetizationServerInformed(recordId);

            if(applicationInformed)
                adapter.applicationServerInformed(recordId);
        } else
            Monetization.errorLog(context, "InAppBillingManagerImpl.setServerInformed: record with id " + recordId + " not found");
    }

    public void setServerInformed(String providerTransactionId, boolean monetizationInformed, boolean applicationInformed) {
        TransactionStorageDbAdapter adapter = new TransactionStorageDbAdapter(context);

        TransactionRecordInfo recordInfo = adapter.findByTransactionId(providerTransactionId);
        if(recordInfo != null) {
            // Delegates to the id overload once the provider id resolves to a record, so its null
            // check always passes here.
            setServerInformed(recordInfo.getId(), monetizationInformed, applicationInformed);
        } else {
            Monetization.errorLog(context, "InAppBillingManagerImpl.setServerInformed: record with order id " + providerTransactionId + " not found");
        }
    }
}
