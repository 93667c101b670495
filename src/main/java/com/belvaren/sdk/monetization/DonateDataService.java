/*
 * Runs SMS payments as an Android service that is driven by started intents, not bound. One action
 * sends a payment SMS, one takes in the reply SMS, and the others pass server confirmations or
 * failures on to the app's PurchaseListener, which is registered under the transaction id. Sending
 * runs on a new thread. That thread records the transaction in storage and in the static
 * smsStatusesDelivery tracker, registers receivers for the platform's sent and delivered
 * broadcasts, and then waits on an HTTP status poll. The listener map, the tracker, the send
 * counter and the fake-result queue are static, so every instance and the inner receiver classes
 * share them. In emulation or unit-test mode no real SMS is sent, and a queued fake result can
 * inject an "ok <uuid>" reply instead.
 */
package com.belvaren.sdk.monetization;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.util.Log;

import com.belvaren.sdk.monetization.db.DonateDatabaseHelper;
import com.belvaren.sdk.monetization.db.TransactionLog;
import com.belvaren.sdk.monetization.sms.SmsReceiveBroadcaster;
import com.belvaren.sdk.monetization.sms.SmsStatusesDelivery;
import com.belvaren.sdk.monetization.sms.TransactionInfoGetterForSms;
import com.belvaren.sdk.monetization.subscriptions.SmsSubscriptionManager;
import com.belvaren.sdk.monetization.transactionstorage.TransactionRecordInfo;
import com.belvaren.sdk.monetization.transactionstorage.TransactionStorageDbAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DonateDataService extends Service implements IDonatePurchasing {

    /**
     * Used as the broadcast actions of the PendingIntents handed to SmsManager; the inner
     * receivers are registered with filters on these same strings.
     */
    public static final String ACTION_SMS_DELIVER = "com.belvaren.sdk.monetization.SMS_DELIVER";
    public static final String ACTION_SMS_SENT = "com.belvaren.sdk.monetization.SMS_SENT_ACTION";

    /**
     * Action used to pass the text of a received reply SMS in the SMS_TEXT_MESSAGE extra.
     */
    public static final String SMS_ANSWER_RECEIVED = "com.belvaren.sdk.monetization.SMS.ANSWER";
    public static final String SMS_SUCCESSFULL_CONFIRMATION = "com.belvaren.sdk.monetization.SMS.SMS_SUCCESSFULL_CONFIRMATION";

    /**
     * Replaced with a fresh instance on every onStart that has a non-null intent.
     */
    private DonateServiceUtils serviceUtils;

    public static final String SMS_TEXT_MESSAGE = "message";

    //--------FIELDS------------------------------------------------------------------------------//

    private TransactionLog transactionLog;

    private static final Object sendLock = new Object();
    private static final Object listenerLock = new Object();

    /**
     * Holds the state of each transaction uuid: meta info, reply and delivery flags, and the
     * storage record id.
     */
    public static SmsStatusesDelivery smsStatusesDelivery = new SmsStatusesDelivery();

    public DonateDataService() {}

    /**
     * Keyed by transaction guid; each guid maps to at most one listener, and a later registration
     * replaces the earlier one.
     */
    public static Map<String, PurchaseListener> purchaseListeners = new HashMap<String, PurchaseListener>();
    /**
     * Counts send attempts for the whole process; nothing in this class ever resets it.
     */
    private static int smsSentCount = 0;

    //--------END OF FIELDS------------------------------------------------------------------------//

    public static List<Boolean> fakeSmsResults = new ArrayList<>();

    /**
     * Builds a new storage adapter on each call; returns null when the text does not parse, before
     * touching storage.
     */
    private static TransactionRecordInfo findTransactionRecord(Context contex, String smsText) {
        String uid = parseTransactionId(smsText);
        if (uid == null) {
            return null;
        }
        TransactionStorageDbAdapter transactionStorageDbAdapter = new TransactionStorageDbAdapter(contex);
        return transactionStorageDbAdapter.findByTransactionId(uid);
    }

    /**
     * Parses transaction id. It expected that transaction id has uuid format(8-4-4-4-12)
     * @param smsText
     * @return null if smsText is not valid.
     */
    private static String parseTransactionId(String smsText) {
        if (smsText == null) {
            return null;
        }
        // Example: "ok " followed by a 36-character id splits into two parts and returns that id,
        // and a third trailing word is also accepted; "OK" fails because the comparison is
        // case-sensitive. Only the length of the id is checked, not its layout.
        String split[] = smsText.split(" ");
        if (split.length >= 2 && split.length <=3 && split[1].length() == 36 && split[0].equals("ok")) {
            return split[1];
        }
        return null;
    }

    public static void addPurchaseListener(String guid, PurchaseListener listener) {
        if (purchaseListeners.containsKey(guid)) {
            purchaseListeners.remove(guid);
        }
        purchaseListeners.put(guid, listener);
    }

    public static PurchaseListener getPurchaseListener(String guid) {
        return purchaseListeners.get(guid);
    }

    /**
     * True only when the text parses and a stored transaction has that id.
     */
    public static boolean isDonateSmsAnswer(Context contex, String smsText) {
        return findTransactionRecord(contex, smsText) != null;
    }

    /**
     * Compares by identity and drops every guid mapped to this instance; the keys are collected
     * first because removing while iterating keySet would throw ConcurrentModificationException.
     */
    public static void removePurchaseListener(PurchaseListener listener) {
        List<String> keysToRemove = new ArrayList<String>();
        for (String key : purchaseListeners.keySet()) {
            PurchaseListener purchaseListener = purchaseListeners.get(key);
            if (purchaseListener == listener) {
                keysToRemove.add(key);
            }
        }
        for (String key : keysToRemove) {
            purchaseListeners.remove(key);
        }
    }

    /**
     * Returning null means clients cannot bind; all work arrives through the intents handled in
     * onStart.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Marks the transaction as charged in billing storage before any notification. The informed
     * flag is set only if the listener returns without throwing; a listener exception is logged as
     * an error, and a missing listener only produces a warning.
     */
    public void onMoneyCharged(String transactionId, String metaInfo) {
        BillingManagerHelper helper = new BillingManagerHelper(getApplicationContext(), PaymentMethod.SMS);
        helper.setMoneyCharged(transactionId);

        PurchaseListener listener = getPurchaseListener(transactionId);
        if (listener != null) {
            try {
                listener.onPurchaseEventReceive(PaymentMethod.SMS, PaymentState.MONEY_CHARGED,  transactionId, metaInfo);
                helper.setApplicationInformed(transactionId, true, false);
            } catch (Exception e) {
                Monetization.errorLog(getApplicationContext(), "onMoneyCharged (sms): "+e.toString());
            }
        } else {
            Monetization.warnLog(getApplicationContext(), "DonateDataService.onMoneyCharged did not found listener. id="+transactionId+", meta="+metaInfo);
        }
    }

    /**
     * Runs on the main thread. touch happens even for a null intent. The actions are tested one
     * after another, and any exception in a branch is logged and swallowed, so a bad intent never
     * stops the service.
     */
    @Override
    public void onStart(Intent intent, int startId) {
            SmsSubscriptionManager.touch(getApplicationContext());
            if (intent == null) {
                Log.w("MONETIZATION", "DonateDataService received null insteand intent. Skipping");
                return;
            }

            serviceUtils = new DonateServiceUtils(getApplicationContext());

            transactionLog = new TransactionLog(getApplicationContext());

            try {
                String action = intent.getAction();
                Log.i("MONETIZATION", "DonateDataService action: " + action);
                if (DonateDataService.SMS_ANSWER_RECEIVED.equals(action)) {
                    Log.d("MONETIZATION", "DonateDataService onStart(): sms received ");

                    final String smsAnswer = intent.getStringExtra(DonateDataService.SMS_TEXT_MESSAGE);
                    // guid is null when the reply does not parse, and it is still passed to the
                    // tracker calls below.
                    String guid = parseTransactionId(smsAnswer);
                    String metaInfo = smsStatusesDelivery.getMetaInfo(guid);

                    Log.d("MONETIZATION", "Statuses:  set answer_sms-yes");
                    smsStatusesDelivery.setSmsReceivedStatus(guid, true);

                    Log.i("MONETIZATION", "MONEY_CHARGED: onReceive sms: "+smsAnswer+", guid="+guid);
                    TransactionRecordInfo record = DonateDataService.findTransactionRecord(getApplicationContext(), smsAnswer);
                    // True only when a stored record exists and its informed flag is still false;
                    // onMoneyCharged runs only in that case.
                    boolean alreadyInformedAboutMoneyCharged = record != null && !record.getTransactionInfo().isAndroidApplicationInformedAboutMoneyCharged();
                    transactionLog.add(PaymentMethod.SMS.toString(), guid, "MONEY_CHARGED: onReceive sms: "+smsAnswer+"; alreadyInformedAboutMoneyCharged="+alreadyInformedAboutMoneyCharged+", has purchaseListener="+(getPurchaseListener(guid) != null ? "yes" : "no"), false);
                    if (alreadyInformedAboutMoneyCharged) {
                        // Whether the balance is replenished
                        Log.d("MONETIZATION", "before onMoneyCharged");
                        onMoneyCharged(guid, metaInfo);
                        Log.d("MONETIZATION", "after onMoneyCharged");
                    } else {
                        Log.d("MONETIZATION", "onMoneyCharged ignored because application already informed");
                    }
                }

                if ("com.belvaren.sdk.monetization.SMS.SEND_MONEY_CHARGED".equals(action)) {
                    // A missing info extra leads to a NullPointerException, which the outer catch
                    // logs.
                    SmsServerResponseInfo info = (SmsServerResponseInfo) intent.getSerializableExtra("info");
                    onMoneyCharged(info.transactionId, info.metaInfo);
                }

                if ("com.belvaren.sdk.monetization.SMS.SEND_COMMAND".equals(action)) {
                    // Copies the extras into ContentValues under the keys the send thread reads
                    // back. The listener is looked up now, so it must be registered under this
                    // uuid before the intent arrives.
                    String smsUuid = intent.getStringExtra("uuid");
                    ContentValues values = new ContentValues();
                    values.put("phone", intent.getStringExtra("phone"));
                    values.put("body", intent.getStringExtra("body"));
                    values.put("uuid", smsUuid);
                    values.put("meta_info", intent.getStringExtra("meta_info"));
                    values.put("product_name", intent.getStringExtra("product_name"));

                    sendAsyncSms(values, getPurchaseListener(smsUuid));
                }

                if (SMS_SUCCESSFULL_CONFIRMATION.equals(action)) {
                    // This transaction successful confirmed
                    SmsServerResponseInfo info = (SmsServerResponseInfo) intent.getSerializableExtra("info");
                    // Without a listener, nothing in this branch happens. With one, the listener
                    // first gets the server's state, and onMoneyCharged follows only when
                    // setMoneyCharged returns false.
                    PurchaseListener listener = getPurchaseListener(info.transactionId);
                    if (listener != null) {
                        listener.onPurchaseEventReceive(info.paymentMethod, info.paymentState, info.transactionId, info.metaInfo);
                        BillingManagerHelper helper = new BillingManagerHelper(getApplicationContext(), PaymentMethod.SMS);
                        helper.setApplicationInformed(info.transactionId, false, true);

                        if (!helper.setMoneyCharged(info.transactionId)) {
                            onMoneyCharged(info.transactionId, info.metaInfo);
                        }
                    }
                } else if ("com.belvaren.sdk.monetization.SMS.CONFIRM_EVENT".equals(action)) {
                    // Application received a report on the failure of sending sms.
                    // Should call application listener.
                    SmsServerResponseInfo info = (SmsServerResponseInfo) intent.getSerializableExtra("info");
                    // Also receives the FAILED events that sendAsyncSms posts from its exception
                    // handler, so those listener calls happen on the main thread.
                    PurchaseListener listener = getPurchaseListener(info.transactionId);
                    if (listener != null) {
                        listener.onPurchaseEventReceive(info.paymentMethod, info.paymentState, info.transactionId, info.metaInfo);
                    }
                }

            } catch (Exception e) {
                Log.e("MONETIZATION", " DonateDataService exception: ", e);
            }
    }

    /**
     * Executes sending sms in separated thread
     * @param obj
     * @param listener
     */
    public void sendAsyncSms(final Object obj, final PurchaseListener listener) {
        // A new thread per call; nothing waits for it, and the caller returns immediately.
        Thread task = new Thread() {
            @Override
            public final void run() {
                try {
                    DonateDataService obj2 = DonateDataService.this;

                    // Protection against sending too many sms
                    if (!MonetizationConfiguration.unitTestMode) {
                        // The check comes before the increment. Calls one to eleven see values 0
                        // to 10 and pass; the twelfth sees 11 and throws, which leads to the
                        // failure path below.
                        if (smsSentCount > 10) {
                            throw new RuntimeException("Too many sms sent!!! More than 10. Stopped fraud");
                        }
                        smsSentCount++;
                    }

                    ContentValues v = (ContentValues) obj;
                    String phone = v.getAsString("phone");

                    String bodyWithoutPhone = v.getAsString("body");

                    Log.i("MONETIZATION", "sending sms: " + bodyWithoutPhone);
                    TransactionLog.add(getApplicationContext(), "sending sms: " + bodyWithoutPhone, false);

                    String uuid = v.getAsString("uuid");
                    String metaInfo = v.getAsString("meta_info");

                    String productName = v.getAsString("product_name");

                    String SENT = DonateDataService.ACTION_SMS_SENT;
                    // The uuid travels in the sms_uuid extra so that the receivers can tell which
                    // transaction a broadcast belongs to.
                    PendingIntent sentPI = PendingIntent.getBroadcast(obj2, 0, new Intent(SENT).putExtra("sms_uuid", uuid), 0);

                    String DELIVERED = DonateDataService.ACTION_SMS_DELIVER;
                    PendingIntent deliveredPI = PendingIntent.getBroadcast(obj2, 0, new Intent(DELIVERED).putExtra("sms_uuid", uuid), 0);

                    Log.d("MONETIZATION","Statuses:  add new "+uuid);
                    // The tracker entry is added before the SMS goes out, so that a reply or
                    // status broadcast arriving early can still find the transaction and its meta
                    // info.
                    smsStatusesDelivery.add(uuid, metaInfo);

                    boolean testMode = MonetizationConfiguration.isEmulationModeEnabled() || MonetizationConfiguration.unitTestMode;
                    if (!testMode) {
                        SmsManager.getDefault().sendTextMessage(phone, null, bodyWithoutPhone, sentPI, deliveredPI);
                    }

                    transactionLog.add(PaymentMethod.SMS.toString(), uuid, " send sms ", false);

                    // Each send registers a fresh pair of receivers. The filters carry no uuid, so
                    // every registered receiver also gets later broadcasts with that action and
                    // reads the uuid from the extra.
                    registerReceiver(new SmsSendReceiver(listener), new IntentFilter(DonateDataService.ACTION_SMS_SENT));
                    registerReceiver(new SmsDeliverReceiver(uuid, listener), new IntentFilter(DonateDataService.ACTION_SMS_DELIVER));
                    DonateDatabaseHelper dbHelper = new DonateDatabaseHelper(getApplicationContext());
                    try {
                        // The helper is closed in finally even if the insert throws.
                        dbHelper.insertSmsLog(uuid, metaInfo, (String) null);
                    } finally {
                        dbHelper.close();
                    }
                    BillingManagerHelper helper = new BillingManagerHelper(getApplicationContext(), PaymentMethod.SMS);
                    // The returned row id goes into the tracker so that later steps can reach the
                    // stored transaction.
                    long dbId = helper.saveTransactionToDatabase(uuid, metaInfo, productName, phone);
                    smsStatusesDelivery.setTransactionStorageRecordId(uuid, dbId);

                    if (testMode) {
                        Log.w("MONETIZATION", "sms pay do not send sms because work in test mode");
                    }
                    if (testMode) {
                        // Takes and removes the head of the queue. On true, it calls
                        // SmsReceiveBroadcaster.onReceive directly with a forced "ok <uuid>" text,
                        // which parseTransactionId accepts when the uuid has 36 characters.
                        if (fakeSmsResults.size() > 0) {
                            boolean result = fakeSmsResults.get(0);
                            fakeSmsResults.remove(0);
                            if (result) {
                                Log.w("MONETIZATION", "sendFakeDeliveredAndReceivedIntents");

                                SmsReceiveBroadcaster receiveBroadcaster = new SmsReceiveBroadcaster();
                                Intent intent = new Intent("android.intent.action.DATA_SMS_RECEIVED");
                                intent.setClass(getApplicationContext(), SmsReceiveBroadcaster.class);

                                // Forced result for test
                                SmsReceiveBroadcaster.forcedReceivedSms = "ok "+uuid;

                                intent.putExtra("pdus", new String());
                                receiveBroadcaster.onReceive(DonateDataService.this.getApplicationContext(), intent);
                            }
                        } else {
                            throw new RuntimeException("testMode: fakeSmsResults does not have records: unable to send sms");
                        }
                    }

                    // Unit tests can delay the poll by three seconds through this meta_info value,
                    // to exercise a late HTTP answer.
                    if (MonetizationConfiguration.unitTestMode) {
                        ContentValues vals = (ContentValues) obj;
                        if ("http-answer-after3sec".equals(vals.getAsString("meta_info"))) {
                            Thread.sleep(3000);
                        }
                    }

                    // Sent sms success. Download result of sms transaction
                    ContentValues v2 = (ContentValues) obj;
                    String uuid2 = v2.getAsString("uuid");
                    String productName2 = v2.getAsString("product_name");
                    // The poll runs on this worker thread and blocks it until the call returns.
                    TransactionInfoGetterForSms getter = new TransactionInfoGetterForSms(getApplicationContext(), uuid2, productName2, smsStatusesDelivery);
                    getter.callHttpUntilTimeoutOrSuccess();
                } catch (Exception e) {
                    Log.e("MONETIZATION", "sendAsyncSms exception: " + e.toString(), e);
                    TransactionLog.add(getApplicationContext(), "sendAsyncSms exception: " + e.toString(), true);
                    // The exception handler re-reads the values from the argument, because the
                    // locals of the try block are out of scope here.
                    ContentValues values = (ContentValues) obj;
                    String uuid = values.getAsString("uuid");
                    String metaInfo = values.getAsString("meta_info");
                    String productName =values.getAsString("product_name");

                    // Force remove from status delivery table (so as not to expect receiving an SMS if the status has already been given out and there was an exception in the logic)
                    smsStatusesDelivery.remove(uuid);

                    // Builds a FAILED event and restarts this service with CONFIRM_EVENT, so that
                    // the listener is told in onStart rather than on this thread.
                    SmsServerResponseInfo info = new SmsServerResponseInfo();
                    info.paymentMethod = PaymentMethod.SMS;
                    info.paymentState = PaymentState.FAILED;
                    info.transactionId = uuid;
                    info.metaInfo = metaInfo;
                    info.productName = productName;

                    Intent intent = new Intent("com.belvaren.sdk.monetization.SMS.CONFIRM_EVENT");
                    intent.setClass(getApplicationContext(), DonateDataService.class);
                    intent.putExtra("info", info);
                    startService(intent);


                } catch (Throwable e) {
                    // Catches Errors and anything thrown inside the exception handler above; these
                    // are only logged, and no failure event is sent.
                    Log.e("MONETIZATION", "sendAsyncSms throwable: " + e.toString(), e);
                }
            }
        };
        task.start();
    }

    // Receives the sms sending result
    public class SmsSendReceiver extends BroadcastReceiver {

        /**
         * The listener looked up when the send started; it can be null if none was registered
         * under the uuid by then.
         */
        PurchaseListener listener;

        public SmsSendReceiver(PurchaseListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("MONETIZATION", "SMS onReceive: " + getResultCode());
            String smsUuid = (String) intent.getSerializableExtra("sms_uuid");

            // onReceive signals about the sms sending status
            boolean isSent = true;
            // Only these four error codes count as failures; any other result code, including
            // unlisted errors, leaves isSent true.
            switch (getResultCode()) {
                case Activity.RESULT_OK: isSent = true; break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE: isSent = false; break;
                case SmsManager.RESULT_ERROR_NO_SERVICE: isSent = false; break;
                case SmsManager.RESULT_ERROR_NULL_PDU: isSent = false; break;
                case SmsManager.RESULT_ERROR_RADIO_OFF: isSent = false; break;
            }
            if (!isSent) {
                // Acts only while the tracker still holds the uuid, so a repeated broadcast after
                // the removal is ignored; the listener then receives CANCELLED.
                if (smsStatusesDelivery.isGuidExist(smsUuid)) {
                    Log.d("MONETIZATION","Statuses:  remove status from hash, sms isn't sent");
                    transactionLog.add(PaymentMethod.SMS.toString(), smsUuid, "Statuses:  sms isn't sent", false);
                    smsStatusesDelivery.remove(smsUuid);
                    listener.onPurchaseEventReceive(PaymentMethod.SMS, PaymentState.CANCELLED, smsUuid, null);
                }
            }
        }
    }

    // Receives the sms delivery result
    public class SmsDeliverReceiver extends BroadcastReceiver {

        PurchaseListener listener;
        /**
         * Used only for logging; the status updates go by the uuid taken from the broadcast extra.
         */
        String transactionId;

        public SmsDeliverReceiver(String transactionId, PurchaseListener listener) {
            this.listener = listener;
            this.transactionId = transactionId;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("MONETIZATION", "SMS Deliver onReceive: " + getResultCode());

            String smsUuid = (String) intent.getSerializableExtra("sms_uuid");
            transactionLog.add(PaymentMethod.SMS.toString(), smsUuid, " deliver receiver: sms delivered ", false);
            // On RESULT_OK, the delivery is marked and the receiver unregisters itself. On
            // RESULT_CANCELED, the tracker entry is dropped and CANCELLED is reported while the
            // receiver stays registered. Other codes change nothing beyond the log entry.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Log.i("MONETIZATION", "Delivered sms: " + transactionId);

                    Log.d("MONETIZATION","Statuses:  set delivery-yes");
                    smsStatusesDelivery.setDeliveryStatus(smsUuid,true);

                    unregisterReceiver(this);
                    break;

                case Activity.RESULT_CANCELED:
                    // Not delivered
                    Log.d("MONETIZATION","Statuses:  remove status from hash, delivery-no");
                    smsStatusesDelivery.remove(smsUuid);
                    listener.onPurchaseEventReceive(PaymentMethod.SMS, PaymentState.CANCELLED, smsUuid, null);
                    break;
            }
        }
    }

    // Stub
    public class SmsReceiveSendBroadcaster extends BroadcastReceiver {
        PurchaseListener listener;

        public SmsReceiveSendBroadcaster(PurchaseListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
