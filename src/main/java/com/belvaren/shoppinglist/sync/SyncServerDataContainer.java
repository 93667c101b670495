/*
 * Holds a server reply for list sync, parsed with Gson: changed lists, ids of removed lists, an id
 * remap, and an error code with its message.
 */
package com.belvaren.shoppinglist.sync;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

@SuppressWarnings("unused")
public class SyncServerDataContainer {
	private Map<Long, Long> remap;
	/**
	 * The JSON key is removedLists, while the field and its getter use the shorter name.
	 */
	@SerializedName("removedLists")
	private long[] removed;
	private ListSyncInfo[] changedLists;
	private int errorCode;
	private String errorMessage;
	
	public Map<Long, Long> getRemap() {
		return remap;
	}
	public long[] getRemoved() { return removed; }
	public ListSyncInfo[] getChangedLists() { return changedLists; }
	/**
	 * Tests the argument rather than this; true only when changed lists, remap and removed ids are
	 * each null or empty.
	 */
	public boolean isEmptyResult(SyncServerDataContainer container) {
		return ( container.getChangedLists() == null || container.getChangedLists().length == 0)
			   && ( container.getRemap() == null || container.getRemap().isEmpty())
			   && ( container.getRemoved() == null || container.getRemoved().length == 0);
	}
	public int getErrorCode() { return errorCode; }
	public String getErrorMessage() { return errorMessage; }
}
