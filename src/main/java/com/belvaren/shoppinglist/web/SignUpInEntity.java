package com.belvaren.shoppinglist.web;

@SuppressWarnings("unused")
public class SignUpInEntity {
	
	private int errorCode;
	private String errorMessage;
	private String token;
	
	public int getErrorCode() {
		return errorCode;
	}
	
	public String getToken() {
		return token;
	}

}
