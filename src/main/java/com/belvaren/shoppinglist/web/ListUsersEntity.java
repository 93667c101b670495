/*
 * Gson fills these fields from the reply; users stays null and errorCode stays 0 when the JSON
 * omits them.
 */
package com.belvaren.shoppinglist.web;

public class ListUsersEntity {
	
	private String[] users;
	private int errorCode;
	private String errorMessage;
	
	public String[] getUsers() {
		return users;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

}
