package com.belvaren.android.shoplist.statistics;

import android.content.Context;
import android.text.TextUtils;

import com.belvaren.mshopping.network.AsyncTask;
import com.belvaren.mshopping.network.HttpConnectionManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Stand-in for the push/ad message service: asks the address in system property
 * shoplist.push.url (GET with lang, country, city) and hands the answer to the callback, on a
 * pool thread. With no address set it asks nothing and answers nothing.
 */
public class IFreePushController {

	public static void getNotification(Context context, String country, String city, String language,
			AsyncTask callback) {
		String url = System.getProperty("shoplist.push.url");
		if (TextUtils.isEmpty(url)) {
			return;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (language != null) {
			params.add(new BasicNameValuePair("lang", language));
		}
		if (country != null) {
			params.add(new BasicNameValuePair("country", country));
		}
		if (city != null) {
			params.add(new BasicNameValuePair("city", city));
		}
		HttpConnectionManager.executeGetRequestAsync(url, params, callback);
	}
}
