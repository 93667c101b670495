package com.belvaren.sdk.monetization.paypal;

import android.content.Intent;

import com.belvaren.sdk.monetization.BillingService;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;
import com.belvaren.sdk.monetization.PurchaseListener;
import com.belvaren.sdk.monetization.SDKServerResponseInfo;
import com.paypal.android.MEP.PayPalResultDelegate;

import java.io.Serializable;

/**
 * Result of the PayPal checkout; it goes to PayPalManager through BillingService.
 */
public class ResultDelegate implements PayPalResultDelegate, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The result reaches the listener of PayPalManager.
     */
    public ResultDelegate(PurchaseListener listener) {
    }

    @Override
    public void onPaymentSucceeded(String payKey, String paymentStatus) {
        SDKServerResponseInfo info = new SDKServerResponseInfo();
        info.paymentMethod = PaymentMethod.PAYPAL;
        info.paymentState = PaymentState.MONEY_CHARGED;
        info.orderId = payKey;

        Intent intent = new Intent(PayPalManager.ACTION_PAYPAL_EVENT_RECEIVED);
        intent.setClass(PayPalManager.getContext(), BillingService.class);
        intent.putExtra("payKey", payKey);
        intent.putExtra("successful", true);
        intent.putExtra("description", paymentStatus);
        intent.putExtra("info", info);
        PayPalManager.getContext().startService(intent);
    }
}
