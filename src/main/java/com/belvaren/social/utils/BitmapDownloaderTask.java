/*
 * Downloads an image off the UI thread and, once done, sets it on an ImageView held only weakly,
 * so a discarded view is not kept alive by the task.
 */
package com.belvaren.social.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
	private final WeakReference<ImageView> imageViewReference;
	/**
	 * When true, a failed or cancelled download clears the view's image; when false, the current
	 * image is left in place.
	 */
	private boolean mSetNull;

	public BitmapDownloaderTask(ImageView imageView,boolean setNull) {
        imageViewReference = new WeakReference<ImageView>(imageView);
        mSetNull = setNull;
    }
	/**
	 * Defaults to clearing the image on failure.
	 */
	public BitmapDownloaderTask(ImageView imageView) {
        this(imageView,true);
    }
	@Override
	protected Bitmap doInBackground(String... params) {
		String url = params[0];
		return ConnectionManager.getImageBitmap(url);
	}

	// Once the image is downloaded, associates it to the imageView
	@Override
	protected void onPostExecute(Bitmap result) {
		if (isCancelled()) {
			result = null;
		}
		if ((result != null || mSetNull) && imageViewReference != null) {
			ImageView imageView = imageViewReference.get();
			if (imageView != null) {
				imageView.setImageBitmap(result);
				
			}
		}
	}
}
