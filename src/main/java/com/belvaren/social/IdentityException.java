/*
 * Checked exception with the four standard constructors, carrying an optional message and cause.
 * It adds no fields or behaviour of its own.
 */
package com.belvaren.social;

public class IdentityException extends Exception {

    private static final long serialVersionUID = 8706266440895910590L;

    public IdentityException() {
        super();
    }

    public IdentityException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public IdentityException(String message) {
        super(message);
    }

    public IdentityException(Throwable throwable) {
        super(throwable);
    }
}
