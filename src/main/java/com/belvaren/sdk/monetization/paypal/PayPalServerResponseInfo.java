/*
 * Serializable payload for PayPal payment events, sent to BillingService in an intent's info extra
 * and read back by tryToProcessPayPalMessage for the listener.
 */
package com.belvaren.sdk.monetization.paypal;

import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;

import java.io.Serializable;

public class PayPalServerResponseInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public PaymentMethod paymentMethod;
    public PaymentState paymentState;

    public String transactionId;
    public String invoiceId;
    public long purchaseTime;
    public String metaInfo;
}
