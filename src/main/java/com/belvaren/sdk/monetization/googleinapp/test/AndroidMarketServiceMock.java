/*
 * Stands in for the platform billing service during tests: it checks the order of the requests it
 * receives and replays a successful purchase. Every action from onStart and every request from
 * sendBillingRequest goes through validateAction. validateAction compares it with the fixed
 * expectedActions sequence and appends each mismatch to the static errorMessages.
 * SHOW_BILLING_PAGE and GET_PURCHASE_INFORMATION start BillingService with follow-up intents, the
 * latter carrying a canned purchase JSON. The state is static and shared by all instances, so
 * clear must run before a scenario and getUnfinishedActions after it.
 */
package com.belvaren.sdk.monetization.googleinapp.test;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import com.belvaren.sdk.monetization.BillingService;
import com.belvaren.sdk.monetization.PurchaseListener;
import com.belvaren.sdk.monetization.googleinapp.Security;

public class AndroidMarketServiceMock extends Service {
    private final MyBinder binder = new MyBinder();

    public static final String SHOW_BILLING_PAGE = "ShowFakeBillingPage";
    /**
     * Gathers one line per unexpected, mismatched or unfinished action until clear resets it.
     */
    public static String errorMessages = "";

    static String[] expectedActions = new String[]{
            "CHECK_BILLING_SUPPORTED", "REQUEST_PURCHASE", SHOW_BILLING_PAGE, "GET_PURCHASE_INFORMATION", "CONFIRM_NOTIFICATIONS"};
    /**
     * Index of the next expected action; validateAction never moves it past
     * expectedActions.length.
     */
    static int currentActionIndex = 0;

    private static void validateAction(String action){
        // Once all five actions are used up, any further action is recorded as unexpected and the
        // index stops advancing.
        if(currentActionIndex >= expectedActions.length){
            String errorMessage = "Fake Google Billing Service: unexpected received "+action+", currentActionIndex="+currentActionIndex;
            errorMessages += errorMessage + "\n";
            Log.e("MONETIZATION", errorMessage);
        }else{
            final String expectedAction = expectedActions[currentActionIndex];
            if(!expectedAction.equals(action)){
                String errorMessage = "Fake Google Billing Service: expected "+expectedAction+" but received "+action+", currentActionIndex="+currentActionIndex;
                errorMessages += errorMessage + "\n";
                Log.e("MONETIZATION", errorMessage);
            }
            // The index advances even after a mismatch, so later checks are not shifted: receiving
            // REQUEST_PURCHASE first logs an error at index 0, and REQUEST_PURCHASE is still what
            // index 1 expects.
            currentActionIndex++;
        }
    }

    public static AndroidMarketServiceMock asInterface(IBinder service){
        if (service == null){
            return null;
        }
        // Returns the mock only when the binder's local interface for this descriptor is an
        // AndroidMarketServiceMock; a null binder or any other interface gives null.
        IInterface iI = service.queryLocalInterface("com.belvaren.sdk.monetization.googleinapp.test.AndroidMarketServiceTest");
        if(iI!=null && iI instanceof AndroidMarketServiceMock){
            return (AndroidMarketServiceMock)iI;
        }
        return null;
    }

    public static void clear(){
        errorMessages = "";
        currentActionIndex = 0;
    }

    public static String getUnfinishedActions(){
        // Because validateAction caps the index at the array length, the else branch always has a
        // valid action to name.
        if(currentActionIndex == expectedActions.length){
            return "";
        }else{
            String errorMessage = "Fake Google Billing Service: unfinished (not called) expected action "+expectedActions[currentActionIndex];
            errorMessages += errorMessage + "\n";
            Log.e("MONETIZATION", errorMessage);
            return errorMessage;
        }
    }

    public PendingIntent getPendingIntent(){
        Intent intent = new Intent(getApplicationContext(), AndroidMarketServiceMock.class);
        return PendingIntent.getBroadcast(getApplicationContext(), 1, intent, 1);
    }



    @Override
    public IBinder onBind(Intent intent) {
        // Gives whoever holds the returned binder a reference back to this service instance.
        binder.androidMarketServiceTest = this;
        return binder;
    }

    @Override
    public void onCreate() {
    }

    public class  MyBinder extends Binder {
        public void request(int productId, Object productName, PurchaseListener listener){
        }

        public AndroidMarketServiceMock androidMarketServiceTest;
    }


    @Override
    public void onStart(Intent intent, int startId) {
        String action = intent.getAction();
        validateAction(action);
        Log.i("MONETIZATION", "fake billing android service: handleCommand() action: " + action);
        // Emulates the user finishing the billing page by asking BillingService for purchase
        // information; the next entry in expectedActions is GET_PURCHASE_INFORMATION.
        if (SHOW_BILLING_PAGE.equals(action)) {
            // эмулировать успешную покупку: запросить у BillingService информацию о покупке
            Intent googleServiceIntent = new Intent("com.example.dungeons.GET_PURCHASE_INFORMATION");
            googleServiceIntent.setClass(getApplicationContext(), BillingService.class);
            getApplicationContext().startService(googleServiceIntent);
        }
    }

    public Bundle sendBillingRequest(Bundle request) {
        String requestCodeString = (String)request.get("BILLING_REQUEST");
        validateAction(requestCodeString);

        Log.i("MONETIZATION", "fake google billing: sendBillingRequest, billingRequest="+requestCodeString);
        // A fresh nonce is generated on every call, even for requests that never use this JSON.
        final String testPurchaseJson = "{\"nonce\":"+Security.generateNonce()+
                ",\"orders\":[{\"notificationId\":\"android.test.purchased\",\"orderId\":\"transactionId.android.test.purchased\",\"packageName\":\"com.ifree.donate\",\"productId\":\"android.test.purchased\",\"purchaseTime\":1315225917977,\"purchaseState\":0}]}";  //purchaseState=0 успешно

        Bundle bundle = new Bundle();

        // No branch changes this, so every request except REQUEST_PURCHASE is answered with
        // RESPONSE_CODE -1.
        int requestCode = -1;

        if("GET_PURCHASE_INFORMATION".equals(requestCodeString)){
            Intent purchaseStateChangedIntent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
            purchaseStateChangedIntent.setClass(getApplicationContext(), BillingService.class);
            purchaseStateChangedIntent.putExtra("inapp_signed_data", testPurchaseJson);
            purchaseStateChangedIntent.putExtra("inapp_signature", "NOT_IMPLEMENTED");
            getApplicationContext().startService(purchaseStateChangedIntent);
        }else if("REQUEST_PURCHASE".equals(requestCodeString)){
            Intent billingActivityIntent = new Intent("XXX");
            billingActivityIntent.setClass(getApplicationContext(), AndroidMarketServiceMock.class);

            PendingIntent billingActivityPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, billingActivityIntent, 0);
            bundle.putParcelable("PURCHASE_INTENT", billingActivityPendingIntent);
            // REQUEST_PURCHASE returns early with only the PURCHASE_INTENT entry, so that bundle
            // has no RESPONSE_CODE.
            return bundle;
        } else if("CONFIRM_NOTIFICATIONS".equals(requestCodeString)){
        }
        bundle.putInt("RESPONSE_CODE", requestCode);
        return bundle;
    }

}
