/*
 * Collects the lists found in one sync into new and changed groups; hasChanges becomes true once
 * either group has an entry.
 */
package com.belvaren.shoppinglist.sync;

import java.util.ArrayList;

public class SyncResults {
	/**
	 * Both start empty and the getters hand out these same lists, so callers can change them.
	 */
	private ArrayList<ListSyncInfo> newLists = new ArrayList<ListSyncInfo>();
	private ArrayList<ListSyncInfo> changedLists = new ArrayList<ListSyncInfo>();
	public void addNewList(ListSyncInfo info) {
		newLists.add(info);
	}
	public void addChangedList(ListSyncInfo info) {
		changedLists.add(info);
	}
	public ArrayList<ListSyncInfo> getNewLists() { return newLists; }
	public ArrayList<ListSyncInfo> getChangedLists() { return changedLists; }
	public boolean hasChanges() {
		return  (!changedLists.isEmpty()) || (!newLists.isEmpty());
	}
	

}
