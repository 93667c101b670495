/*
 * Performs HTTP GET and POST requests and image downloads. The async variants start a new thread
 * per request and run the blocking versions on it, so callbacks fire on that background thread.
 * Each blocking request hands the open response stream to onResult, then closes the stream and
 * consumes the entity, so the callback must read the stream before returning.
 */
package com.belvaren.social.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class ConnectionManager {
	/**
	 * Receives the response body stream or the failure for a request.
	 */
	public static interface RequestCallback {
		void onResult(InputStream result);

		void onError(Throwable error);
	}

	/**
	 * Builds a new client on every call, so no connection state is shared between requests.
	 */
	private static HttpClient getClient() {
		return new DefaultHttpClient();
	}

	public static void executePostRequestAsync(final String baseUrl, final List<NameValuePair> params,
			final RequestCallback callback) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				executePostRequest(baseUrl, params, callback);

			}
		}).start();
	}

	public static void executeGetRequestAsync(final String baseUrl,
			final RequestCallback callback) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				executeGetRequest(baseUrl, callback);

			}
		}).start();
	}

	public static void executePostRequest(String baseUrl,
			List<NameValuePair> params, RequestCallback callback) {

		HttpPost httpPost = new HttpPost(baseUrl);
		System.out.println("post "+baseUrl + " :>>"+params);
		InputStream inputStream = null;
		HttpEntity entity = null;

		try {
			// Parameters are sent form-encoded as UTF-8, e.g. name=a b becomes name=a+b.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = getClient().execute(httpPost);
			entity = response.getEntity();
			inputStream = entity.getContent();
			// The stream is valid only during this call. An exception thrown by onResult is caught
			// below and also reported through onError.
			callback.onResult(inputStream);

		} catch (Exception e) {
			// Any failure, including a runtime exception, is wrapped in an IOException that
			// carries the original as its cause.
			IOException error = new IOException("Couldn't get result: "
					+ e.getMessage());
			error.initCause(e);
			callback.onError(error);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception squish) {
				}
			}
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
				}
			}
		}
	}

	public static void executeGetRequest(String baseUrl, RequestCallback callback) {

		HttpGet httpGet = new HttpGet(baseUrl);
		System.out.println("get "+baseUrl);
		InputStream inputStream = null;
		HttpEntity entity = null;

		try {
			HttpResponse response = getClient().execute(httpGet);
			entity = response.getEntity();
			inputStream = entity.getContent();
			callback.onResult(inputStream);

		} catch (Exception e) {
			IOException error = new IOException("Couldn't get result: "
					+ e.getMessage());
			error.initCause(e);
			callback.onError(error);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception squish) {
				}
			}
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
				}
			}
		}

	}

	/** Close Stream safely **/
	public static void closeStream(Closeable stream){
		if (stream!= null){
			try {
				stream.close();
			} catch (IOException e) {
				Log.e("IO", "Could not close stream",e);
			}
		}
	}

	/**
	 * Copy the content of the input stream into the output stream, using a temporary byte array buffer whose size is defined by {@link #IO_BUFFER_SIZE}.
	 * @param in The input stream to copy from.
	 * @param out The output stream to copy to.
	 * @throws IOException If any error occurs during the copy.
	 */
	public static void copy( InputStream in, OutputStream out )throws IOException
	{
		// Reads chunks of up to IO_BUFFER_SIZE bytes until end of stream and writes only the bytes
		// actually read; neither stream is closed here.
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ( (read = in.read(b)) != -1 )
		{
			out.write(b, 0, read);
		}
	}


	public static final int IO_BUFFER_SIZE = 4 * 1024;

	public static Bitmap getImageBitmap(String url) 
	{
		Bitmap bm = null;
		// A null or empty URL returns null without touching the network.
		if (TextUtils.isEmpty(url)){
			return bm;
		}
		InputStream in = null;
		OutputStream out = null;

		try {
			in = new BufferedInputStream(new URL(url).openStream(), IO_BUFFER_SIZE);

			// The whole image is buffered in memory before decoding; e.g. a 10,000-byte file takes
			// at least three reads of up to 4096 bytes.
			final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
			copy(in, out);
			// Flushing pushes the buffered bytes into dataStream; without it toByteArray could
			// miss the tail.
			out.flush();

			final byte[] data = dataStream.toByteArray();
			// Yields null if the bytes are not a decodable image.
			bm = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Throwable e) {
			// Any Throwable, including running out of memory, is logged and null is returned.
			Log.e("IO", "Could not load image: " + url,e);
		} finally {
			closeStream(in);
			closeStream(out);
		}
		return bm;



	}


}
