/*
 * Starts background synchronization with the server each time an instance is built: the
 * constructor launches three independent threads and returns without waiting for them. One
 * restores stored transactions from the server; one requests pending in-app billing transactions,
 * then refreshes payment methods, super tariffs, tariffs and server settings; one sends the
 * transaction log. The threads share only the Context and run in no fixed order relative to each
 * other, and each catches its own exceptions so a failure stays inside that thread.
 */
package com.belvaren.sdk.monetization;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.db.ServerSettingsManager;
import com.belvaren.sdk.monetization.db.TransactionLog;
import com.belvaren.sdk.monetization.db.UpdateTariffs;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.belvaren.sdk.monetization.googleinapp.InAppBillingManager;
import com.belvaren.sdk.monetization.transactionstorage.TransactionStorageManager;

import java.util.concurrent.Semaphore;

public class AsyncHttpSynchronizer {
    /**
     * Static, so thread launches are serialized across all instances, not per object.
     */
    private static Object syncLock = new Object();
    private static Semaphore restoreSemaphore = new Semaphore(1, true);

    Context context;

    public AsyncHttpSynchronizer(Context context) {
        this.context = context;

        synchronized (syncLock) {
            Log.d("MONETIZATION", "restorePreviousTransactionsOnFirstStartAsync");
            // The permit is released in the finally right after start() returns, while the restore
            // thread may still be running, so it covers only the launch itself.
            if (restoreSemaphore.tryAcquire()) {
                try {
                    new Thread() {
                        public final void run() {
                            try {
                                TransactionStorageManager transactionStorageManager = new TransactionStorageManager(AsyncHttpSynchronizer.this.context);
                                transactionStorageManager.restoreTransactionsFromServer();
                            } catch (Exception e) {
                                Monetization.errorLog(AsyncHttpSynchronizer.this.context, "restorePreviousTransactionsOnFirstStartAsync exception", e);
                            }
                        }
                    }.start();
                } finally {
                    restoreSemaphore.release();
                }
            }

            new Thread() {
                public final void run() {
                    try {
                        //         Требуется для InAppBilling - запрос транзакций
                        try {
                            Log.i("MONETIZATION", "Requesting restore transations");
                            // This PurchaseException catch is local, so a billing failure is
                            // logged and the payment method and tariff updates below still run.
                            InAppBillingManager inAppBillingManager = new InAppBillingManager(AsyncHttpSynchronizer.this.context, null);
                            inAppBillingManager.requestPendingTransactions();
                        } catch (PurchaseException e) {
                            Log.e("MONETIZATION", "requestPendingTransactions error", e);
                        }

                        // Any other exception from here on skips the remaining tariff steps, but
                        // the settings update in the next try still runs.
                        PaymentMethodUpdater paymentMethodUpdater = new PaymentMethodUpdater();
                        paymentMethodUpdater.updatePaymentMethods(AsyncHttpSynchronizer.this.context);

                        UpdateTariffs updateTariffs = new UpdateTariffs(AsyncHttpSynchronizer.this.context);
                        updateTariffs.updateSuperTariffs();
                        updateTariffs.doUpdateTariffs();
                    } catch (Exception e) {
                        Monetization.errorLog(AsyncHttpSynchronizer.this.context, "syncronizeTariffsAndSettings.updateTariffs exception: " + e.toString(), e);
                    }
                    try {
                        // Kept in its own try so a tariff failure above does not prevent
                        // refreshing server settings.
                        ServerSettingsManager manager = new ServerSettingsManager(AsyncHttpSynchronizer.this.context);
                        manager.updateSettingsFromServer();
                    } catch (Exception e) {
                        Monetization.errorLog(AsyncHttpSynchronizer.this.context, "ServerSettingsManager.updateSettingsFromServer exception: " + e.toString(), e);
                    }
                }
            }.start();

            new Thread() {
                public final void run() {
                    try {
                        TransactionLog transactionLog = new TransactionLog(AsyncHttpSynchronizer.this.context);
                        transactionLog.sendLogsToServer();
                    } catch (Exception e) {
                        // Failures here go only to the Android log, not through
                        // Monetization.errorLog like the other threads.
                        Log.e("MONETIZATION", "MonetizationInitializer: transactionLog exception: " + e);
                    }
                }
            }.start();

        }

    }

}
