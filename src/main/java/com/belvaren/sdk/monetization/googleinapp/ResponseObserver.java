package com.belvaren.sdk.monetization.googleinapp;

import android.app.Activity;
import android.app.PendingIntent;

import com.belvaren.sdk.monetization.SDKServerResponseInfo;

/**
 * Callbacks from BillingService, which InAppBillingManager registers for with registerObserver.
 */
public interface ResponseObserver {

    /**
     * InAppBillingManager sends purchaseIntent directly when currentActivity is null.
     */
    public void buyPageIntentResponse(final PendingIntent purchaseIntent, Activity currentActivity);
	
	/**
	 * This is used to get response about support of in-app billing server.
	 * @param supported true - is billing server supported, false - is not.
	 */
	public void onBillingSupported(boolean supported);

	/**
	 * In this method we sending results of requesting to send order to our server for procession.
	 * @param confirmed true - if the order was confirmed
	 * @param orderId
	 * @param responseInfo
	 */
	public void onServerConfirmReceived(boolean confirmed, String orderId, SDKServerResponseInfo responseInfo);

	/**
	 * In this method we sending results of requesting for purchase.
	 * @param responseInfo - this class encapsulates all information about the request.
	 */
	public void purchaseResponse(final SDKServerResponseInfo responseInfo);
}
