package com.belvaren.android.utils;

import android.content.Context;
import android.provider.ContactsContract;

public class NewPhoneNameProvider extends PhoneNameProvider {
	@Override
	public String getName(Context context, String phone) {
		return getName(context, ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
				ContactsContract.PhoneLookup.DISPLAY_NAME, phone);
	}
}
