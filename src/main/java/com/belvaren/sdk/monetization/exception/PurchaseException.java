/*
 * A checked exception for purchase failures that can carry an ErrorCode beside its message; the
 * code is package-visible and is set only by the two-argument constructor.
 */
package com.belvaren.sdk.monetization.exception;

public class PurchaseException extends Exception {

	private static final long serialVersionUID = 1L;
    ErrorCode errorCode;
    
    public enum ErrorCode {
        UNDEFINED,
        MARKET_LICENSE_IS_NOT_ACCEPTED,
        INVALID_CURRENCY,
        NO_INTERNET_CONNECTION,
        UNREGISTERED_LISTENER,
        CONFIGURATION_ERROR,
        INVALID_SUBSCRIPTION_PERIOD,
        SUBSCRIPTION_ALREADY_EXISTS,
        SUBSCRIPTION_IS_NOT_FOUND
    }
    
    public PurchaseException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Leaves errorCode null, so getErrorCode callers must handle null; it is not defaulted to
     * UNDEFINED.
     */
    public PurchaseException(String message) {
        super(message);
    }
    
	public ErrorCode getErrorCode() {
        return errorCode;
    }

}
