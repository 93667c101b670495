package com.belvaren.android.shoplist;

/**
 * An item of a shopping list. Also read by Gson from the list server, so the field names are the
 * JSON names of an item; id is then the server id, amount and price are kept as text.
 */
public class PurchaseListItem {
	private long id;
	private String name;
	private String comment;
	private String amount;
	private String measure;
	private String category;
	private String price;
	private boolean marked;
	private long listId;
	private long syncId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getSyncId() {
		return syncId;
	}

	public long getListId() {
		return listId;
	}

	public void setListId(long listId) {
		this.listId = listId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getMeasure() {
		return measure;
	}

	public void setMeasure(String measure) {
		this.measure = measure;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public boolean isMarked() {
		return marked;
	}
}
