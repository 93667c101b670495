/*
 * Notifies the SDK server of a Google in-app purchase and passes the answer on to BillingService.
 * prepare builds the notification URL once from serverInfo, the device identifiers and the
 * Base64-encoded signed data, signature, test meta info and product name. doOneStep then sends
 * that URL through tryToInformServer. A confirmed answer marks the order as server-informed and
 * starts BillingService with the payment info. Failed or unrecognized answers queue the same URL
 * as a delayed asynchronous HTTP task, and onTimeout reports UNABLE_TO_RECEIVE_CONFIRM instead.
 */
package com.belvaren.sdk.monetization.googleinapp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvaren.sdk.monetization.BillingManagerHelper;
import com.belvaren.sdk.monetization.BillingService;
import com.belvaren.sdk.monetization.DonateServiceUtils;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;
import com.belvaren.sdk.monetization.SDKServerResponseInfo;
import com.belvaren.sdk.monetization.asynchttptask.AsyncHttpTaskManager;
import com.belvaren.sdk.monetization.base64.Base64;
import com.belvaren.sdk.monetization.db.TransactionLog;
import com.belvaren.sdk.monetization.utils.TransactionInfoGetter;

public class TransactionInfoGetterForGoogle extends TransactionInfoGetter {
    /**
     * Purchase data shared by all steps; its orderId is also the key given to the base class, and
     * onTimeout changes its paymentState in place before sending it.
     */
    SDKServerResponseInfo serverInfo;
    /**
     * Built by prepare and read by doOneStep; it stays null until prepare has run.
     */
    String notificationUrl;
    String testMetaInfo;
    String promotionId;

    /**
     * Уведомление сервера о платеже, полученном через Google In-App
     * @param context
     * @param serverInfo данные о платеже
     * @param testMetaInfo служебная информация для отладки процесса платежа
     * @param promotionId идентификатор промоакции
     */
    public TransactionInfoGetterForGoogle(Context context, SDKServerResponseInfo serverInfo,
                                          String testMetaInfo, String promotionId){
        // serverInfo must be non-null, since its orderId is read here before any field is set.
        super(context, serverInfo.orderId);
        this.serverInfo = serverInfo;
        this.testMetaInfo = testMetaInfo;
        this.promotionId = promotionId;
    }

    /**
     * Сообщает серверу о платеже; true, если сервер подтвердил платеж
     * @param url адрес уведомления
     */
    private boolean tryToInformServer(String url){
        // Never reassigned: the only success path returns true directly, so every other answer
        // yields false.
        boolean confirmationReceived = false;
        Intent internalIntent = new Intent("com.belvaren.sdk.monetization.NOTIFIED_SDK_SERVER");
        internalIntent.setClass(getContext(), BillingService.class);
        try{
            {
                // -1 is passed on when the response info carries no storage record id.
                int transactionStorageRecordId = -1;
                if(serverInfo.transactionStorageRecordId!=null){
                    transactionStorageRecordId = serverInfo.transactionStorageRecordId.intValue();
                }
                String serverResponse = null;
                // A failed direct request leaves serverResponse null, which matches none of the
                // quoted answers below and falls through to the final retry branch.
                try{
                    serverResponse = AsyncHttpTaskManager
                        .getInstance(getContext()).getUrlDirectrly(getContext(), url, getClassToNotify(), transactionStorageRecordId, startDelayForHttpTasks);
                }catch(Exception e){
                    Log.w("MONETIZATION", "tryToInformServer (google) error: "+e.toString());
                }

                // установка флага о том, что сервер извещен
                BillingManagerHelper helper = new BillingManagerHelper(getContext(), getPaymentMethod());

                // Answers are compared with their JSON quotes included, so the body must be
                // exactly "confirmed" in quotes; putting the literal first also makes a null
                // response compare as false.
                if("\"confirmed\"".equals(serverResponse)){
                    // информировать приложение о том, что покупка завершена
                    TransactionLog.add(getContext(), getPaymentMethod(), serverInfo.orderId, "ServerConfirmationThread received answer: "+serverResponse, false);
                    internalIntent.putExtra("successful", true);

                    // The flag is recorded before BillingService is started, so the order is
                    // already marked as informed when the service handles the intent.
                    helper.setServerInformed(serverInfo.orderId, true, true);

                    internalIntent.putExtra("info", serverInfo);
                    getContext().startService(internalIntent);
                    return true;
                }else if("\"fraud\"".equals(serverResponse)){
                    internalIntent.putExtra("false", true);
                    internalIntent.putExtra("description", "FRAUD");
                }else if("\"unavailable_app_server\"".equals(serverResponse)){
                    TransactionLog.add(getContext(), getPaymentMethod(), serverInfo.orderId, "ServerConfirmationThread received answer: "+serverResponse, false);
                    internalIntent.putExtra("false", true);

                    internalIntent.putExtra("description", "Invalid server answer: "+serverResponse);
                    // The same URL is handed to AsyncHttpTaskManager for a delayed retry, tied to
                    // the storage record id, with getClassToNotify as the class to notify.
                    AsyncHttpTaskManager.getInstance(getContext()).addAsyncTask(getContext(), url, transactionStorageRecordId, getClassToNotify(), startDelayForHttpTasks);

                    helper.setServerInformed(serverInfo.orderId, true, false);
                }else{
                    // Any other answer, including null, queues the same delayed retry but leaves
                    // the informed flags unchanged.
                    AsyncHttpTaskManager.getInstance(getContext()).addAsyncTask(getContext(), url, transactionStorageRecordId, getClassToNotify(), startDelayForHttpTasks);
                }
            }
        }catch(Exception e){
            // Errors outside the request itself, such as failures in the helper or in starting the
            // service, are logged, and the step reports false.
            Monetization.errorLog(getContext(), "ServerConfirmationThread error: "+e, e);
        }
        return confirmationReceived;
    }

    @Override
    protected boolean doOneStep() {
        return tryToInformServer(notificationUrl);
    }

    @Override
    public Class getClassToNotify() {
        return InAppBillingManager.class;
    }

    @Override
    public PaymentMethod getPaymentMethod() {
        return PaymentMethod.GOOGLE_APP_IN;
    }

    @Override
    protected void onTimeout() {
        Intent internalIntent = new Intent("com.belvaren.sdk.monetization.NOTIFIED_SDK_SERVER");
        internalIntent.setClass(getContext(), BillingService.class);
        // Because the shared serverInfo is changed in place, anything that later reads this
        // getter's serverInfo also sees UNABLE_TO_RECEIVE_CONFIRM.
        serverInfo.paymentState = PaymentState.UNABLE_TO_RECEIVE_CONFIRM;
        internalIntent.putExtra("info", serverInfo);

        getContext().startService(internalIntent);
    }

    @Override
    protected void prepare() {
        DonateServiceUtils donateUtils = new DonateServiceUtils(getContext());
        // getBytes uses the platform default charset before Base64 encoding; a null signedData or
        // signature throws here.
        String encodedSignedData = Base64.encode(serverInfo.signedData.getBytes());
        String encodedSign = Base64.encode(serverInfo.signature.getBytes());
        String primaryAccountName = donateUtils.getPrimaryAccountName("");
        // Missing test meta info is encoded from an empty byte array rather than left out, so the
        // encoded_test_meta_info parameter is always present.
        String encodedTestMetaInfo = Base64.encode(testMetaInfo!=null ? testMetaInfo.getBytes() : "".getBytes());


        // Only the signature, signed data and test meta info are Base64-encoded; order id,
        // promotion id, device values and account name are concatenated as they are, so a null
        // promotionId appears as the text null.
        notificationUrl = Monetization.getServerHost()
                        +"/api1/notifier/in_app_notification?transaction_id="+serverInfo.orderId
                        +"&signature="+encodedSign
                        +"&signed_data="+encodedSignedData
                        +"&promotion_id="+promotionId
                        +"&imei="+donateUtils.getIMEI()
                        +"&mcc="+donateUtils.getMCC()
                        +"&android_account="+primaryAccountName
                        +"&mnc="+donateUtils.getMNC()
                        +"&encoded_test_meta_info="+encodedTestMetaInfo
                ;
        // product_name is appended only for a non-blank name: "Gold pack" is sent Base64-encoded,
        // while "  " or null adds nothing.
        if(serverInfo.productName!=null && serverInfo.productName.trim().length()>0){
            String productName = Base64.encode(serverInfo.productName.getBytes());
            notificationUrl += "&product_name="+productName;
        }
    }

}
