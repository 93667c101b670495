/*
 * Serializable set of public fields describing one purchase result: store order and signature
 * data, product, payment state and method, and the local transaction-storage record id.
 */
package com.belvaren.sdk.monetization;

import java.io.Serializable;

public class SDKServerResponseInfo implements Serializable{
    private static final long serialVersionUID = 1L;
    public String orderId;
    public String signedData;
    public String signature;
    public long purchaseTime;
    public PaymentState paymentState;
    public String developerPayload;
    public String productId;
    public String productName;
    public Long transactionStorageRecordId;
    public PaymentMethod paymentMethod;
}
