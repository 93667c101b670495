/*
 * Checked exception that SocialConnector.processError treats as a rejected token, clearing all
 * sign-in state including the token, so the next authenticate starts over.
 */
package com.belvaren.social.exceptions;

public class BadTokenException extends Exception {
	private static final long serialVersionUID = 650615865612821090L;

	public BadTokenException() {
	}

	public BadTokenException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BadTokenException(String detailMessage) {
		super(detailMessage);
	}

	public BadTokenException(Throwable throwable) {
		super(throwable);
	}
}
