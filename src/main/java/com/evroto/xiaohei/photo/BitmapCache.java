/*
 * Process-wide cache of ImageInfo by path, held through soft references so the collector may
 * reclaim entries under memory pressure. getBitmap returns null both for unknown keys and for
 * cleared entries, and a cleared entry stays in the map until its key is put again.
 */
package com.evroto.xiaohei.photo;

import com.evroto.xiaohei.obj.ImageInfo;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class BitmapCache {
	private static BitmapCache cache;
	private HashMap<String, SoftReference<ImageInfo>> imageCache = new HashMap<String, SoftReference<ImageInfo>>();
	
	public static BitmapCache getInstance(){
		if(cache == null){
			cache = new BitmapCache();
		}
		return cache;
	}
	
	public ImageInfo getBitmap(String key){
		if(imageCache.containsKey(key)){
			SoftReference<ImageInfo> reference = imageCache.get(key);
			ImageInfo entity = reference.get();
			
			if(entity != null){
				return entity;
			}
		}
		return null;
	}
	
	public void putSoftReference(ImageInfo entity,String key){	
		imageCache.put(key, new SoftReference<ImageInfo>(entity));

	}
}
