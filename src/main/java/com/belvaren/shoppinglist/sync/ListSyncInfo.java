/*
 * Holds one shopping list as exchanged during sync: its server id, name, items, an id remap,
 * language, sequence, sender and share count, plus a local id the client sets after storing it.
 * Instances arrive inside SyncServerDataContainer, which is read with Gson, so most fields have
 * only getters.
 */
package com.belvaren.shoppinglist.sync;

import com.belvaren.android.shoplist.PurchaseListItem;

import java.util.Map;

@SuppressWarnings("unused")
public class ListSyncInfo {
	private long id;
	private String name;
	private PurchaseListItem[] items;
	private Map<Long, Long> remap;
	private String lang;
	private int sequence;
	private boolean sent;
	private String sender;
	private long localId;
	
	private int shares;
	public long getId() { return id; }
	public int getSequence() { return sequence; }
	public String getName() { return name; }
	@SuppressWarnings("UnusedDeclaration")
	public int getColor() { return 0; }
	public void setName(String name) { this.name = name; }
	public PurchaseListItem[] getItems() { return items; }
	public Map<Long, Long> getRemap() { return remap; }
	public String getLang() { return lang; }
	public int getShares() { return shares; }
	/**
	 * Returns the sent field under this name, not a separately stored flag.
	 */
	public boolean getNewListFlag() { return sent; }
	public String getSender() { return sender; }
	public long getLocalId() { return localId; }
	public void setLocalId(long localId) { this.localId = localId; }
	
	


}
