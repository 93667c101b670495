/*
 * Serializable holder for one SMS server response: payment state, payment method, transaction id,
 * product name and meta info.
 */
package com.belvaren.sdk.monetization;

import java.io.Serializable;

public class SmsServerResponseInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public PaymentState paymentState;
    public PaymentMethod paymentMethod;
    public String transactionId;
    public String productName;
    public String metaInfo;
}
