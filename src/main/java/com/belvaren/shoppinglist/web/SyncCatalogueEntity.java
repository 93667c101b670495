/*
 * Gson fills these fields from JSON keys of the same name; version defaults to 0, and lang,
 * errorMessage and items default to null when the reply omits them.
 */
package com.belvaren.shoppinglist.web;

public class SyncCatalogueEntity {
	
	private int errorCode;
	private String errorMessage;
	private String lang;
	private long version;
	private CatalogueObject[] items;
	
	public CatalogueObject[] getItems() {
		return items;
	}
	
	public long getVersion() {
		return version;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public String getLang() {
		return lang;
	}

}
