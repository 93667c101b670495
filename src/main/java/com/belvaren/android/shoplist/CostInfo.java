package com.belvaren.android.shoplist;

/**
 * A cost as the costs sync reads it with Gson; the field names are the JSON names the client
 * sends, the amount is sum and the date is in seconds.
 */
@SuppressWarnings("unused")
public class CostInfo {
	private long id;
	private String comment;
	private double sum;
	private String category;
	private long date;
	private String lang;

	public long getId() {
		return id;
	}

	public double getPrice() {
		return sum;
	}

	public String getComment() {
		return comment;
	}

	public String getCategory() {
		return category;
	}

	public long getDate() {
		return date;
	}

	public String getLang() {
		return lang;
	}
}
