package com.evroto.xiaohei.photo.util;

/**
 * 一张图片: its file path.
 */
public class ImageItem {
	private String imagePath;

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
}
