/*
 * Checks a JSON response for the two error shapes the service returns and turns them into typed
 * exceptions. Subclasses call it before reading their data, so an error response never reaches
 * field extraction.
 */
package com.belvaren.social.web;

import com.belvaren.social.exceptions.AuthException;
import com.belvaren.social.exceptions.BadTokenException;
import com.belvaren.social.exceptions.CaptchaException;
import com.belvaren.social.utils.JsonEntity;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialEntity implements JsonEntity {
	@Override
	public void parse(JSONObject json) throws Exception {
		if (json.has("error")){
			JSONObject iscError = json.getJSONObject("error");
			String errorType = iscError.getString("type");
			String errorMessage = iscError.optString("message");
			// Unknown user or invalid token maps to BadTokenException, client or user auth
			// failures to AuthException, and any other type to a plain Exception whose message is
			// the type.
			if ("ConnectUserNotFoundException".equals(errorType) || "ConnectInvalidAccessTokenException".equals(errorType)){
				throw new BadTokenException(errorMessage);
			}
			if ("ConnectClientAuthException".equals(errorType) || "ConnectUserAuthException".equals(errorType)){
				throw new AuthException(errorMessage);
			}
			throw new Exception(errorType);
		}
		if (json.has("apiErrors")){
			JSONArray array = json.getJSONArray("apiErrors");
			// Only the first entry is inspected; an empty array counts as success.
			if (array.length() != 0){
				JSONObject snError = array.getJSONObject(0);
				String errorType = snError.getString("type");
				String errorMessage = snError.optString("message");
				if ("ApiAuthFailedException".equals(errorType) || "ApiAuthRequiredException".equals(errorType)){
					throw new AuthException(errorMessage);
				}
				if ("ApiCaptchaIsNeededException".equals(errorType)){
					// Both captcha fields are required; if either is missing, getString throws a
					// JSONException instead.
					String url = snError.getString("captchaUrl");
					String captchaSid = snError.getString("captchaSid");
					System.out.println("[captcha error] got = "+captchaSid+"; rest = "+snError);
					throw new CaptchaException(captchaSid,url);
				}
				throw new Exception(errorType);

			}
		}

	}
}
