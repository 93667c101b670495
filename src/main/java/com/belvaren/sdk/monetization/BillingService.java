package com.belvaren.sdk.monetization;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.belvaren.sdk.monetization.amazon.AmazonManager;
import com.belvaren.sdk.monetization.googleinapp.InAppBillingManager;
import com.belvaren.sdk.monetization.googleinapp.ResponseObserver;
import com.belvaren.sdk.monetization.googleinapp.Security;
import com.belvaren.sdk.monetization.googleinapp.test.AndroidMarketServiceMock;
import com.belvaren.sdk.monetization.paypal.PayPalManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Hands the SDK's own intents to InAppBillingManager (through the registered observer),
 * AmazonManager and PayPalManager, and talks to the market's billing service.
 * The market's billing service is not there: billing is reported as not supported and nothing
 * is bought. Only in testMode the market is AndroidMarketServiceMock.
 */
public class BillingService extends Service implements ServiceConnection {

    public static final String ACTION_NOTIFIED_SDK_SERVER = "com.belvaren.sdk.monetization.NOTIFIED_SDK_SERVER";
    public static final String ACTION_GET_PURCHASE_INFORMATION = "com.example.dungeons.GET_PURCHASE_INFORMATION";
    public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    /**
     * Set by tests only: the market is then AndroidMarketServiceMock.
     */
    public static boolean testMode = false;

    /**
     * Static, because the instance the system starts is not the one the observer registered on.
     * A new observer replaces the old one.
     */
    private static ResponseObserver observer;

    private static AndroidMarketServiceMock marketService;

    private static final LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();

    private static final class BillingRequest {
        Bundle request;
        Activity activity;

        BillingRequest(Bundle request, Activity activity) {
            this.request = request;
            this.activity = activity;
        }
    }

    public BillingService() {
    }

    public void setContext(Context context) {
        attachBaseContext(context);
    }

    public void registerObserver(ResponseObserver responseObserver) {
        observer = responseObserver;
    }

    /**
     * @return true when the request was handed to the market; its answer comes to
     *         ResponseObserver.onBillingSupported
     */
    public boolean checkBillingSupported() {
        return sendRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"), null);
    }

    public boolean requestPurchase(String productId, String developerPayload, Activity activity) {
        Bundle request = makeRequestBundle("REQUEST_PURCHASE");
        request.putString("ITEM_ID", productId);
        if (developerPayload != null) {
            request.putString("DEVELOPER_PAYLOAD", developerPayload);
        }
        return sendRequest(request, activity);
    }

    /**
     * Nothing was bought at a market that is not there, and the test market keeps no purchases.
     */
    public boolean requestRestoreTransactions() {
        return false;
    }

    private static Bundle makeRequestBundle(String method) {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        return request;
    }

    private boolean sendRequest(Bundle request, Activity activity) {
        if (!testMode) {
            Log.i("MONETIZATION", "BillingService: market billing service is not available, "
                    + request.getString("BILLING_REQUEST") + " not sent");
            return false;
        }
        synchronized (pendingRequests) {
            if (marketService != null) {
                runRequest(new BillingRequest(request, activity));
                return true;
            }
            pendingRequests.add(new BillingRequest(request, activity));
        }
        return getApplicationContext().bindService(new Intent(getApplicationContext(), AndroidMarketServiceMock.class),
                this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        synchronized (pendingRequests) {
            marketService = ((AndroidMarketServiceMock.MyBinder) service).androidMarketServiceTest;
            while (!pendingRequests.isEmpty()) {
                runRequest(pendingRequests.removeFirst());
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        marketService = null;
    }

    private static void runRequest(BillingRequest billingRequest) {
        String method = billingRequest.request.getString("BILLING_REQUEST");
        Bundle response = marketService.sendBillingRequest(billingRequest.request);
        Log.i("MONETIZATION", "BillingService: " + method + " sent to the test market");
        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            if (observer != null) {
                observer.onBillingSupported(response.getInt("RESPONSE_CODE", -1) == 0);
            }
        } else if ("REQUEST_PURCHASE".equals(method)) {
            PendingIntent purchaseIntent = response.getParcelable("PURCHASE_INTENT");
            if (purchaseIntent != null && observer != null) {
                observer.buyPageIntentResponse(purchaseIntent, billingRequest.activity);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleCommand(intent);
        }
        return START_NOT_STICKY;
    }

    private void handleCommand(Intent intent) {
        String action = intent.getAction();
        Log.i("MONETIZATION", "BillingService action: " + action);
        if (AmazonManager.tryToProcessAmazonMessage(this, action, intent)
                || PayPalManager.tryToProcessPayPalMessage(this, action, intent)) {
            return;
        }
        if (ACTION_NOTIFIED_SDK_SERVER.equals(action)) {
            SDKServerResponseInfo info = (SDKServerResponseInfo) intent.getSerializableExtra("info");
            if (observer != null) {
                observer.onServerConfirmReceived(intent.getBooleanExtra("successful", false), info.orderId, info);
            } else {
                Log.w("MONETIZATION", "BillingService: no observer for server confirmation of " + info.orderId);
            }
        } else if (ACTION_GET_PURCHASE_INFORMATION.equals(action)) {
            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong("NONCE", Security.generateNonce());
            request.putStringArray("NOTIFY_IDS", intent.getStringArrayExtra("notification_id"));
            sendRequest(request, null);
        } else if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            purchaseStateChanged(intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
        }
    }

    private void purchaseStateChanged(String signedData, String signature) {
        JSONArray orders = Security.verifyPurchase(signedData, signature);
        if (orders == null) {
            return;
        }
        ArrayList<String> notifyIds = new ArrayList<String>();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.optJSONObject(i);
            SDKServerResponseInfo info = new SDKServerResponseInfo();
            info.paymentMethod = PaymentMethod.GOOGLE_APP_IN;
            info.orderId = order.optString("orderId", null);
            info.productId = order.optString("productId", null);
            info.productName = InAppBillingManager.latestProductName;
            info.purchaseTime = order.optLong("purchaseTime");
            info.developerPayload = order.optString("developerPayload", null);
            info.signedData = signedData;
            info.signature = signature != null ? signature : "";
            int purchaseState = order.optInt("purchaseState", -1);
            info.paymentState = purchaseState == 0 ? PaymentState.MONEY_CHARGED
                    : (purchaseState == 1 ? PaymentState.CANCELLED : PaymentState.FAILED);
            if (order.has("notificationId")) {
                notifyIds.add(order.optString("notificationId"));
            }
            if (observer != null) {
                observer.purchaseResponse(info);
            } else {
                Log.w("MONETIZATION", "BillingService: no observer for order " + info.orderId);
            }
        }
        if (!notifyIds.isEmpty()) {
            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray("NOTIFY_IDS", notifyIds.toArray(new String[notifyIds.size()]));
            sendRequest(request, null);
        }
    }
}
