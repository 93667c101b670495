/*
 * Parses a response stream into a BaseAnswerEntity with Gson and passes it to the abstract
 * onResult. Parse or handler exceptions reach ConnectionManager.executePostRequest, which reports
 * them through onError.
 */
package com.belvaren.shoppinglist.web;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class BaseAnswerCallback implements ConnectionManager.RequestCallback {

	@Override
	public void onResult(InputStream stream) {
		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
		BaseAnswerEntity entity = new Gson().fromJson(br, BaseAnswerEntity.class);
		onResult(entity);
		try {
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public abstract void onResult(BaseAnswerEntity entity);

}
