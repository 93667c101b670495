/*
 * Adapts the byte-level parse contract to JSON by turning the bytes into a JSONObject for the
 * subclass's parse; the constants label failure kinds for onError.
 */
package com.belvaren.android.utils.data;

import android.content.Context;

import org.json.JSONObject;

public abstract class JsonEntity implements Entity {

	public static final String PARSE_ERROR = "Parse";
	public static final String NOT_RESPOND_ERROR = "Server";
	public static final String FAVORITE_ERROR = "Favorite";

	@Override
	public void parse(final Context context, final byte[] result) throws Exception {
		// Uses the platform default charset; a null result throws NullPointerException here.
		final String content = new String(result);
		parse(context, new JSONObject(content));
	}

	public abstract void parse(Context context, JSONObject json) throws Exception;

}
