/*
 * Carries a cost sync reply from the server: cost items, an id remap, a sequence number, and an
 * error code with its message.
 */
package com.belvaren.shoppinglist.sync;

import com.belvaren.android.shoplist.CostInfo;

import java.util.Map;

public class SyncCostsServerContainer {
	private Map<Long, Long> remap;
	private long sequence;
	private CostInfo[] items;
	private int errorCode;
	private String errorMessage;
	
	public Map<Long, Long> getRemap() {
		return remap;
	}
	public long getSequence() { return sequence; }
	public CostInfo[] getItems() { return items; }
	public int getErrorCode() { return errorCode; }
	public String getErrorMessage() { return errorMessage; }
	/**
	 * Tests the argument, not this object; true only when items and remap are each null or empty,
	 * so a reply carrying only a new sequence still counts as empty.
	 */
	public boolean isEmptyResult(SyncCostsServerContainer container) {
		return ( container.getItems() == null || container.getItems().length == 0)
				&& ( container.getRemap() == null || container.getRemap().isEmpty());
	}
	

}
