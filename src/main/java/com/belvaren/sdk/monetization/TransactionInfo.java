/*
 * Mutable record of one payment transaction: its method, id, date, product name and meta info.
 * Five flags record whether the monetization server was informed, whether the application server
 * was informed, and whether money was charged. Two more of those flags record whether the Android
 * application was told about the charge and about the confirmation. The class only stores values
 * and does not order or link the flags, so callers must keep any progression between them.
 */
package com.belvaren.sdk.monetization;

import java.util.Date;

public class TransactionInfo {
    private PaymentMethod paymentMethod;
    private String transactionId;
    /**
     * The setter stores the Date reference it is given and the getter returns that same reference.
     * Because Date is mutable, changing the returned object changes this record.
     */
    private Date transactionDate;
    private String productName;
    /**
     * All five boolean flags are false on a new instance until a setter changes them.
     */
    private boolean monetizationServerInformed;
    private boolean applicationServerInformed;
    private boolean moneyCharged;
    private boolean androidApplicationInformedAboutMoneyCharged;
    private boolean androidApplicationInformedAboutConfirmation;
    /**
     * Free-form text carried with the transaction; it stays null until setMetaInfo is called.
     */
    private String metaInfo;

    public String getMetaInfo() {
        return metaInfo;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public String getProductName() {
        return productName;
    }

    public Date getTransactionDate() {
        return transactionDate;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public boolean isAndroidApplicationInformedAboutConfirmation() {
        return androidApplicationInformedAboutConfirmation;
    }

    public boolean isAndroidApplicationInformedAboutMoneyCharged() {
        return androidApplicationInformedAboutMoneyCharged;
    }

    public boolean isApplicationServerInformed() {
        return applicationServerInformed;
    }

    public boolean isMonetizationServerInformed() {
        return monetizationServerInformed;
    }

    public boolean isMoneyCharged() {
        return moneyCharged;
    }

    public void setAndroidApplicationInformedAboutConfirmation(
            boolean aAndroidApplicationInformedAboutConfirmation) {
        androidApplicationInformedAboutConfirmation = aAndroidApplicationInformedAboutConfirmation;
    }

    public void setAndroidApplicationInformedAboutMoneyCharged(
            boolean aAndroidApplicationInformedAboutMoneyCharged) {
        androidApplicationInformedAboutMoneyCharged = aAndroidApplicationInformedAboutMoneyCharged;
    }

    public void setApplicationServerInformed(boolean aApplicationServerInformed) {
        applicationServerInformed = aApplicationServerInformed;
    }

    public void setMetaInfo(String aMetaInfo) {
        metaInfo = aMetaInfo;
    }

    public void setMonetizationServerInformed(boolean aMonetizationServerInformed) {
        monetizationServerInformed = aMonetizationServerInformed;
    }

    public void setMoneyCharged(boolean aMoneyCharged) {
        moneyCharged = aMoneyCharged;
    }

    public void setPaymentMethod(PaymentMethod aPaymentMethod) {
        paymentMethod = aPaymentMethod;
    }

    public void setProductName(String aProductName) {
        productName = aProductName;
    }

    public void setTransactionDate(Date aTransactionDate) {
        transactionDate = aTransactionDate;
    }

    public void setTransactionId(String aTransactionId) {
        transactionId = aTransactionId;
    }
}
