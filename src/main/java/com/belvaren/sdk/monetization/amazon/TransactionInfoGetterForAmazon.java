/*
 * Reports one Amazon purchase to the SDK server and passes the outcome to BillingService as an
 * intent. prepare builds the notification URL from the purchase info and device data and stores it
 * in serverUrl. doOneStep sends that URL through notifyServer and returns true only on a confirmed
 * answer, so prepare must run before doOneStep. Other answers queue the URL with
 * AsyncHttpTaskManager for a later retry, and onTimeout reports UNABLE_TO_RECEIVE_CONFIRM.
 */
package com.belvaren.sdk.monetization.amazon;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvaren.sdk.monetization.BillingManagerHelper;
import com.belvaren.sdk.monetization.BillingService;
import com.belvaren.sdk.monetization.DonateServiceUtils;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;
import com.belvaren.sdk.monetization.asynchttptask.AsyncHttpTaskManager;
import com.belvaren.sdk.monetization.base64.Base64;
import com.belvaren.sdk.monetization.db.TransactionLog;
import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;
import com.belvaren.sdk.monetization.utils.TransactionInfoGetter;

/**
 * Notifies the SDK server about an Amazon purchase and reports its confirmation
 */
public class TransactionInfoGetterForAmazon extends TransactionInfoGetter {

	public TransactionInfoGetterForAmazon(final Context context, final SDKServerAmazonResponseInfo info) {
		super(context, info.requestId);
		this.info = info;
        this.context = context;
	}

	SDKServerAmazonResponseInfo info;
    Context context;
	
	/**
	 * AmazonManager is passed to AsyncHttpTaskManager both for the direct call and for queued
	 * retries.
	 */
	public Class getClassToNotify() {
		return AmazonManager.class;
	}
	
	@Override
	public PaymentMethod getPaymentMethod() {
		return PaymentMethod.AMAZON;
	}
	
	/**
	 * When the promotion id lookup throws, prepare returns early. The URL is then kept without
	 * promotion_id and product_name, and it still carries debug=true when debug is set.
	 */
	String serverUrl;
	
	@Override
	protected void prepare() {
		final DonateServiceUtils mUtils = new DonateServiceUtils(this.getContext());
		String primaryAccount = mUtils.getPrimaryAccountName("");

	    // A null meta string is sent as the encoding of zero bytes.
	    String metaInfoEncoded = Base64.encode((info.metaInfo != null) ? info.metaInfo.getBytes() : "".getBytes());
		// Parameter values are concatenated as they are, without URL encoding.
		serverUrl = Monetization.getServerHost() + "/api1/amazon_notifier/in_app_notification"+
				"?transaction_id=" + info.requestId + 
				"&amazonuserid="+ info.amazonUserId +
				"&imei=" + mUtils.getIMEI() +
				"&mcc=" + mUtils.getMCC() +
				"&android_account=" + primaryAccount +
				"&mnc=" + mUtils.getMNC() +
				"&product_id=" + info.productId +
				"&meta="+metaInfoEncoded+
				"";

		if (AmazonObserver.debug) {
			serverUrl += "&debug=true";
		}
		try {
			serverUrl += "&promotion_id="+mUtils.getPromotionId();
		} catch (PurchaseConfigurationException e) {
			TransactionLog.add(context, getPaymentMethod(), null, "transaction getter for amazon, unable to get promotion id: "+e.toString(), true);
			return;
		}

		// The product name is appended only when it is non-blank, and it is Base64-encoded like
		// the meta string.
		if(!(info.productName == null || info.productName.trim().length() == 0)) {
			String productNameEncoded = Base64.encode(info.productName.getBytes());
			serverUrl += "&product_name="+productNameEncoded;
		}
	}

	protected boolean doOneStep() {
		return notifyServer(serverUrl);
	}	
    
    private boolean notifyServer(String givenUrl) {
        final Intent intent = new Intent(AMAZON_ACTION_SDK_SERVER_NOTIFICATION_INFO);
		intent.setClass(getContext(), BillingService.class);
        try {
        	boolean result = false;
            // The task id stays -1 when no storage record id is set; otherwise it is the record id
            // narrowed to int.
            int taskId = -1;
			if (info.transactionStorageRecordId != null) {
				taskId = (int) (long) info.transactionStorageRecordId;
			}
           
            
            String responseFromHttp = null;
            // A failed call is only logged and leaves the response null. A null response falls to
            // the last branch, so the URL is queued for a retry.
            try {
                responseFromHttp = AsyncHttpTaskManager.getInstance(getContext()).getUrlDirectrly(getContext(), givenUrl, getClassToNotify(), taskId, startDelayForHttpTasks);
            } catch(Exception ex) {
                Log.w("MONETIZATION", "tryToInformServer (amazon) error: " + ex.toString());
            }


			PaymentMethod pm = getPaymentMethod();
			BillingManagerHelper bm = new BillingManagerHelper(getContext(), pm);
            // Answers are compared including their surrounding double quotes. Only "confirmed"
            // sets the confirmed state, marks the server as informed and starts BillingService
            // with the info.
            if ("\"confirmed\"".equals(responseFromHttp)) {
            	TransactionLog.add(getContext(), pm, info.requestId, "ServerConfirmationThread received answer: " + responseFromHttp, false);
        		result = true;
            	info.paymentState = PaymentState.PURCHASE_CONFIRMED;
            	intent.putExtra("successful", true);
    			bm.setServerInformed(info.requestId, true, true);
                intent.putExtra("info", info);
                getContext().startService(intent);
            } else if ("\"fraud\"".equals(responseFromHttp)) {
    			intent.putExtra("false", true);
    			intent.putExtra("description", "FRAUD");
            } else if ("\"unavailable_app_server\"".equals(responseFromHttp)) {
            	TransactionLog.add(getContext(), pm, info.requestId, "ServerConfirmationThread received answer: " + responseFromHttp, false);
            	intent.putExtra("false", true);
    			intent.putExtra("description", "Invalid server answer: " + responseFromHttp);
            	AsyncHttpTaskManager.getInstance(getContext()).addAsyncTask(getContext(), givenUrl, taskId, getClassToNotify(), startDelayForHttpTasks);
    			bm.setServerInformed(info.requestId, true, false);
            } else {
            	AsyncHttpTaskManager.getInstance(getContext()).addAsyncTask(getContext(), givenUrl, taskId, getClassToNotify(), startDelayForHttpTasks);
    		}
            
            return result;
        } catch (Exception e) {
            // Errors from the database, log or service calls are logged here, and the step returns
            // false.
            Monetization.errorLog(getContext(), "ServerConfirmationThread error: " + e, e);
        }
        return false;
    }
    
    public static final String AMAZON_ACTION_SDK_SERVER_NOTIFICATION_INFO = "com.belvaren.sdk.monetization.amazon.SDK_SERVER_NOTIFICATION_INFO";

	@Override
	protected void onTimeout() {
        final Intent intent = new Intent(AMAZON_ACTION_SDK_SERVER_NOTIFICATION_INFO);
		intent.setClass(getContext(), BillingService.class);
    	info.paymentState = PaymentState.UNABLE_TO_RECEIVE_CONFIRM;
    	intent.putExtra("info", info);
        getContext().startService(intent);
	}

}
