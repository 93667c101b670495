/*
 * A checked exception for internal failures with its own two-value ErrorCode; it is not a
 * PurchaseException, and its code is null when built from a message alone.
 */
package com.belvaren.sdk.monetization.exception;

public class PurchaseInternalException extends Exception {

	private static final long serialVersionUID = 1L;
    ErrorCode errorCode;
    
    public enum ErrorCode {
        UNDEFINED,
        HTTP_REQUEST_ALREADY_EXIST_IN_DB
    }
    
    public PurchaseInternalException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public PurchaseInternalException(String message) {
        super(message);
    }
    
	public ErrorCode getErrorCode() {
        return errorCode;
    }

}
