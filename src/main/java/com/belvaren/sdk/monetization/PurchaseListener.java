package com.belvaren.sdk.monetization;

/**
 * Receives the purchase events of every payment method. metaInfo is the tag the application passed
 * with the purchase.
 */
public interface PurchaseListener {
    void onPurchaseEventReceive(PaymentMethod paymentMethod, PaymentState state, String transactionId, String metaInfo);
}
