package com.belvaren.android.shoplist.statistics;

import android.content.Context;

import com.belvaren.android.utils.data.JsonEntity;

import org.json.JSONObject;

/**
 * A message of the push service: HTML content, or none.
 */
public class PushNotificationEntity extends JsonEntity {
	private String content;

	public String getContent() {
		return content;
	}

	@Override
	public void parse(Context context, JSONObject json) throws Exception {
		content = json.optString("content", null);
	}

}
