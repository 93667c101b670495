/*
 * Mutable holder for a tariff: a currency and amount, plus a service number and prefix. It also
 * keeps a separate amount and currency pair for the original currency. The four-argument
 * constructor fills only the first four fields. The original-currency pair stays null until its
 * setters are called.
 */
package com.belvaren.sdk.monetization;

/**
 * Represents a tariff in the application.
 */
public class Tariff {
    /**
     * These four fields are package-private, so classes in this package can read or change them
     * directly without the setters.
     */
    String currency;

    /**
     * Boxed, so an unset amount is null, and unboxing it into an int throws NullPointerException.
     */
    Integer amount;
    String serviceNumber;
    String prefix;

    private Integer amountInOriginalCurrency;
    private String originalCurrency;

    public Tariff() {
    }

    public Tariff(String aCurrency, Integer aAmount,
                  String aServiceNumber, String aPrefix) {
        currency = aCurrency;
        amount = aAmount;

        serviceNumber = aServiceNumber;
        prefix = aPrefix;
    }

    public Integer getAmount() {
        return amount;
    }

    public Integer getAmountInOriginalCurrency() {
        return amountInOriginalCurrency;
    }

    public String getCurrency() {
        return currency;
    }

    public String getOriginalCurrency() {
        return originalCurrency;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public void setAmountInOriginalCurrency(Integer amountInOriginalCurrency) {
        this.amountInOriginalCurrency = amountInOriginalCurrency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setOriginalCurrency(String originalCurrency) {
        this.originalCurrency = originalCurrency;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }
}
