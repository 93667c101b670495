/*
 * Connector that recognises a completed sign-in by its redirect URL, extracts the code from it and
 * posts it once. The flag stays set until clearAlreadyPostedFlag is called, and both methods are
 * synchronized so checking and setting it happen as one step.
 */
package com.belvaren.social;

import android.content.Context;

import com.belvaren.social.utils.AuthWatcher;

public class FacebookConnector extends SocialConnector {

    private boolean isAlreadyPosted;

    public FacebookConnector(Context context, String apiKey) {
        super(context, apiKey);
    }

    @Override
    protected String getNetwork() {
        return Constants.FACEBOOK;
    }

    @Override
    protected synchronized boolean isBrowserAuthenticated(String url, boolean stopPageLoading, AuthWatcher callback) {

        // Returns true only when this call posted a code, while repeat or unrelated URLs return
        // false.
        boolean result = true;

        if (!isAlreadyPosted && url.startsWith(Constants.FACEBOOK_URL_SUCCESS)) {
            isAlreadyPosted = true;
            // The code lies between the first '=' and the last '#', or the end without one. For
            // example, "...?code=XYZ#_" gives "XYZ".
            int index = url.indexOf("=");
            url = url.substring(index + 1);
            index = url.lastIndexOf("#");
            if (index >= 0) {
                url = url.substring(0, index);
            }
            postAutheticationCode(url, callback);
        } else {
            result = false;
        }
        return result;
    }
    
    @Override
    public synchronized void clearAlreadyPostedFlag() {
        isAlreadyPosted = false;
    }
}
