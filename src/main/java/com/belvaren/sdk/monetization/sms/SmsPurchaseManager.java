package com.belvaren.sdk.monetization.sms;

import android.content.Context;
import android.content.Intent;

import com.belvaren.sdk.monetization.BillingManagerHelper;
import com.belvaren.sdk.monetization.DonateDataService;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PurchaseListener;
import com.belvaren.sdk.monetization.Tariff;
import com.belvaren.sdk.monetization.db.DonateDatabaseHelper;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.belvaren.sdk.monetization.exception.PurchaseInvalidBillingMethodException;

import java.util.UUID;

/**
 * Starts SMS payments: DonateDataService sends the SMS to the service number of the nearest
 * tariff and follows the transaction.
 */
public class SmsPurchaseManager {
    private Context context;
    private PurchaseListener listener;

    /**
     * Context and listener stay null with this constructor; used for answers of the retry queue.
     */
    public SmsPurchaseManager() {
    }

    public SmsPurchaseManager(Context context, PurchaseListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * @param guid transaction id to use, or null for a new one
     * @return the transaction id, which the answer SMS carries
     */
    public String smsPay(String countryPrefix, Integer amount, String guid, String metaInfo) throws PurchaseException {
        Tariff tariff;
        DonateDatabaseHelper dbHelper = new DonateDatabaseHelper(context);
        try {
            tariff = dbHelper.getNearestTariff(countryPrefix, amount);
        } finally {
            dbHelper.close();
        }
        if (tariff == null) {
            throw new PurchaseInvalidBillingMethodException("SMS payment method is not available: no tariff for " + countryPrefix);
        }
        String uuid = guid != null ? guid : UUID.randomUUID().toString();
        DonateDataService.addPurchaseListener(uuid, listener);

        Intent intent = new Intent("com.belvaren.sdk.monetization.SMS.SEND_COMMAND");
        intent.setClass(context, DonateDataService.class);
        intent.putExtra("uuid", uuid);
        intent.putExtra("phone", tariff.getServiceNumber());
        intent.putExtra("body", tariff.getPrefix() + " " + uuid);
        intent.putExtra("meta_info", metaInfo);
        context.startService(intent);
        return uuid;
    }

    public boolean unregisterListener(PurchaseListener listener) {
        boolean registered = DonateDataService.purchaseListeners.containsValue(listener);
        DonateDataService.removePurchaseListener(listener);
        return registered;
    }

    public void processHttpCall(Context context, String url, String result, int notificationId) throws Exception {
        Monetization.info("SmsPurchaseManager.processHttpCall called for url: " + url + ", content: " + result + " notificationId: " + notificationId);
        BillingManagerHelper billingManagerHelper = new BillingManagerHelper(context, PaymentMethod.SMS);
        if ("{\"result\":\"confirmed\"}".equals(result)) {
            billingManagerHelper.setServerInformed(notificationId, true, true);
        } else if ("{\"result\":\"waiting\"}".equals(result)) {
            billingManagerHelper.setServerInformed(notificationId, true, false);
        }
    }
}
