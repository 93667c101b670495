/*
 * Contract for objects that fill themselves from a JSON object and may throw.
 */
package com.belvaren.social.utils;

import org.json.JSONObject;

public interface JsonEntity {
	void parse(JSONObject json)throws Exception;

}
