/*
 * Holds shared photo-album selection state in two static collections, a String-keyed map and a
 * list of ImageInfo, reached through a lazily created instance.
 */
package com.evroto.xiaohei.obj;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 相册选择实体类
 */
public class PhotoCheck {

	private static PhotoCheck check;

	/**
	 * map集合
	 */
	public static HashMap<String, ImageInfo> mCheckHM;

	/**
	 * 相册选中图片集合对象
	 */
	public static ArrayList<ImageInfo> mCheckImage;

	/**
	 * This constructor is public and assigns the static fields, so each new PhotoCheck() replaces
	 * the shared collections seen through getInstance().
	 */
	public PhotoCheck() {
		mCheckHM = new HashMap<String, ImageInfo>();
		mCheckImage = new ArrayList<ImageInfo>();
	}

	/**
	 * 单例
	 */
	public static PhotoCheck getInstance() {
		// The instance is created on the first call, and later calls return the same object.
		if (check == null) {
			check = new PhotoCheck();
		}
		return check;
	}

	public ArrayList<ImageInfo> getmCheckImage() {
		return mCheckImage;
	}

	public void setmCheckImage(ArrayList<ImageInfo> image) {
		mCheckImage = image;
	}

	public HashMap<String, ImageInfo> getmCheckHM() {
		return mCheckHM;
	}

	public void setmCheckHM(HashMap<String, ImageInfo> map) {
		mCheckHM = map;
	}

}
