/*
 * Sends URL-encoded POST requests with a new DefaultHttpClient, on either a plain Thread or an
 * AsyncTask, and feeds the response body to a RequestCallback. Any exception along the way is
 * turned into an onError call.
 */
package com.belvaren.shoppinglist.web;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class ConnectionManager {
	
	private static HttpClient getClient() {
		return new DefaultHttpClient();
	}
	
	public static void executePostRequestAsync(final String baseUrl, 
		final List<NameValuePair> params, final RequestCallback callback) {
		// The callback runs on this new thread, so handlers have to move any UI work to the main
		// thread themselves.
		new Thread(new Runnable() {

			@Override
			public void run() {
				executePostRequest(baseUrl, params, callback);
			}

		}).start();
	}
	
	/**
	 * Returns the started task so callers can cancel it; the callback still runs inside
	 * doInBackground, not on the UI thread.
	 */
	public static AsyncTask executePostRequestAsyncWithTask(final String baseUrl, final List<NameValuePair> params, final RequestCallback callback) {
		AsyncTask task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... param) {
				executePostRequest(baseUrl, params, callback);
				return null;
			}
		};
		task.execute();
		return task;
	}
	
	public static void executePostRequest(String baseUrl, List<NameValuePair> params, RequestCallback callback) {
		HttpPost httpPost = new HttpPost(baseUrl);
		HttpEntity entity = null;
		InputStream input = null;
		try {
			// Add your data
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// The HTTP status is not checked; whatever body comes back goes to onResult.
			HttpResponse resp = getClient().execute(httpPost);
			entity = resp.getEntity();
			input = entity.getContent();
			// The stream is open only until onResult returns, after which the finally block closes
			// it.
			callback.onResult(input);
		} catch (final Exception e) {
			IOException exception = new IOException("Couldn't get result: " + e.getMessage());
			exception.initCause(e);
			callback.onError(exception);
		} finally {
			if (input != null) try {
				input.close();
			} catch (Exception e) {}
			if (entity != null) try {
				entity.consumeContent();
			} catch (IOException e) {}
		}
	}
	
	/**
	 * This is the request callback.
	 */
	public static interface RequestCallback {
		public void onResult(InputStream stream);
		public void onError(Throwable thrown);
	}
	
}
