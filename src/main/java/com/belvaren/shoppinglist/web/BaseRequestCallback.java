/*
 * Gson decodes the response into the subclass's type argument T and passes the result to onResult.
 */
package com.belvaren.shoppinglist.web;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class BaseRequestCallback<T> implements ConnectionManager.RequestCallback {

	@Override
	public void onResult(InputStream stream) {
		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
		T entity = new Gson().fromJson(br, getCurrentType());
		onResult(entity);
		try {
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The runtime class must extend BaseRequestCallback<X> directly with a concrete X. For
	 * example, new BaseRequestCallback<ListUsersEntity>(){...} yields ListUsersEntity, while a raw
	 * subclass fails the ParameterizedType cast.
	 */
	private Type getCurrentType() {
		ParameterizedType parameterizedType = (ParameterizedType) getClass().getGenericSuperclass();
	    return parameterizedType.getActualTypeArguments()[0];
	}
	
	public abstract void onResult(T entity);

}
