/*
 * Two-method callback that receives either a typed result R or the error that prevented it.
 */
package com.belvaren.shoppinglist.web;

public interface GenericRequestCallback<R> {

	void onSuccess(R result);
	void onError(Throwable e);

}
