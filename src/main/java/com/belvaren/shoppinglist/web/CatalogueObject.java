package com.belvaren.shoppinglist.web;

public class CatalogueObject {
	
	private String name;
	private String category;
	
	public String getName() {
		return name;
	}
	
	public String getCategory() {
		return category;
	}

}
