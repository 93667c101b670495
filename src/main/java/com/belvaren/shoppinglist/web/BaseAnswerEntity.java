/*
 * Gson fills both fields from JSON keys of the same name; keys that are absent leave 0 and null.
 */
package com.belvaren.shoppinglist.web;

public class BaseAnswerEntity {
	
	private int errorCode;
	private String errorMessage;
	
	public int getErrorCode() {
		return errorCode;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
}
