/*
 * Reads a URL from data.url after the shared error check.
 */
package com.belvaren.social.web;

import org.json.JSONObject;

public class UrlEntity extends SocialEntity{
	String url;
	public String getUrl(){
		return url;
	}
	@Override
	public void parse(JSONObject json)throws Exception {
		super.parse(json);
		url = json.getJSONObject("data").getString("url");

	}


}
