package com.belvaren.android.shoplist;

/**
 * A shopping list; color is an index into the list colours.
 */
public class ShopListItem {
	private long id;
	private String name;
	private int color;
	private String lang;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}
}
