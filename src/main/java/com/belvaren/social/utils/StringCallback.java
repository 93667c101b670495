package com.belvaren.social.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whole answer as UTF-8 text and hands it on; errors stay with the subclass.
 */
public abstract class StringCallback implements ConnectionManager.RequestCallback {

	@Override
	public void onResult(InputStream result) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ConnectionManager.copy(result, out);
			onResult(new String(out.toByteArray(), "UTF-8"));
		} catch (IOException e) {
			onError(e);
		}
	}

	public abstract void onResult(String result);

}
