/*
 * Connects the SDK to the Amazon in-app purchasing library. The constructor registers one
 * process-wide AmazonObserver with PurchasingManager, or replaces the listener on the observer
 * that already exists. requestPurchase starts a purchase and saves the caller's meta info in
 * shared preferences, keyed by the returned request id. tryToProcessAmazonMessage forwards SDK
 * server notifications to the observer's listener, and processHttpCall updates delivery flags
 * through BillingManagerHelper. The entry points check SelfDiagnostician first, and that flag
 * defaults to true, so selfDiagnostic should run before any of them.
 */
package com.belvaren.sdk.monetization.amazon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.belvaren.sdk.monetization.BillingManagerHelper;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.MonetizationConfiguration;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PurchaseListener;
import com.belvaren.sdk.monetization.SelfDiagnostician;
import com.belvaren.sdk.monetization.exception.PurchaseException;

public class AmazonManager {
    /**
     * Static and shared by all instances. The first constructor call that finds the library
     * present creates it, and later instances reuse it.
     */
    public static AmazonObserver amazonObserver;
    private Context context;

    public AmazonManager() throws PurchaseException {
    }

    /**
     * Check avaiability amazon payments method. <code>true</code> means that platform is allowed to charge funds via amazon billing.
     *
     * @param context
     * @return  <code>true</code> if amazon billing is available
     */
    public static boolean isBillingAvailable(final Context context) {
        final boolean result;
        // There are three outcomes. If the library is missing, the result is false. In test mode,
        // the device needs API level 10 or newer and amazonIsAllowed must be set. Outside test
        // mode, the debug flag must also be off. For example, API 15 with amazonIsAllowed true and
        // debug true gives true in test mode but false otherwise.
        if (!SelfDiagnostician.isAmazonLibraryIncluded()) {
            result = false;

            Log.w("MONETIZATION", "Amazon billing is not available because amazon library is not found.");
        } else {
            Log.i("MONETIZATION", "Android version: " + Build.VERSION.SDK_INT);

            // sandbox is only allowed in test mode
            if (MonetizationConfiguration.isTestModeEnabled()) {
                Log.i("MONETIZATION", "Amazon sandbox mode allowed");
                result = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) && AmazonObserver.amazonIsAllowed;
            } else {
                if (AmazonObserver.debug) {
                    Log.w("MONETIZATION", "Amazon is disabled because sandbox only allowed in test mode");
                }
                result = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) && AmazonObserver.amazonIsAllowed && !AmazonObserver.debug;
            }

        }
        return result;
    }

    public static String getMetaInfoForAmazon(Context ctx, String requestId) {
        // Meta info lives in a private preferences file with one string per request id. An unknown
        // id returns an empty string, not null.
        SharedPreferences pr = ctx.getSharedPreferences("amazon.meta-info.collection", Context.MODE_PRIVATE);
        return pr.getString(requestId, "");
    }

    public static void saveMetaInfoForAmazon(Context ctx, String requestId, String metaInfo) {
        SharedPreferences pr = ctx.getSharedPreferences("amazon.meta-info.collection", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pr.edit();
        editor.putString(requestId, metaInfo);
        // commit writes synchronously on the calling thread, and its boolean result is not
        // checked.
        editor.commit();
    }

    /**
     * Processes internal SDK messages from Android services
     *
     * @param context
     * @param intentAction
     * @param intent
     * @return <code>true</code> if message is processed by SDK internals
     */
    public static boolean tryToProcessAmazonMessage(Context context, String intentAction, Intent intent) {
        boolean handled = false;

        // Only this action is claimed; any other action returns false so the caller can handle it
        // elsewhere.
        if ("com.belvaren.sdk.monetization.amazon.SDK_SERVER_NOTIFICATION_INFO".equals(intentAction)) {
            // Expects an SDKServerAmazonResponseInfo under the "info" extra. If that extra is
            // absent, reading its fields below throws NullPointerException.
            SDKServerAmazonResponseInfo responseInfo = (SDKServerAmazonResponseInfo) intent.getSerializableExtra("info");

            PurchaseListener l = amazonObserver != null ? amazonObserver.listener : null;
            if (l != null) {
                l.onPurchaseEventReceive(PaymentMethod.AMAZON, responseInfo.paymentState, responseInfo.requestId, responseInfo.metaInfo);
            } else {
                Log.w("MONETIZATION", "tryToProcessAmazonMessage: listener is null, application will be not informed about state " + responseInfo.paymentState + " for AMAZON");
            }

            // Reported as handled even when there was no listener, so the event is dropped rather
            // than passed to another handler.
            handled = true;
        }

        return handled;
    }

    /**
     * Removes purchase listener.
     *
     * @param listener
     * @return <code>true</code> if listener has been removed
     */
    public static boolean unregisterListener(PurchaseListener listener) {
        boolean result = false;
        // Returns false when no observer has been created yet.
        if (amazonObserver !=null ) {
            result = amazonObserver.tryRemoveListener(listener);
        }
        return result;
    }

    public AmazonManager(Context context, PurchaseListener listener) {
        this.context = context;
        if (!SelfDiagnostician.isAmazonLibraryIncluded()) {
            Log.w("MONETIZATION", "Amazon will be not initialized because amazon library is not found. See previous errors.");
        } else if (amazonObserver == null) {
            amazonObserver = new AmazonObserver(context, listener);
            PurchasingManager.registerObserver(amazonObserver);
        } else { // if listener is changed force to update this
            amazonObserver.listener = listener;
        }
    }

    public void processHttpCall(Context appContext, String url, String stringData,
                                int serverReceiptLogId) throws Exception {
        Monetization.info("AmazonManager.processHttpCall called for url: " + url
                + ", content: " + stringData
                + " notificationId: " + serverReceiptLogId);

        BillingManagerHelper helper = new BillingManagerHelper(appContext, PaymentMethod.GOOGLE_APP_IN);

        // Bodies are compared as JSON string literals, including the quotes. "confirmed" calls
        // setServerInformed(id, true, true) and then setApplicationInformed(id, false, true).
        // "unavailable_app_server" calls setServerInformed(id, true, false). Any other body leaves
        // the records unchanged.
        if ("\"confirmed\"".equals(stringData)) {
            helper.setServerInformed(serverReceiptLogId, true, true);
            helper.setApplicationInformed(serverReceiptLogId, false, true);
        } else if ("\"unavailable_app_server\"".equals(stringData)) {
            helper.setServerInformed(serverReceiptLogId, true, false);
        }
    }

    public String requestPurchase(String productId, final String productName, final String metaInfo) throws PurchaseException {
        final String result;

        // When the library is absent, this throws a CONFIGURATION_ERROR PurchaseException instead
        // of returning a request id.
        if (!SelfDiagnostician.isAmazonLibraryIncluded()) {
            Log.w("MONETIZATION", "Amazon payment failed because amazon library is not found. See previous errors.");
            throw new PurchaseException(PurchaseException.ErrorCode.CONFIGURATION_ERROR, "Amazon payment failed because amazon library is not found");
        } else {
            Log.i("MONETIZATION", "Purchasing via amazon with product id: " + productId + ", productName: " + productName + ", with metaInfo=" + metaInfo);

            // The request id that Amazon returns is both the method's result and the key used to
            // save metaInfo, so getMetaInfoForAmazon can look it up by that id later.
            final String requestId = PurchasingManager.initiatePurchaseRequest(productId);
            result = requestId;

            Log.i("MONETIZATION", "received amazon request id: " + requestId);

            saveMetaInfoForAmazon(context, requestId, metaInfo);

        }
        return result;
    }
}
