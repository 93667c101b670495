/*
 * Prepares the SDK at application start without a purchase listener: it touches the subscription
 * manager, runs self-diagnostics, checks the promotion id, creates PayPal and Amazon managers with
 * null listeners and, outside unit-test mode, starts the HTTP synchronizer and task manager.
 * Constructors differ only in setting the forced promotion id first or the sandbox flag
 * afterwards.
 */
package com.belvaren.sdk.monetization;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.amazon.AmazonManager;
import com.belvaren.sdk.monetization.asynchttptask.AsyncHttpTaskManager;
import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.belvaren.sdk.monetization.paypal.PayPalManager;
import com.belvaren.sdk.monetization.subscriptions.SmsSubscriptionManager;

/**
 * Use that class for initialize monetization on application startup.
 */
public class MonetizationInitializer {

    /**
     * Replaced by every constructor call, so it holds the manager from the most recent
     * initialization.
     */
    static PayPalManager payPalManager;

    public MonetizationInitializer(Context context) throws PurchaseException {
        initializeServices(context);
    }

	/**
	 * @param testApplicationServer
	 *            whether sandbox mode is allowed
	 */
	public MonetizationInitializer(Context context, boolean testApplicationServer)
			throws PurchaseException {
        initializeServices(context);
		// Assigned after initializeServices returns, so the sandbox flag is unset during
		// initialization and stays unchanged if initialization throws.
		MonetizationConfiguration.sandBoxAllowed = testApplicationServer;
	}

    public MonetizationInitializer(String forcedPromotionId, Context context) throws PurchaseException {
        DonateServiceUtils.forcedPromotionId = forcedPromotionId;
        initializeServices(context);
    }

    private void initializeServices(Context context) throws PurchaseConfigurationException {
        SmsSubscriptionManager.touch(context);
        SelfDiagnostician.selfDiagnostic(context, getClass().getClassLoader());

        // If the promotion id cannot be obtained, PurchaseConfigurationException propagates out of
        // the constructor before any manager is created.
        new DonateServiceUtils(context).getPromotionId(); // checks the promotion id early
        payPalManager = new PayPalManager(context, null);
        if (!MonetizationConfiguration.unitTestMode) {
            new AsyncHttpSynchronizer(context);
            AsyncHttpTaskManager.getInstance(context);
        }
        // Amazon manager failures are only logged, so initialization still completes.
        try {
            new AmazonManager(context, null);
        } catch (Exception e) {
            Log.e(Monetization.TAG, "AmazonManager (in MonetizationInitializer) error", e);
        }
    }

	/**
	 * Sets the test mode
	 * @return whether the test application server is enabled
	 */
	public static boolean setTestMode(boolean value) {
		boolean oldValue = MonetizationConfiguration.isTestApplicationServerEnabled();
        MonetizationConfiguration.setTestMode(value);
		return oldValue;
	}

}
