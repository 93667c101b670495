/*
 * Generic result-or-error callback for asynchronous work producing a T.
 */
package com.belvaren.social.utils;

public interface EntityCallback<T> {
	void onFinished(T result);
	void onError(Throwable t);
}
