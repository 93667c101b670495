/*
 * Contract for objects that fill themselves from raw response bytes.
 */
package com.belvaren.android.utils.data;

import android.content.Context;

public interface Entity {
	
	void parse(Context context, final byte[] result) throws Exception;

}
