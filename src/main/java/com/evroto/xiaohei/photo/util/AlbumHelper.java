package com.evroto.xiaohei.photo.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Groups the phone's pictures into folders (buckets) from the media store. 单例.
 */
public class AlbumHelper {
	private static AlbumHelper instance;
	private Context context;
	private List<ImageBucket> bucketList;

	private AlbumHelper() {
	}

	public static AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * The folders with their pictures, read again from the media store when refresh is true or
	 * nothing was read yet.
	 */
	public List<ImageBucket> getImagesBucketList(boolean refresh) {
		if (!refresh && bucketList != null) {
			return bucketList;
		}
		LinkedHashMap<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
		Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
				new String[] { Media.DATA, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME },
				null, null, Media.DATE_MODIFIED + " DESC");
		while (cursor != null && cursor.moveToNext()) {
			String bucketId = cursor.getString(1);
			ImageBucket bucket = buckets.get(bucketId);
			if (bucket == null) {
				bucket = new ImageBucket();
				bucket.bucketName = cursor.getString(2);
				bucket.imageList = new ArrayList<ImageItem>();
				buckets.put(bucketId, bucket);
			}
			ImageItem item = new ImageItem();
			item.setImagePath(cursor.getString(0));
			bucket.imageList.add(item);
			bucket.count++;
		}
		if (cursor != null) {
			cursor.close();
		}
		bucketList = new ArrayList<ImageBucket>(buckets.values());
		return bucketList;
	}
}
