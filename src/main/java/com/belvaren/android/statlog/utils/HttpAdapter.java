package com.belvaren.android.statlog.utils;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class HttpAdapter {
	public void httpJsonPostRequest(JSONObject json, String url) {
		HttpClient httpClient = new DefaultHttpClient();

		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000); // Timeout
																			// Limit

		StringEntity stringEntity;
		try {
			HttpPost httpPost = new HttpPost(url);

			stringEntity = new StringEntity(json.toString());
			stringEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/json"));

			httpPost.setEntity(stringEntity);

			HttpResponse httpResponse = httpClient.execute(httpPost);

			if (httpResponse == null) {
				Log.i("STATLOG", "Remote host is unavailable");
			}
		} catch (Exception e) {
			Log.e("STATLOG", "StatLogHttp.httpJsonRequest " + e.toString());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}	
}
