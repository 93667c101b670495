/*
 * Reads the access token from data.accessToken once the base error check passes.
 */
package com.belvaren.social.web;

import org.json.JSONObject;

public class UidEntity extends SocialEntity{
	private String token;
	public String getToken(){
		return token;
	}
	@Override
	public void parse(JSONObject json)throws Exception {
		super.parse(json);
		token = json.getJSONObject("data").getString("accessToken");
	}

}
