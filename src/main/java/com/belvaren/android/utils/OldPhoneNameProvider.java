package com.belvaren.android.utils;

import android.content.Context;
import android.provider.Contacts;

public class OldPhoneNameProvider extends PhoneNameProvider {
	@Override
	public String getName(Context context, String phone) {
		return getName(context, Contacts.Phones.CONTENT_FILTER_URL, 
				"name", phone);
	}
}
