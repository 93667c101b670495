/*
 * Payment channels whose availability Monetization checks one by one.
 */
package com.belvaren.sdk.monetization;

public enum PaymentMethod {
	SMS, 
	GOOGLE_APP_IN, 
	PAYPAL, 
	AMAZON
}
