/*
 * Bridges Google in-app billing to the application's PurchaseListener. The constructor registers
 * the manager as ResponseObserver of a new BillingService and requires a non-blank promotion id.
 * Its callbacks save charged transactions through BillingManagerHelper and start a
 * TransactionInfoThread to report them to the server. They also pass purchase states and payloads
 * on to the listener. The listener, restore flag, test payload and locks are static, so every
 * instance in the process shares them.
 */
package com.belvaren.sdk.monetization.googleinapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import com.belvaren.sdk.monetization.BillingManagerHelper;
import com.belvaren.sdk.monetization.BillingService;
import com.belvaren.sdk.monetization.DonateServiceUtils;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.MonetizationConfiguration;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;
import com.belvaren.sdk.monetization.PurchaseListener;
import com.belvaren.sdk.monetization.SDKServerResponseInfo;
import com.belvaren.sdk.monetization.db.ServerSettingsManager;
import com.belvaren.sdk.monetization.db.TransactionLog;
import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.belvaren.sdk.monetization.googleinapp.test.AndroidMarketServiceMock;

public class InAppBillingManager implements
		ResponseObserver {
   
    /**
     * Context, in which current instance of InAppBillingManager class is created
     */
	private Context context;
	
	/**
	 * Billing service used for the google in-app requests
	 */
	private BillingService billingService;
	
	/**
	 * Whether in-app billing is supported
	 */
	private boolean billingSupported = false;
	/**
	 * Listener for my application which should be informed about new purchase transactions
	 */
	static volatile PurchaseListener listener;
    
    /**
     * Non-blank once the constructor returns normally; each TransactionInfoThread passes it to
     * TransactionInfoGetterForGoogle.
     */
    String promotionId;
    
    /**
     * Static, so across all managers only one TransactionInfoThread runs its HTTP loop at a time.
     */
    private static final Object threadLock = new Object();
	
    /**
     * Guards the double-checked restore in requestPendingTransactions.
     */
    private static final Object restoreLock = new Object();
		
    /**
     * Guards writes to the static listener and the read in getListener.
     */
    private static final Object listenerLock = new Object();
	
	/**
	 * Set by requestPurchase to the name of the most recent purchase request.
	 */
	public static String latestProductName = null;
    
    /**
     * Flag to prevent occurrence of several pending transaction restore requests simultaneously.
     */
    static volatile boolean pendingTransactionsRestored = false;
    
	/**
	 * Leaves every instance field at its default: context, billingService and promotionId null,
	 * billingSupported false.
	 */
	public InAppBillingManager() throws PurchaseException {
	
	}
	
	/**
	 * A non-null listener replaces any registered one; a conflict is only logged and added to
	 * TransactionLog. A null listener keeps the current one. The promotion check runs last, so the
	 * listener and observer are already registered when it throws.
	 */
	public InAppBillingManager(Context context, PurchaseListener listener) throws PurchaseException{
		
		if (listener != null) {
            synchronized (listenerLock) {
                if (InAppBillingManager.listener != null) {
                    String message = "Your previous listener is not empty. Please call unregisterListener method before creating new Monetization object";
                    Log.e("MONETIZATION", message);
                    TransactionLog.add(context, message, true);
                }

                InAppBillingManager.listener = listener;
            }
		}
		
		this.context = context;
		billingService = new BillingService();
		billingService.setContext(context);
		billingService.registerObserver(this);
		// Checked once here; the instance isBillingAvailable() returns this cached value.
		billingSupported = billingService.checkBillingSupported();
		
		DonateServiceUtils donateServiceUtils = new DonateServiceUtils(context);
		promotionId = donateServiceUtils.getPromotionId();
        // A value of "  " trims to length 0 and throws PurchaseConfigurationException.
        if (promotionId == null || promotionId.trim().length() == 0) {
            String message = "com.belvaren.sdk.monetization.PROMOTION_ID cannot be empty";
            throw new PurchaseConfigurationException(message);
        }
	}
	
    /**
     * Get current listener for new purchase transactions. The listener might not be initialized yet.
     * @return current listener
     */
    private static PurchaseListener getListener() {
        PurchaseListener l;
        synchronized (listenerLock) {
            l = listener;
        }
        return l;
    }
	
	public static boolean isBillingAvailable(Context context) {
    	boolean result;
    	
    	// Emulation mode reports support without a service. Otherwise a throwaway BillingService
    	// repeats the check on each call.
    	if (MonetizationConfiguration.isEmulationModeEnabled()) {
            result = true;
    	}
    	else{
    		BillingService billingService = new BillingService();
    		billingService.setContext(context);
    		result = billingService.checkBillingSupported();
    	}
        
        return result;
    }
	
	@Override
	public void buyPageIntentResponse(PendingIntent purchaseIntent, Activity currentActivity) {
		// In test mode the pending intent is not used; the mock service is started with action
		// ShowFakeBillingPage instead.
		if (!BillingService.testMode) {
			if (currentActivity != null){
				try {			
					currentActivity.startIntentSender(purchaseIntent.getIntentSender(), new Intent(), 0, 0, 0);
				} catch (IntentSender.SendIntentException e) {
					Monetization.errorLog(context, "google start intent error: " + e.toString());
				}
			} 
			else {
				// With no activity the PendingIntent is sent directly. Send failures on either
				// path are logged, not rethrown.
				try {
					purchaseIntent.send();
				} catch (PendingIntent.CanceledException e) {
					Log.e("MONETIZATION", "buyPageIntentResponse error: " + e);
				}
			}
		}
		else{
			Intent intent = new Intent("ShowFakeBillingPage");
			
			intent.setClass(context, AndroidMarketServiceMock.class);		
			billingService.startService(intent);
		}

	}
	
	public boolean isBillingAvailable() {
		
		return billingSupported;
	}
	
	/**
	 * Does nothing; billingSupported is set only by the constructor's check.
	 */
	@Override
	public void onBillingSupported(boolean supported) {

	}


    @Override
    public void onServerConfirmReceived(boolean confirmed, String orderId, SDKServerResponseInfo responseInfo) {
        // Uses responseInfo.orderId, not the orderId argument, for every call below.
        PurchaseListener listener = getListener();
        if (listener != null) {
            String developerPayload = responseInfo.developerPayload;
            // For test orders (order id containing transactionId.android.test) the payload kept by
            // requestPurchase replaces the one in the response.
            if (responseInfo.orderId != null && responseInfo.orderId.indexOf("transactionId.android.test") >= 0) {
                developerPayload = testDeveloperPayload;
            }
            // Only a confirmation stores the informed flags. UNABLE_TO_RECEIVE_CONFIRM reaches the
            // listener with nothing recorded.
            if (confirmed) {
                listener.onPurchaseEventReceive(PaymentMethod.GOOGLE_APP_IN, PaymentState.PURCHASE_CONFIRMED, responseInfo.orderId, developerPayload);
                (new BillingManagerHelper(context, PaymentMethod.GOOGLE_APP_IN)).setApplicationInformed(responseInfo.orderId, false, true);
            } 
            else {
                listener.onPurchaseEventReceive(PaymentMethod.GOOGLE_APP_IN, PaymentState.UNABLE_TO_RECEIVE_CONFIRM, responseInfo.orderId, developerPayload);
            }
		} 
		else {
			Log.w("MONETIZATION", "onServerConfirmReceived: listener is null, application will be not informed about state PURCHASE_CONFIRMED for GOOGLE_APP_IN");
		}
	}
	
	public void processHttpCall(Context context, String url, String result, int notificationId) throws Exception {
    	Monetization.info("InAppBillingManager.processHttpCall called for url: " + url + ", content: " + result + " notificationId: " + notificationId);
    	BillingManagerHelper billingManagerHelper = new BillingManagerHelper(context, PaymentMethod.GOOGLE_APP_IN);
    	// The body is compared with its JSON quotes included. Any result other than the two quoted
    	// strings changes no flags. The notification id is boxed to select the Integer overloads.
    	if ("\"confirmed\"".equals(result)) {
    		// server was informed
            billingManagerHelper.setServerInformed(Integer.valueOf(notificationId), true, true);

    		// application was not informed during server request
            billingManagerHelper.setApplicationInformed(Integer.valueOf(notificationId), false, true);
    	}
    	else if ("\"unavailable_app_server\"".equals(result)) {
            // product billing server was informed
            billingManagerHelper.setServerInformed(Integer.valueOf(notificationId), true, false);
    	}
	}

	/**
	 * Set by requestPurchase for product ids containing android.test and cleared for others. Read
	 * when an order id marks a test transaction.
	 */
	static String testDeveloperPayload;

	@Override
	public void purchaseResponse(SDKServerResponseInfo responseInfo) {
	    PaymentState state = responseInfo.paymentState;
	    String developerPayload = responseInfo.developerPayload;
	    if (responseInfo.orderId != null && responseInfo.orderId.indexOf("transactionId.android.test") >= 0) {
	        developerPayload = testDeveloperPayload;
        }
	    BillingManagerHelper billingManagerHelper = new BillingManagerHelper(context, PaymentMethod.GOOGLE_APP_IN); 
	    // Storage comes first so transactionStorageRecordId is on responseInfo before the worker
	    // thread reads it. Other states store nothing here.
	    if (state == PaymentState.MONEY_CHARGED) {           
            Log.i("MONETIZATION", "MONEY_CHARGED (google) event received");
            
            responseInfo.transactionStorageRecordId = 
                billingManagerHelper.saveTransactionToDatabase(responseInfo.orderId, developerPayload, responseInfo.productName, responseInfo.productId);
            billingManagerHelper.setMoneyCharged(responseInfo.orderId); 
     
            // The worker blocks on threadLock, so concurrent charges are reported one after
            // another.
            TransactionInfoThread worker = new TransactionInfoThread(context, responseInfo);
            worker.start();
         }
        if (listener != null) {
            try {
                // inform the listener only if state is not failed or order id is not null
                if (!PaymentState.FAILED.equals(state) || responseInfo.orderId != null) {
                    listener.onPurchaseEventReceive(PaymentMethod.GOOGLE_APP_IN, state, responseInfo.orderId, developerPayload);
                }
                if (responseInfo.orderId != null) {
                    // application informed silently without server request
                    billingManagerHelper.setApplicationInformed(responseInfo.orderId, true, false);
                }
            } catch (Exception e) {
                Monetization.errorLog(context, "InApp, listener.onPurchaseEventReceive for "
                            + state + " for order id: " + responseInfo.orderId + ": " + e.toString());
            }
        } 
        else{
            Log.w("MONETIZATION", "purchaseResponse: listener is null, application will be not informed about state " + state + " for GOOGLE_APP_IN");
        }
	
	}

    /**
     * TransactionInfoThread
     * Waits for the other transaction threads and calls TransactionInfoGetterForGoogle
     */
    final class TransactionInfoThread extends Thread{
        SDKServerResponseInfo responseInfo;
        Context context;

        public TransactionInfoThread(Context context, SDKServerResponseInfo responseInfo) {
            this.responseInfo = responseInfo;
            this.context = context;
        }

        @Override
        public final void run() {

            // promotionId and testDeveloperPayload are read when run starts, so a requestPurchase
            // made since the charge changes the payload used.
            synchronized (threadLock) {
            	TransactionInfoGetterForGoogle transactionInfoGetter = new TransactionInfoGetterForGoogle(context, this.responseInfo, testDeveloperPayload, promotionId);
            	transactionInfoGetter.callHttpUntilTimeoutOrSuccess();
            }
        }
    }
    
    /**
     * Requests restoring of pending transactions once; later calls only read the stored flags.
     * The result of the restoring is delivered asynchronously.
     */
    public void requestPendingTransactions() {
        // The volatile flag lets later calls return without locking. The recheck under restoreLock
        // ensures concurrent first calls issue at most one restore request.
        if (!pendingTransactionsRestored) {
            synchronized (restoreLock) {  
                if (!pendingTransactionsRestored) {
                    ServerSettingsManager settings = new ServerSettingsManager(context);
                    // Refreshed from settings only on the first call in the process.
                    MonetizationConfiguration.marketUnavailable = settings.getBooleanSetting("MARKET_IS_UNAVAILABLE", false);
                    // The persisted setting carries the flag across process restarts. Once it is
                    // true, no restore is requested again.
                    if (settings.getBooleanSetting("PENDING_TRANSACTIONS_RESTORED", false)) {
                        pendingTransactionsRestored = true;
                        return;
                    }
                    billingService.requestRestoreTransactions();
                    // flag for the next initialization
                    settings.setBooleanSetting("PENDING_TRANSACTIONS_RESTORED", true);
                    pendingTransactionsRestored = true;
                }
            }  
        }
    }
    
    /**
     * Purchase the product
     * @param currentActivity current activity in which the purchase will be initiated
     */
    public boolean requestPurchase(String productId, String productName,  String developerPayload, Activity currentActivity) {
        // A product id containing android.test keeps the payload for later test-order responses.
        // Any other id clears it.
        if (productId != null && productId.indexOf("android.test") >= 0) {
            testDeveloperPayload = developerPayload;
        }
        else {
            testDeveloperPayload = null;
        }
        latestProductName = productName;
        // Returns whatever BillingService reports for starting the request.
        return billingService.requestPurchase(productId, developerPayload, currentActivity);
    }
    
	/**
	 * Clears whichever listener is registered, whatever the argument. Drops this instance's
	 * billingService and returns true in every case.
	 */
	public boolean unregisterListener(PurchaseListener listener) {
		synchronized (listenerLock) {
            InAppBillingManager.listener = null;
        }
        billingService = null;

        return true;
	}
	
}
