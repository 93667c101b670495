/*
 * Callback pair that receives either a response body or an error message with its cause.
 */
package com.belvaren.mshopping.network;

public interface AsyncTask {

	void onResult(byte[] result);
	
	void onError(String errorMessage, Throwable e);

}
