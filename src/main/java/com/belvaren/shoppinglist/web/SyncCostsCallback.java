/*
 * Parses the response into the SyncCostsServerContainer type from the sync package with Gson and
 * forwards it to the abstract onResult on the background thread that ran the request. Errors while
 * closing the reader are printed, not rethrown.
 */
package com.belvaren.shoppinglist.web;

import com.google.gson.Gson;
import com.belvaren.shoppinglist.sync.SyncCostsServerContainer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class SyncCostsCallback implements ConnectionManager.RequestCallback {

	@Override
	public void onResult(InputStream stream) {
		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
		SyncCostsServerContainer entity = new Gson().fromJson(br, SyncCostsServerContainer.class);
		onResult(entity);
		try {
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public abstract void onResult(SyncCostsServerContainer entity);

}
