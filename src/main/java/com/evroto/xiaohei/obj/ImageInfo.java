/*
 * Pairs a picture path with its thumbnail. After deserialization only the path remains, and the
 * thumbnail is null until set again.
 */
package com.evroto.xiaohei.obj;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * A local picture: its path and thumbnail (the thumbnail is not serialized).
 */
public class ImageInfo implements Serializable {

	private String mPath;
	private transient Bitmap mThumbnails;

	public String getmPath() {
		return mPath;
	}

	public void setmPath(String mPath) {
		this.mPath = mPath;
	}

	public Bitmap getmThumbnails() {
		return mThumbnails;
	}

	public void setmThumbnails(Bitmap mThumbnails) {
		this.mThumbnails = mThumbnails;
	}
}
