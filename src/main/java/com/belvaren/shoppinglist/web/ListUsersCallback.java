/*
 * Decodes the response stream into a ListUsersEntity with Gson, using the platform default
 * charset, and passes it to the abstract onResult. The reader is closed afterwards, and close
 * errors are only printed.
 */
package com.belvaren.shoppinglist.web;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class ListUsersCallback implements ConnectionManager.RequestCallback {

	@Override
	public void onResult(InputStream stream) {
		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
		ListUsersEntity entity = new Gson().fromJson(br, ListUsersEntity.class);
		onResult(entity);
		try {
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public abstract void onResult(ListUsersEntity entity);

}
