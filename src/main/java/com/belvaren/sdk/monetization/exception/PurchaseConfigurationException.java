/*
 * A PurchaseException raised when purchase setup is invalid; its constructor leaves the error code
 * null.
 */
package com.belvaren.sdk.monetization.exception;

public class PurchaseConfigurationException extends PurchaseException{

	private static final long serialVersionUID = 1L;

	public PurchaseConfigurationException(String message) {
        super (message);
	}
}
