/*
 * Stand-in for the PayPal Mobile Payments Library (MPL, com.paypal.android.MEP), which can't be had
 * here. Only the members the payments SDK uses. PayPal is not reachable: the library never gets
 * initialised, so a payment ends cancelled and nothing is paid.
 */
package com.paypal.android.MEP;

public interface PayPalResultDelegate {
    void onPaymentSucceeded(String payKey, String paymentStatus);
}
