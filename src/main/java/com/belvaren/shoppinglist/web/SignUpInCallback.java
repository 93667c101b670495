/*
 * Parses the response stream into a SignUpInEntity with Gson and forwards it to the abstract
 * onResult. Because this runs on the request's background thread, the subclass's handler does too.
 */
package com.belvaren.shoppinglist.web;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class SignUpInCallback implements ConnectionManager.RequestCallback {

	@Override
	public void onResult(InputStream stream) {
		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
		SignUpInEntity entity = new Gson().fromJson(br, SignUpInEntity.class);
		onResult(entity);
		try {
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public abstract void onResult(SignUpInEntity entity);

}
