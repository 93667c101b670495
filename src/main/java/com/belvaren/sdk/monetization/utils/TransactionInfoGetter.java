/*
 * Polls a server over HTTP for the status of one payment transaction until a subclass reports
 * success, a time window closes or a step count runs out. callHttpUntilTimeoutOrSuccess drives the
 * loop: it runs prepare, reads the stored record id for the transaction, then calls doOneStep
 * repeatedly with a minimum gap between steps, and calls onTimeout when it gives up. The protected
 * helpers build a status URL and fetch and parse the server's answer for doOneStep overrides to
 * use.
 */
package com.belvaren.sdk.monetization.utils;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.DonateServiceUtils;
import com.belvaren.sdk.monetization.MonetizationConfiguration;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.asynchttptask.AsyncHttpTaskManager;
import com.belvaren.sdk.monetization.base64.Base64;
import com.belvaren.sdk.monetization.transactionstorage.TransactionStorageDbAdapter;

import org.json.JSONObject;

public abstract class TransactionInfoGetter {

	/**
	 * Tuning shared by every instance, in milliseconds: a 10-minute start delay handed to the HTTP
	 * task manager, a 3-minute polling window, and at least 10 seconds between the starts of
	 * consecutive steps.
	 */
	public static long startDelayForHttpTasks = 10 * 60 * 1000;
	public static long httpCheckingTimeout = 3 * 60 * 1000;
	public static long minHttpCheckingTimeBeforeCalls = 10 * 1000;
	/**
	 * Maximum doOneStep calls per polling run; 0 or less means no cap, so only the time window
	 * ends the loop.
	 */
	public static int limits = 0;
	
	private String transactionId;
	private Context context;
	private Integer notificationId;

	public TransactionInfoGetter(Context context, String transactionId) {
		super();
		this.context = context;
		this.transactionId = transactionId;
	}
	
	public abstract PaymentMethod getPaymentMethod();
	public abstract Class<?> getClassToNotify();
	/**
	 * Server host plus transaction id, network codes, primary account name and IMEI as query
	 * parameters; a non-null product name is Base64-encoded from its default-charset bytes.
	 */
	protected String getUrlForHttpTransactionResultChecking(String transaction_id, String product_name) {
		DonateServiceUtils util = new DonateServiceUtils( getContext());
		String url = util.getServerHost() + "/api1/billing/get_payment_status?event_id=" + transaction_id;		
		url += "&MNC=" + util.getMNC(); 
		url += "&MCC=" + util.getMCC(); 
		url += "&account=" + util.getPrimaryAccountName (""); 	
		url += "&imei=" + util.getIMEI();
		if (product_name != null)
			url += "&product_name=" + Base64.encode(product_name.getBytes());		
		
		return url;
	}

	public Context getContext() {
		return context;
	}
	
	public Integer getNotificationId() {
		return notificationId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void callHttpUntilTimeoutOrSuccess() {
		if (MonetizationConfiguration.unitTestMode) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		prepare();
		long timeStart = System.currentTimeMillis();
		long timeStop = timeStart + httpCheckingTimeout;
		int limit = limits;	
		// Set before the first step so doOneStep overrides can read it through getNotificationId.
		notificationId = new TransactionStorageDbAdapter(context).findByTransactionId(transactionId).getId();
		while (System.currentTimeMillis() < timeStop) {
			if (doOneStep())
				return;
			// Sleeps only for what is left of the minimum gap since the previous step began: a 4 s
			// step gives a 6 s sleep, a 12 s step gives none.
			long timeToSleep = minHttpCheckingTimeBeforeCalls - (System.currentTimeMillis() - timeStart);
			Log.d("MONETIZATION", "checkTransactionByHttp: timeToSleep = " + timeToSleep);
			if (timeToSleep > 0)
				try {
					Thread.sleep(timeToSleep);
				} catch (InterruptedException e) {
				}
			timeStart = System.currentTimeMillis();
			// With limits = 3 the counter goes 3, 2, 1, 0 over three failed steps and the third
			// one breaks out; onTimeout runs on both exits.
			if (limit > 0) {
				limit--;
				if (limit <= 0) {
					break;
				}
			}
		}
		onTimeout();
	}
	
	protected boolean doOneStep() {
		return false;
	}

	protected void prepare() {
		
	}
	
	protected void onTimeout() {
		
	}
	
	/**
	 * Returns null when the request throws, an empty string when the reply can't be read as JSON
	 * with a string result field, and otherwise the lowercased result; errors also go to the
	 * transaction log.
	 */
	protected String getTransactionInfoResult(String transactionId,	String url, int intentId, Class<?> clazz) {
		Log.d("MONETIZATION", "getSmsResultFromHttp for " + transactionId);
		String s = null;
		PaymentMethod pm = getPaymentMethod();
		try {		
			s = AsyncHttpTaskManager
					.getInstance(getContext()).getUrlDirectrly(
							getContext(), url, clazz,
							intentId, startDelayForHttpTasks);
			Log.d("MONETIZATION", "TransactionInfoGetterForSms.getSmsResultFromHttp received " + s);
		} catch (Exception e) {			
			Log.e("MONETIZATION", "Donate Data Service: getSmsResultFromHttp error: " + e.toString());
			com.belvaren.sdk.monetization.db.TransactionLog.add(getContext(), pm, transactionId, "TransactionInfoGetterForSms: getSmsResultFromHttp error: " + e.toString(), true);			
			return null;
		}

		String result = "";
		try {
			JSONObject ja = new JSONObject(s);
			result = ja.getString("result").toString();			

		} catch (Exception e) {
			Log.e("MONETIZATION", "Donate Data Service: getSmsResultFromHttp get JSON object error: " + e.toString());
			com.belvaren.sdk.monetization.db.TransactionLog.add(getContext(), pm, transactionId, "Donate Data Service: getSmsResultFromHttp get JSON object error: " + e.toString(), true);
		}
		result = result.toLowerCase();
		if (result.toLowerCase().equals("confirmed")) {
			com.belvaren.sdk.monetization.db.TransactionLog.add(getContext(), pm, transactionId, " http: confirmed ", false); 
		} else {
			Log.d("MONETIZATION", "received answer: " + result.toLowerCase());
		}
		return result.toLowerCase();
	}
	
}
