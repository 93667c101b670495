/*
 * Holds one friend entry parsed from JSON: uid and net are required, name and photo are optional.
 */
package com.belvaren.social.web;

import org.json.JSONObject;

public class Friend{
	String mName;
	String mNet;
	String mPhotoUrl;
	String mUid;
	public void parse(JSONObject json)throws Exception{
		mUid = json.getString("uid");
		// Missing name parts become empty strings, so a friend with neither name gets a single
		// space.
		mName = json.optString("firstName")+" "+json.optString("lastName");
		mNet = json.getString("net");
		mPhotoUrl = json.optString("photo");
	}
	public String getUid(){
		return mUid;
	}
	public String getName(){
		return mName;
	}
	public String getNet(){
		return mNet;
	}
	public String getPhotoUrl(){
		return mPhotoUrl;
	}
}
