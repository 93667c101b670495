/*
 * Gson fills errorCode, errorMessage and the nested list object from JSON keys of the same name;
 * list is null when the key is absent.
 */
package com.belvaren.shoppinglist.web;

import com.belvaren.shoppinglist.sync.ListSyncInfo;

public class ShareAcceptEntity {
	
	private int errorCode;
	private String errorMessage;
	private ListSyncInfo list;
	
	public ListSyncInfo getList() {
		return list;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

}
