/*
 * Parses a string response into a caller-supplied JSON entity and delivers that filled entity.
 */
package com.belvaren.social.utils;

import org.json.JSONObject;

public abstract class JsonCallback<T extends JsonEntity> extends StringCallback {

	private T mEntity;

	public JsonCallback(T entity){
		super();
		mEntity = entity;
	}
	@Override
	public void onResult(String result) {
		try{
			mEntity.parse(new JSONObject(result));
			onResult(mEntity);
		}catch (Exception e){
			// Parse errors, entity errors and exceptions from onResult(T) all go to onError.
			onError(e);
		}

	}

	public abstract void onResult(T result);

}
