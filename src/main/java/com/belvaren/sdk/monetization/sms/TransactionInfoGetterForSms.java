/*
 * Runs one polling step for an SMS payment by combining the flags kept in a shared
 * SmsStatusesDelivery with an HTTP check of the transaction. prepare builds transactionCheckUrl
 * from the transaction id and the checking parameter, and doOneStep uses it both for the HTTP
 * query and for the retry task. Each step either drops a settled entry, or turns an entry past its
 * deadline into a final PaymentState sent to DonateDataService, or, while the server has not
 * confirmed, queries the URL and schedules another check. doOneStep returns false when it leaves
 * the entry unresolved, except after an HTTP confirmation, which returns true at once.
 */
package com.belvaren.sdk.monetization.sms;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvaren.sdk.monetization.BillingManagerHelper;
import com.belvaren.sdk.monetization.DonateDataService;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;
import com.belvaren.sdk.monetization.SmsServerResponseInfo;
import com.belvaren.sdk.monetization.asynchttptask.AsyncHttpTaskManager;
import com.belvaren.sdk.monetization.db.DonateDatabaseHelper;
import com.belvaren.sdk.monetization.db.TransactionLog;
import com.belvaren.sdk.monetization.utils.TransactionInfoGetter;

import java.util.Date;

public class TransactionInfoGetterForSms extends TransactionInfoGetter {

    SmsStatusesDelivery smsStatuses;
    String checkingParameter;
    /**
     * Null until prepare runs; doOneStep passes it to the HTTP check and to the retry task.
     */
    String transactionCheckUrl;

    public TransactionInfoGetterForSms(Context context, String transaction, String checkingParameter, SmsStatusesDelivery smsStatuses) {
        super(context, transaction);
        this.smsStatuses = smsStatuses;
        this.checkingParameter = checkingParameter;
    }

    /**
     * A guid missing from the shared statuses counts as success, since nothing is left to wait
     * for. An entry that is resolved and removed in this step also returns true.
     */
    @Override
    protected boolean doOneStep() {
        boolean success = true;
        final String guid = getTransactionId();
        if (smsStatuses.isGuidExist(guid)) {
            boolean answerIsReady = false;
            // Both the SMS reply and the server confirmation have arrived, so the entry is dropped
            // without starting the data service.
            if (smsStatuses.getSmsReceivedStatus(guid) && smsStatuses.getServerConfirmStatus(guid)) {
                answerIsReady = true;
                Log.d("MONETIZATION", "Statuses:  http-yes,answer_sms-yes  delete from tray");
                TransactionLog.add(getContext(), getPaymentMethod(), guid, "Statuses:  http-yes,answer_sms-yes  delete from tray. Success",false);
                smsStatuses.remove(guid);
            } else {
                Date timeWaitDelivery = smsStatuses.getTimeWaitDelivery(guid);
                // The deadline is non-null for entries created through add, which stamps the
                // creation time. Once the current time passes it, the flags are turned into a
                // final state.
                if ((new Date()).getTime() > timeWaitDelivery.getTime()) {

                    Log.d("MONETIZATION", "Statuses:  waited time is over");
                    TransactionLog.add(getContext(), getPaymentMethod(), guid, "Statuses:  waited time is over",false);

                    // The info and Intent are built once and sent only by whichever branch below
                    // matches.
                    SmsServerResponseInfo info = new SmsServerResponseInfo();
                    info.paymentMethod = getPaymentMethod();
                    info.transactionId = guid;
                    info.metaInfo = smsStatuses.getMetaInfo(guid);
                    Intent i = new Intent("com.belvaren.sdk.monetization.SMS.CONFIRM_EVENT");

                    i.setClass(getContext(), DonateDataService.class);


                    // Outcome table after the deadline. No server confirm but an SMS reply gives
                    // UNABLE_TO_RECEIVE_CONFIRM. A server confirm without an SMS reply gives
                    // MONEY_CHARGED. Neither, but delivered, sends MONEY_CHARGED and then
                    // UNABLE_TO_RECEIVE_CONFIRM. Neither and not delivered gives CANCELLED. The
                    // case where both arrived was handled above.
                    if (!smsStatuses.getServerConfirmStatus(guid)
                            && smsStatuses.getSmsReceivedStatus(guid)) {
                        answerIsReady = true;
                        Log.d("MONETIZATION", "Statuses:  http-no, answer_sms-yes");
                        TransactionLog.add(getContext(), getPaymentMethod(), guid, "Statuses:  http-no, answer_sms-yes",false);
                        info.paymentState = PaymentState.UNABLE_TO_RECEIVE_CONFIRM;
                        info.metaInfo = smsStatuses.getMetaInfo(guid);
                        i.putExtra("info", info);
                        getContext().startService(i);
                        smsStatuses.remove(guid);
                    } else if (smsStatuses.getServerConfirmStatus(guid)
                            && !smsStatuses.getSmsReceivedStatus(guid)) {
                        answerIsReady = true;
                        Log.d("MONETIZATION", "Statuses:  http-yes, answer_sms-no");
                        TransactionLog.add(getContext(), getPaymentMethod(), guid, "Statuses:  http-yes, answer_sms-no",false);
                        info.paymentState = PaymentState.MONEY_CHARGED;
                        i.putExtra("info", info);
                        getContext().startService(i);
                        smsStatuses.remove(guid);

                    } else if (!smsStatuses.getServerConfirmStatus(guid)
                            && !smsStatuses.getSmsReceivedStatus(guid)
                            && smsStatuses.getDeliveryStatus(guid)) {
                        answerIsReady = true;
                        Log.d("MONETIZATION", "Statuses:  http-no, answer_sms-no, deliver-yes");
                        TransactionLog.add(getContext(), getPaymentMethod(), guid, "Statuses:  http-no, answer_sms-no, deliver-yes",false);
                        info.paymentState = PaymentState.MONEY_CHARGED;
                        i.putExtra("info", info);
                        getContext().startService(i);

                        // A second service start follows the MONEY_CHARGED one through the same
                        // Intent and info object. This putExtra replaces the extra, now carrying
                        // the UNABLE_TO_RECEIVE_CONFIRM state.
                        info.paymentState = PaymentState.UNABLE_TO_RECEIVE_CONFIRM;
                        i.putExtra("info", info);
                        getContext().startService(i);
                        smsStatuses.remove(guid);
                    } else if (!smsStatuses.getServerConfirmStatus(guid)
                            && !smsStatuses.getSmsReceivedStatus(guid)
                            && !smsStatuses.getDeliveryStatus(guid)) {
                        answerIsReady = true;
                        Log.d("MONETIZATION", "Statuses:  http-no, answer_sms-no, deliver-no");
                        TransactionLog.add(getContext(), getPaymentMethod(), guid, "Statuses:  http-no, answer_sms-no, deliver-no",false);
                        info.paymentState = PaymentState.CANCELLED;
                        i.putExtra("info", info);
                        getContext().startService(i);
                        smsStatuses.remove(guid);
                    }
                }
            }

            // Reached before the deadline, or when no branch above matched. The entry stays in the
            // map for a later step.
            if (!answerIsReady) {
                // Once the server has confirmed, no further HTTP query is made, and the step just
                // waits for the SMS reply or the deadline.
                if (!smsStatuses.getServerConfirmStatus(guid)) {

                    // hadn't got yet the notification from server that money was charged
                    String response = getTransactionInfoResult(
                            getTransactionId(), transactionCheckUrl,
                            getNotificationId(), getClassToNotify());
                    // Any non-null response other than "confirmed", including "waiting" and
                    // unrecognised text, schedules a retry. A null response schedules nothing
                    // here.
                    boolean checkAgainLater = false;
                    if (response != null) {
                        Log.d("MONETIZATION", "checkTransactionByHttp: received something for http (sms): " + response);
                        String metaInfo = smsStatuses.getMetaInfo(guid);

                        BillingManagerHelper helper = new BillingManagerHelper(getContext(), PaymentMethod.SMS);
                        // Confirmation sets the server flag but leaves the entry in the map, so a
                        // later step can still settle it by the SMS reply or the deadline. This
                        // step returns true at once and skips the success = false below.
                        if ("confirmed".equals(response)) {
                            TransactionLog.add(getContext(),
                                    getPaymentMethod(), guid, " sms received confirmed by http: " + response,false);
                            Log.d("MONETIZATION", "Statuses:  set http-yes");
                            smsStatuses.setServerConfirmStatus(guid, true);
                            helper.setServerInformed(guid, true, true);

                            // notify the data service about the confirmed purchase
                            SmsServerResponseInfo info = new SmsServerResponseInfo();
                            info.paymentMethod = getPaymentMethod();
                            info.paymentState = PaymentState.PURCHASE_CONFIRMED;
                            info.transactionId = guid;
                            info.metaInfo = metaInfo;
                            Intent i = new Intent("com.belvaren.sdk.monetization.SMS.SMS_SUCCESSFULL_CONFIRMATION");

                            i.setClass(getContext(), DonateDataService.class);
                            i.putExtra("info", info);
                            getContext().startService(i);

                            // The database helper is closed in finally even when the update
                            // throws; the null check covers a failing constructor.
                            DonateDatabaseHelper dbHelper = null;
                            try {
                                dbHelper = new DonateDatabaseHelper(getContext());
                                dbHelper.smsLogUpdateConfirmed(guid, true);
                            } finally {
                                if (dbHelper != null)
                                    dbHelper.close();
                            }

                            return true;
                        } else if ("waiting".equals(response)) {
                        	helper.setServerInformed(guid, true, false);
                        }
                        checkAgainLater = true;
                    }
                    // The retry reuses the same URL, notification id and notify class, delayed by
                    // the inherited startDelayForHttpTasks.
                    if (checkAgainLater) {
                        // let's check the transaction again later
                        AsyncHttpTaskManager.getInstance(getContext()).addAsyncTask(getContext(), transactionCheckUrl, getNotificationId(), getClassToNotify(), startDelayForHttpTasks);
                    }
                }
                // False tells the caller the transaction is still unresolved after this step.
                success = false;
            }
        }
        return success;
    }

    @Override
    public Class getClassToNotify() {
        return SmsPurchaseManager.class;
    }

	@Override
	public PaymentMethod getPaymentMethod() {
		return PaymentMethod.SMS;
	}

	/**
	 * Must run before doOneStep, since until then transactionCheckUrl is null.
	 */
	@Override
	protected void prepare() {
		transactionCheckUrl = getUrlForHttpTransactionResultChecking(getTransactionId(), checkingParameter);
	}
	

}
