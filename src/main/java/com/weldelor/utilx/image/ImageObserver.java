package com.weldelor.utilx.image;

/**
 * Features:
 *  - receives the progress of an <code>Image</code> loaded in the background (on its loader thread)
 */
public interface ImageObserver {

	public void onImageComplete(Image image);

	public void onImageFailed(Image image, Exception ex);

	/**
	 * @param image
	 * @param percentage 0..100 of the bytes read
	 */
	public void onImageProgress(Image image, int percentage);

}
