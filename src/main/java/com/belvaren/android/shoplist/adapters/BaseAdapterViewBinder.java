package com.belvaren.android.shoplist.adapters;

import android.app.Activity;
import android.content.Context;

import com.belvaren.android.utils.Utils;

/**
 * Holds at most one item marked for removal. Zero means no item is marked.
 */
public abstract class BaseAdapterViewBinder {

	private Activity context;

	/**
	 * Id of item for removal
	 */
	private long removalId;

	public BaseAdapterViewBinder(Activity context) {
		this.context = context;
	}

	protected Context getContext() {
		return context;
	}

	public long getRemovalId() {
		return removalId;
	}

	/**
	 * Set item of list for removal
	 * 
	 * @param removalId
	 */
	public void setRemovalId(long removalId) {
		this.removalId = removalId;
	}

	/**
	 * Cancel item removal
	 */
	public void clearRemovalId() {
		// Since zero means "none", an item whose id is 0 can never count as marked.
		removalId = 0;
	}

	/**
	 * @return true if any of items had been set for removal
	 */
	public boolean hasRemovalId() {
		return removalId != 0;
	}

	/**
	 * Scales using this activity's resources.
	 */
	protected int getScaled(int src) {
		return Utils.getScaled(context.getResources(), src);
	}
}
