/*
 * Connector for Constants.VKONTAKTE: it reads the sign-in code from the browser's success redirect
 * and posts it once, guarded by a flag that clearAlreadyPostedFlag resets.
 */
package com.belvaren.social;

import android.content.Context;

import com.belvaren.social.utils.AuthWatcher;

public class VkontakteConnector extends SocialConnector {


	/**
	 * Set by the first success URL seen, so later page loads cannot post the code a second time.
	 */
	private boolean isAlreadyPosted;

	public VkontakteConnector(Context context, String apiKey) {
		super(context, apiKey);
	}

	@Override
	public synchronized void clearAlreadyPostedFlag() {
		this.isAlreadyPosted = false;
	}

	@Override
	protected String getNetwork() {
		return Constants.VKONTAKTE;
	}

	@Override
	protected boolean isBrowserAuthenticated(String url, boolean preventPageLoad, AuthWatcher callback) {
		if (!isAlreadyPosted && url.startsWith(Constants.VKONTAKTE_URL_SUCCESS)) {
			this.isAlreadyPosted = true;
			// Everything after the first = becomes the code, so a URL ending in ?code=abc with no
			// earlier = gives abc. The flag stays set even when no = is found.
			int idx = url.indexOf("=");

			if (idx >= 0) {
				String secretCode = url.substring(idx + 1, url.length());
				postAutheticationCode(secretCode, callback);
				return true;
			}
		}
		return false;
	}

}
