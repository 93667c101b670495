/*
 * Gson builds items from a JSON object whose values are booleans; items stays null if the key is
 * missing.
 */
package com.belvaren.shoppinglist.web;

import java.util.Map;

public class ShareListEntity {
	
	private int errorCode;
	private String errorMessage;
	private Map<String, Boolean> items;
	
	public int getErrorCode() {
		return errorCode;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public Map<String, Boolean> getItems() {
		return items;
	}

}
