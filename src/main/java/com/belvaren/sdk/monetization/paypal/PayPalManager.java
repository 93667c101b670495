/*
 * Runs a PayPal purchase from the request to server confirmation, keeping all state in static
 * fields shared by every instance. purchase stores the purchase details and starts a background
 * thread that initializes the PayPal library once under initLock. It also starts a
 * PayPalChargeThread, which waits for that initialization and then either emulates a result in
 * unit test mode or opens the PayPal checkout activity. Results arrive as intents handled by
 * tryToProcessPayPalMessage: a charged payment is saved and marked through BillingManagerHelper,
 * reported to the listener, and confirmed with the server by TransactionInfoGetterForPaypal on
 * another thread. processHttpCall updates the stored flags from the server's notification answers.
 */
package com.belvaren.sdk.monetization.paypal;

import android.content.Context;
import android.content.Intent;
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
import com.belvaren.sdk.monetization.base64.Base64;
import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;

import java.math.BigDecimal;
import java.util.UUID;

/** Управление платежом через PayPal. */
public class PayPalManager {
    public static final String ACTION_PAYPAL_EVENT_RECEIVED = "com.belvaren.sdk.monetization.PAYPAL_EVENT_RECEIVED";
    public static final String PAYPAL_CONFIRM_EVENT = "com.belvaren.sdk.monetization.PAYPAL.CONFIRM_EVENT";

    /**
     * Recipient used when sandbox mode is off; the charge thread picks between this and
     * sandboxRecipient using isPayPalSanboxEnabled.
     */
    private static String liveRecipient = "paypal@merchant.example";
    private static String sandboxRecipient = "sandbox-recipient@merchant.example";

    /**
     * Static, and overwritten by every constructor call, so all static code, running charge
     * threads included, uses the context and listener of the most recently created manager.
     */
    static Context appContext;
    static PurchaseListener purchaseListener;
    public PayPalManager(Context context, PurchaseListener purchaseListener){
        this.appContext = context;
        this.purchaseListener = purchaseListener;
        this.donateUtils = new DonateServiceUtils(context);
    }

    /**
     * Held by the library initialization thread and by each server confirmation thread, so a
     * confirmation never overlaps initialization or another confirmation.
     */
    static final Object initLock = new Object();

    /**
     * Held for the whole run of a charge thread, including its wait for initialization, so charge
     * attempts run one after another.
     */
    private static final Object chargeLock = new Object();


    /** null -- not known */
    static Boolean libraryInitialized = null;

    /**
     * True only while the init thread is inside its locked section; the finally block clears it
     * even if initialization throws.
     */
    static Boolean initializing = false;

    /**
     * Meta info of the latest purchase; tryToProcessPayPalMessage reads it instead of anything in
     * the incoming intent, so it applies to whichever payment event arrives next.
     */
    public static String staticMetaInfo = null;
    public static String staticProductName = null;
    static Long lastPurchaseTime = null;

    DonateServiceUtils donateUtils;

    static String staticDescription = null;

    private static void startServerConfirmation(final Context context,
              final String transactionId, final String productName, final String metaInfo){

        // The notifier call runs on its own thread because it holds initLock for its whole
        // duration.
        new Thread(){
            @Override
            public final void run(){
                synchronized(initLock){
                    final TransactionInfoGetterForPaypal paypalServerNotifier = new TransactionInfoGetterForPaypal(context, transactionId, productName, metaInfo);
                    paypalServerNotifier.callHttpUntilTimeoutOrSuccess();
                }
            }
        }.start();
    }


    public static class PayPalChargeThread extends Thread {
        DonateServiceUtils donateUtils;
        int amount;
        String currencyType;
        String purchaseId;
        String merchantName;
        String description;

        public PayPalChargeThread(DonateServiceUtils donateUtils,
                int amount, String currencyType, String purchaseId, String merchantName, String description){
            this.donateUtils = donateUtils;

            this.amount = amount;
            this.currencyType = currencyType;
            this.purchaseId = purchaseId;
            this.merchantName = merchantName;
            this.description = description;
        }

        /** Сообщает BillingService об отмене платежа */
        private static void sendCancelledEvent(String metaInfo){
            // metaInfo receives the purchase id, and transactionId is null because no payment
            // exists.
            PayPalServerResponseInfo serverInfo = new PayPalServerResponseInfo();
            serverInfo.paymentMethod = PaymentMethod.PAYPAL;
            serverInfo.paymentState = PaymentState.CANCELLED;
            serverInfo.transactionId = null;
            serverInfo.metaInfo = metaInfo;

            // Sent with PAYPAL_CONFIRM_EVENT, the action tryToProcessPayPalMessage handles as a
            // confirmation, and carries the PayPalServerResponseInfo that branch casts to.
            final Intent googleServiceIntent = new Intent(PAYPAL_CONFIRM_EVENT);
            googleServiceIntent.setClass(appContext, BillingService.class);
            googleServiceIntent.putExtra("info", serverInfo);
            appContext.startService(googleServiceIntent);
        }

        @Override
        public void run(){
            // не запускать параллельно несколько попыток оплаты
            synchronized(chargeLock){
                // Cleared on entry so that an unregisterListener call made before this attempt
                // does not abort it; a call made during the wait below does.
                PayPalManager.listenerUnregistered = false;  // сбросить этот флаг

                int i;
                // Polls every 500 ms and gives up after the sleep at i = 60, that is after 61
                // sleeps or about 30.5 seconds, or sooner once unregisterListener is called. A
                // libraryInitialized of false is waited on just like null.
                for(i=0; true; i++){
                    if(libraryInitialized!=null && libraryInitialized){
                        // go charge
                        break;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignore) {
                    }

                    if (i < 60 && !listenerUnregistered) {
                    }else{
                        Monetization.errorLog(appContext, "Unable to initialize paypal library. Maybe you do not have permission ACCESS_WIFI_STATE in ApplicationContext? PayPal requires this permission for devices without cellular module.");
                        sendCancelledEvent(purchaseId);
                        return;
                    }
                }
                
                if (MonetizationConfiguration.unitTestMode) {
                    // In unit test mode this purchase id selects the cancel path; any other id
                    // emulates success with a random UUID as the PayPal transaction id.
                    if ("test_mode_emulate_cancel".equals(purchaseId)) {
                        sendCancelledEvent(purchaseId);
                    } else {
                        ResultDelegate rd = new ResultDelegate(PayPalManager.purchaseListener);
                        String paypalTransactionId = String.valueOf(UUID.randomUUID());
                        rd.onPaymentSucceeded(paypalTransactionId, "test status");

                        try{
                            Thread.sleep(500);
                        }catch(InterruptedException irq){
                        }

                        // Confirms with the server using the transaction id prefixed with
                        // "invoice.", plus the static product name and meta info of the latest
                        // purchase.
                        PayPalManager.startServerConfirmation(appContext, "invoice." + paypalTransactionId, staticProductName, staticMetaInfo);
                    }
                }else{
                    try{
                        PayPalPayment payment = new PayPalPayment();
                        payment.setCurrencyType(currencyType);
                        payment.setRecipient(donateUtils.isPayPalSanboxEnabled() ? sandboxRecipient : liveRecipient);
                        // amount is in hundredths of the currency unit: 250 is sent as a subtotal
                        // of 2.5, computed through a float.
                        payment.setSubtotal(new BigDecimal(amount / 100.0F));
                        payment.setPaymentType(3);
                        // The device values are joined as
                        // mcc=...;mnc=...;imei=...;promotion_id=... and then Base64-encoded into
                        // the notification URL path.
                        String deviceInfo = "mcc=" + donateUtils.getMCC() + ";mnc=" + donateUtils.getMNC()
                                + ";imei=" + donateUtils.getIMEI() + ";promotion_id=" + donateUtils.getPromotionId();
                        payment.setMerchantName(merchantName);
                        payment.setDescription(description);
                        payment.setCustomID("none");
                        // The IPN URL has the form host/paypal_notification/<Base64 device
                        // info>/<Base64 purchase id>/callback, so server notifications carry this
                        // purchase's id.
                        String notificationUrl = donateUtils.getServerHost() + "/paypal_notification/"
                                + Base64.encode(deviceInfo.getBytes()) + "/"
                                + Base64.encode(purchaseId.getBytes()) + "/callback";
                        Log.i("MONETIZATION", "notification url=" + notificationUrl);
                        payment.setIpnUrl(notificationUrl);
                        payment.setMemo(description);

                        final Intent checkoutActivity = PayPal.getInstance()
                                .checkout(payment, appContext, new ResultDelegate(PayPalManager.purchaseListener));
                        // Starting an activity from a non-Activity context requires a new task,
                        // and appContext is whatever context the constructor received.
                        checkoutActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(checkoutActivity);

                    }catch(PurchaseConfigurationException irq){
                        Monetization.errorLog(appContext, "paypal payment error: "+irq.toString());
                        sendCancelledEvent(purchaseId);
                    }
                }                
           }

        }
    }
    
    public static Context getContext(){
        return appContext;
    }
    
    public static PurchaseListener getListener(){
        return purchaseListener;
    }

    /**
     * Есть ли в classpath класс com.paypal.android.MEP.PayPal (paypallibrary.jar) и
     * задан ли PayPal app id
     */
    public static boolean isBillingAvailable(Context context){
        // Both conditions must hold: a configured live app id, checked first, and a loadable
        // PayPal class.
        boolean available = false;
        DonateServiceUtils donateServiceUtils = new DonateServiceUtils(context);
        if(donateServiceUtils.getPayPalLiveId() == null){
            Log.i("MONETIZATION", "PayPal is not available because appId is not configured in manifest.");
        }else{
            try{
                Class.forName("com.paypal.android.MEP.PayPal");
                available = true;
            }catch(ClassNotFoundException irq){
                Log.w("MONETIZATION", "PayPal library was not found. PayPal is not available.");
            }
        }
        return available;
    }

    public static boolean isInitialized(){
        // An unknown state counts as not initialized.
        return libraryInitialized!=null ? libraryInitialized : false;
    }


    public static boolean tryToProcessPayPalMessage(Context context, String action, Intent intent){
        boolean handled = false;
        // The result tells the caller whether the action belonged to PayPal; any other action is
        // left untouched and false is returned.
        if(ACTION_PAYPAL_EVENT_RECEIVED.equals(action)) {
            handled = true;
            boolean successful = intent.getBooleanExtra("successful", false);
            String description = intent.getStringExtra("description");
            String paypalTransactionId = intent.getStringExtra("payKey");

            // The info extra must be present, because its paymentState is read without a null
            // check.
            SDKServerResponseInfo serverInfo = (SDKServerResponseInfo)intent.getSerializableExtra("info");

            String metaInfo = staticMetaInfo;

            Log.w("MONETIZATION", "transactionId: "+paypalTransactionId);
            if(serverInfo.paymentState == PaymentState.MONEY_CHARGED){
                Log.i("MONETIZATION", "paypal payment processed!");
                BillingManagerHelper billingManagerHelper = new BillingManagerHelper(context, PaymentMethod.PAYPAL);
                // The new database record id is stored on serverInfo before the payment is marked
                // as charged.
                serverInfo.transactionStorageRecordId = billingManagerHelper.saveTransactionToDatabase(paypalTransactionId, metaInfo, staticDescription, metaInfo);
                billingManagerHelper.setMoneyCharged(paypalTransactionId);

                try{
                    if(getListener()!=null){
                        getListener().onPurchaseEventReceive(
                                serverInfo.paymentMethod, serverInfo.paymentState, paypalTransactionId, metaInfo);

                        // Marked only after the listener call returns; with no listener, or if it
                        // throws, the flag stays unset, while server confirmation below still
                        // starts.
                        billingManagerHelper.setApplicationInformed(paypalTransactionId, true, false);
                    }
                }catch(Exception e){
                    Monetization.errorLog(context, "tryToProcessPayPalMessage, onPurchaseEventReceive error: "+e.toString());
                }

                String productName = staticProductName;
                PurchaseListener purchaseListener = PayPalManager.purchaseListener;
                startServerConfirmation(context, paypalTransactionId, productName, metaInfo);

            }else if(serverInfo.paymentState == PaymentState.CANCELLED){
                Log.i("MONETIZATION", "paypal payment cancelled!");
                try{
                    if(getListener()!=null){
                        getListener().onPurchaseEventReceive(
                                serverInfo.paymentMethod, serverInfo.paymentState, paypalTransactionId, metaInfo);
                    }
                }catch(Exception e){
                    Monetization.errorLog(context, "tryToProcessPayPalMessage, onPurchaseEventReceive (cancelled) error: "+e.toString());
                }
            }
        }else if(PAYPAL_CONFIRM_EVENT.equals(action)) {
            handled = true;
            boolean successful = intent.getBooleanExtra("successful", false);
            String description = intent.getStringExtra("description");
            String paypalTransactionId = intent.getStringExtra("payKey");

            // Confirmation intents carry a PayPalServerResponseInfo, such as the one
            // sendCancelledEvent builds, not an SDKServerResponseInfo.
            PayPalServerResponseInfo serverInfo = (PayPalServerResponseInfo)intent.getSerializableExtra("info");

            Log.i("MONETIZATION", "paypal payment confirmed! for "+serverInfo.transactionId);

            try{
                if(getListener()!=null){
                    getListener().onPurchaseEventReceive(
                            serverInfo.paymentMethod, serverInfo.paymentState, serverInfo.transactionId, serverInfo.metaInfo);
                    Log.d("MONETIZATION", "application informed about payment state: "+serverInfo.paymentState);
                    // Only PURCHASE_CONFIRMED marks the application as informed; a cancellation
                    // sent by the charge thread just reaches the listener.
                    if(serverInfo.paymentState.equals(PaymentState.PURCHASE_CONFIRMED)){
                        new BillingManagerHelper(context, PaymentMethod.PAYPAL).setApplicationInformed(serverInfo.transactionId, false, true);
                    }
                }
            }catch(Exception e){
                Monetization.errorLog(context, "on paypal server confirmation, onPurchaseEventReceive error: "+e.toString());
            }
        }
        return handled;
    }

    /**
     * Polled by the charge thread's wait loop; set by unregisterListener and cleared each time a
     * charge thread starts.
     */
    private static boolean listenerUnregistered = false;
    public static boolean unregisterListener(PurchaseListener listener){
        // Only raises the flag: the listener argument is not used and the result is always false.
        PayPalManager.listenerUnregistered = true;
        return false;
    }

    public void processHttpCall(Context context, String url, String content, int notificationId) throws Exception {
        Monetization.info("PayPalManager.processHttpCall called for url: "+url+", content: "+content+" notificationId: "+notificationId);
        BillingManagerHelper billingManagerHelper = new BillingManagerHelper(context, PaymentMethod.PAYPAL);
        // предотвращение повторных обращений по данному платежу
        if("{\"result\":\"confirmed\"}".equals(content)){
            billingManagerHelper.setServerInformed(notificationId, true, true);
            billingManagerHelper.setApplicationInformed(notificationId, false, true);
        }else if("{\"result\":\"waiting\"}".equals(content)){
            billingManagerHelper.setServerInformed(notificationId, true, false);
        }
    }

    public String purchase(int amount, String currencyType, String purchaseId, String merchantName, String description) throws PurchaseException {
        // Purchase data goes into static fields first, because the charge thread and the event
        // handler read it from there and do not receive it as arguments.
        staticMetaInfo = purchaseId;
        staticProductName = staticDescription;
        staticDescription = description;

        // Throws before any thread is started when the app id or the PayPal library is missing.
        if(!isBillingAvailable(appContext)){
            throw new PurchaseException("PayPal is not available");
        }
        {
            final String appId = donateUtils.getPayPalLiveId();
            if(appId!=null){
                // In unit test mode the library is just marked initialized. Otherwise an init
                // thread starts and re-checks libraryInitialized under initLock, so only the first
                // thread to get there does the work.
                if(!initializing || libraryInitialized==null){
                    if(MonetizationConfiguration.unitTestMode){
                        libraryInitialized = true;
                    }else{
                        // инициализация библиотеки PayPal в фоновом потоке
                        new Thread(){
                            @Override
                            public final void run(){
                                synchronized(initLock){
                                    if(libraryInitialized==null){
                                        initializing = true;
                                        try{
                                            // An existing PayPal instance is reused as it is; only
                                            // a missing one is created and configured.
                                            boolean needToInit = PayPal.getInstance()==null;
                                            if(needToInit){
                                                // Sandbox mode passes 0 as the server selector, live
                                                // mode passes 1.
                                                final int paypalServer = donateUtils.isPayPalSanboxEnabled() ? 0 : 1;
                                                PayPal payPal = PayPal.initWithAppID(appContext, donateUtils.getPayPalLiveId(), paypalServer);
                                                payPal.setLanguage("en_US"); // Sets the language for the library.
                                                payPal.setFeesPayer(0);
                                                payPal.setShippingEnabled(false);
                                                payPal.setDynamicAmountCalculationEnabled(false);
                                            }
                                            // Whatever the library reports, true or false,
                                            // replaces null, so the null check above skips
                                            // initialization on later purchases.
                                            libraryInitialized = PayPal.getInstance().isLibraryInitialized();
                                        }finally{
                                            initializing = false;
                                        }
                                    }
                                }
                            }
                        }.start();
                    }
                }
            }
        }

        // The charge thread starts right away and does its own waiting for initialization; the
        // method always returns null.
        new PayPalChargeThread(donateUtils, amount, currencyType, purchaseId, merchantName, description).start();
        return null;
    }

}
