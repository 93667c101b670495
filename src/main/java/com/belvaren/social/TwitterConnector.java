/*
 * Connector for the network id Constants.TWITTER: sign-in ends once the browser dialog reaches a
 * gateway page, and links are merged into the message text.
 */
package com.belvaren.social;

import android.content.Context;
import android.text.TextUtils;

import com.belvaren.social.utils.AuthWatcher;

public class TwitterConnector extends SocialConnector {

	public TwitterConnector(Context context, String apiKey) {		
		super(context, apiKey);			
	}

	@Override
	protected String getNetwork() {
		return Constants.TWITTER;
	}

	@Override
	protected boolean isBrowserAuthenticated(String url, boolean preventPageLoad, AuthWatcher callback) {
		// A finished load of any page under the gateway base counts as success; the callback is
		// called directly and no code is posted.
		if (!preventPageLoad && url.startsWith(gatewayBase() + "/")) {
			if (callback != null) {
				callback.onFinished(null);				
			}
			return true;
		}
		return false;
	}	

	/**
	 * Text is required here. For text Hi and link L the message becomes Hi L, and the empty link
	 * passed on means no link parameter is sent.
	 */
	@Override
	public void post(String text, String link, AuthWatcher callback) {
		if (TextUtils.isEmpty(text)) {
			throw new IllegalArgumentException();
		}
		// the link is sent as part of the message text
		super.post(TextUtils.isEmpty(link) ? text : text + " " + link, "", callback);
	}
}
