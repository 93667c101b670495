/*
 * Plain mutable record for one subscription, with a getter and a setter per field and no
 * validation or defaults beyond Java's. SubscriptionActivity receives one from
 * SubscriptionsDbAdapter.findSubscription, and SubscriptionActivityResources reads its next date,
 * price, currency and name to fill message templates.
 */
package com.belvaren.sdk.monetization.subscriptions;

public class SubscriptionInfo {
    /**
     * Numeric id kept apart from the string subscriptionId; SubscriptionActivity looks records up
     * and cancels them by the string id.
     */
    private  int id;
    private  String subscriptionId;                  //id of subscription
    /**
     * Boxed, so it can be null; getResource unboxes it and needs it set whenever a subscription is
     * passed.
     */
    private  Long nextDate;                   //next prolongation date in millis
    private  SmsSubscriptionState state;               //state
    private  String subscriptionName;        //subscription name
    /**
     * Shown to users divided by 100.0, so 250 displays as "2.5".
     */
    private  int price;                        //price in cents
    private  String currency;                  //currency
    private  int period;
    private  SubscriptionPeriodType periodType;
    /**
     * Boxed like nextDate, so null is possible and callers must check before unboxing.
     */
    private  Long subscriptionPeriodEnds;
    /**
     * These two flags and state are set independently; nothing here keeps them consistent.
     */
    private  boolean subscriptionIsStopped;
    private  boolean subscriptionActiveAndPaid;


    public String getCurrency() {
        return currency;
    }

    public int getId() {
        return id;
    }

    public Long getNextDate() {
        return nextDate;
    }

    public int getPeriod() {
        return period;
    }

    public SubscriptionPeriodType getPeriodType() {
        return periodType;
    }

    public int getPrice() {
        return price;
    }

    public SmsSubscriptionState getState() {
        return state;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getSubscriptionName() {
        return subscriptionName;
    }

    public Long getSubscriptionPeriodEnds() {
        return subscriptionPeriodEnds;
    }

    public boolean isSubscriptionActiveAndPaid() {
        return subscriptionActiveAndPaid;
    }

    public boolean isSubscriptionIsStopped() {
        return subscriptionIsStopped;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNextDate(Long nextDate) {
        this.nextDate = nextDate;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public void setPeriodType(SubscriptionPeriodType periodType) {
        this.periodType = periodType;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setState(SmsSubscriptionState state) {
        this.state = state;
    }

    public void setSubscriptionActiveAndPaid(boolean subscriptionActiveAndPaid) {
        this.subscriptionActiveAndPaid = subscriptionActiveAndPaid;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public void setSubscriptionIsStopped(boolean subscriptionIsStopped) {
        this.subscriptionIsStopped = subscriptionIsStopped;
    }

    public void setSubscriptionName(String subscriptionName) {
        this.subscriptionName = subscriptionName;
    }

    public void setSubscriptionPeriodEnds(Long subscriptionPeriodEnds) {
        this.subscriptionPeriodEnds = subscriptionPeriodEnds;
    }
}
