/*
 * Stand-in for the PayPal Mobile Payments Library (MPL, com.paypal.android.MEP), which can't be had
 * here. Only the members the payments SDK uses. PayPal is not reachable: the library never gets
 * initialised, so a payment ends cancelled and nothing is paid.
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalPayment {

    public void setCurrencyType(String currencyType) {
    }

    public void setRecipient(String recipient) {
    }

    public void setSubtotal(BigDecimal subtotal) {
    }

    public void setPaymentType(int paymentType) {
    }

    public void setMerchantName(String merchantName) {
    }

    public void setDescription(String description) {
    }

    public void setCustomID(String customId) {
    }

    public void setIpnUrl(String ipnUrl) {
    }

    public void setMemo(String memo) {
    }
}
