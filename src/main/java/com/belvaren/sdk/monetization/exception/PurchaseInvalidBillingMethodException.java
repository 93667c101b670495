/*
 * A PurchaseException for a billing method that cannot be used; its error code stays null.
 */
package com.belvaren.sdk.monetization.exception;

public class PurchaseInvalidBillingMethodException extends PurchaseException{
	private static final long serialVersionUID = 1L;

	public PurchaseInvalidBillingMethodException(String message){
		super(message);
	}
}
