package com.belvaren.shoppinglist.util;

import android.content.Intent;
import android.os.Bundle;

public final class FragmentUtils {

	private FragmentUtils() {
	}

	/**
	 * The intent's extras as fragment arguments; an intent without extras gives an empty bundle.
	 */
	public static Bundle intentToFragmentArguments(Intent intent) {
		Bundle arguments = new Bundle();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			arguments.putAll(extras);
		}
		return arguments;
	}
}
