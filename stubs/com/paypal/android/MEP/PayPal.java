/*
 * Stand-in for the PayPal Mobile Payments Library (MPL, com.paypal.android.MEP), which can't be had
 * here. Only the members the payments SDK uses. PayPal is not reachable: the library never gets
 * initialised, so a payment ends cancelled and nothing is paid.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal {
    private static PayPal instance;

    public static PayPal getInstance() {
        return instance;
    }

    public static PayPal initWithAppID(Context context, String appId, int server) {
        instance = new PayPal();
        return instance;
    }

    public void setLanguage(String language) {
    }

    public void setFeesPayer(int feesPayer) {
    }

    public void setShippingEnabled(boolean enabled) {
    }

    public void setDynamicAmountCalculationEnabled(boolean enabled) {
    }

    public boolean isLibraryInitialized() {
        return false;
    }

    public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate resultDelegate) {
        throw new IllegalStateException("PayPal library is not initialized");
    }
}
