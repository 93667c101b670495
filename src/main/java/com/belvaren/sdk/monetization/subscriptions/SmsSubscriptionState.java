package com.belvaren.sdk.monetization.subscriptions;

public enum SmsSubscriptionState {
	/**
	 * processAllSubscriptions leaves UNDEFINED and INACTIVE untouched.
	 */
	UNDEFINED,
	START_TRIAL, // start trial, donate later within confirmation notifications
	ACTIVE, // post donate
	ACTIVE_LAST_DAY, // last day => make donate this day
	TRIAL_TEMP_NO_MONEY, // start of temp trial
	INACTIVE
}
