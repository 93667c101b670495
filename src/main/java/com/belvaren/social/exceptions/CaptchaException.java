/*
 * Carries the captcha id and image URL the gateway asked for; SocialConnector.post shows the image
 * and resends with the typed answer, and as an AuthException it keeps the token when reported.
 */
package com.belvaren.social.exceptions;

public class CaptchaException extends AuthException {
	private static final long serialVersionUID = -975349718672564896L;
	private String captchaUrl;
	private String captchaId;

	public CaptchaException(String captchaId, String captchaUrl) {
		super("captcha needed");
		this.captchaId = captchaId;
		this.captchaUrl = captchaUrl;
	}
	public String getCaptchaId(){
		return captchaId;
	}
	public String getCaptchaUrl(){
		return captchaUrl;
	}
}
