/*
 * Checked exception type that carries an optional detail message through to Exception.
 */
package com.belvaren.social.exceptions;

public class AuthException extends Exception {
	private static final long serialVersionUID = -3064372853215947011L;

	public AuthException() {
	}

	public AuthException(String detailMessage) {
		super(detailMessage);
	}
}
