package com.belvaren.sdk.monetization.amazon;

import com.belvaren.sdk.monetization.PaymentState;

import java.io.Serializable;

/**
 * Purchase data sent to the SDK server and passed on to BillingService.
 */
public class SDKServerAmazonResponseInfo implements Serializable {
	/**
	 * Serializable so that the object can be put into the "info" Intent extra sent to
	 * BillingService.
	 */
	private static final long serialVersionUID = 1L;
	public String requestId;
	public String amazonUserId;
	public String productId;
	public Long transactionStorageRecordId;
	public PaymentState paymentState;
	public String productName;
	public String metaInfo;
}
