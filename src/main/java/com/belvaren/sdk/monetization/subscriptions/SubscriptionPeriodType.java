/*
 * Units a subscription period can be measured in, stored in SubscriptionInfo as periodType.
 */
package com.belvaren.sdk.monetization.subscriptions;

public enum SubscriptionPeriodType {
    SECONDS,DAILY,MONTHLY, YEARLY;
}
