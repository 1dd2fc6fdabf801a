package com.syvimex.usermanual;

import android.graphics.Bitmap;

/**
 * Callback invoked when an image is loaded.
 */
public interface ImageLoadCallback{
	/**
	 * Receives the data and image URL strings together with the bitmap.
	 */
	void onImageLoaded(String data, String imageURL, Bitmap loadedImage);
}
