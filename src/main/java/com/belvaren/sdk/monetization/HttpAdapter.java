/*
 * Fetches text with HTTP GET and returns the whole body as one string, with a test mode that
 * answers from queued stubs instead of the network. Stubs live in a static list shared by every
 * instance and are searched in insertion order. Each stub matches any URL containing its urlPart
 * and is used up by its first match. Outside test mode every call builds its own client through
 * ExcellentSSLSocketFactory and shuts it down when the call ends.
 */
package com.belvaren.sdk.monetization;

import android.util.Log;

import com.belvaren.sdk.monetization.exception.PurchaseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class HttpAdapter {
	
	/** For unit testing purposes only **/
	private static List<UnitTestStub> stubs = new ArrayList<UnitTestStub>();
	
	static final class UnitTestStub {
		public String urlPart = "";
		public String response = "";
	}
	
	/**
	 * First match wins: with stubs "status" then "status?id=1", a URL ending in status?id=1
	 * consumes the first one.
	 */
	private static String takeStubResponse(String url) {
		String result = null;
		for (UnitTestStub stub: stubs) {
			// An empty urlPart matches every URL, since indexOf("") is 0.
			if (url.indexOf(stub.urlPart) >= 0) {
				result = stub.response;
				// Removing inside the for-each is only possible because the loop breaks straight
				// after.
				stubs.remove(stub);
				break;
			}
		}
		return result;
	}
	
	/** For unit testing purpose only **/
	public static void addUnitTestStub(String urlPart, String result) {
		Log.d("MONETIZATION", "addUnitTestStub: " + urlPart + " with result: " + result);
		UnitTestStub stub = new UnitTestStub();
		stub.urlPart = urlPart;
		stub.response = result;
		stubs.add(stub);
	}

	/** For unit testing purpose only **/
	public static void clearStubs() {
		stubs.clear();
	}

    /**
     * Performs READ (GET) request and retrieve content from an HTTP server
     * address which is stored into url parameter. The content of HTTP response
     * is returned to the caller as single String value.
     * 
     * @param url URL for HTTP(s) request
     * @return Response content.
     * @throws PurchaseException if exception or any other exceptional event
     *             occurred
     */
	public String readHttpContent(String url) throws PurchaseException {
		Log.d("MONETIZATION", "readHttpContent for url: " + url);
		String result = null;

		if (MonetizationConfiguration.unitTestMode) {
			result = takeStubResponse(url);
			// "error502" is a sentinel response that makes a stub behave like a failed server
			// call.
			if ("error502".equals(result)) throw new PurchaseException("Http call receiced error 502 for url: " + url);
			// A URL with no stub throws an unchecked exception rather than PurchaseException, so
			// an unexpected request fails the test.
			if (result == null) throw new RuntimeException("Unexpected http call: " + url);
			return result;
		}
		
		StringBuilder builder = new StringBuilder();
	    HttpClient client = ExcellentSSLSocketFactory.getNewHttpClient();
	    HttpGet get = new HttpGet(url);
	    
	    try {
	        HttpResponse response = client.execute(get);
	        int statusCode = response.getStatusLine().getStatusCode();

	        // Only 200 reads the body; any other code, e.g. 404, becomes a PurchaseException that
	        // carries that code.
	        if (statusCode == 200) {
	        	HttpEntity entity = response.getEntity();
	            InputStream content = entity.getContent();
	            // No charset is given, so the platform default decodes the body.
	            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
	            String line;
	            while ((line = reader.readLine()) != null) {
	                // readLine drops line terminators, so a body "a\nb" comes back as "ab".
	                builder.append(line);
	            }
	        } else {
	        	Log.e("MONETIZATION", "Failed to get http content for " + url);
	        	throw new PurchaseException("Http call receiced error " + statusCode + " for url: " + url);
	        }
	    } catch (ClientProtocolException e) {
	    	Log.e("MONETIZATION", "Failed to get http content for " + url + ", " + e.toString());
	    	throw new PurchaseException("Http call failed: " + e.toString());
	    } catch (IOException e) {
	    	Log.e("MONETIZATION", "Failed to get http content for " + url + ", " + e.toString());
	    	throw new PurchaseException("Http call failed: " + e.toString());
	    } finally {
	    	// Runs on success and on every throw, including the non-200 PurchaseException,
	    	// releasing the per-call client's connections.
	    	client.getConnectionManager().shutdown();
	    }

	    result = builder.toString();
	    
	    return result;
	}
}
