/*
 * Lists picture paths from the media store and decodes files in two steps. decode samples down by
 * powers of two to near the target, and the public methods then crop or scale to the exact size.
 * Sampling first keeps the full-size picture out of memory.
 */
package com.evroto.xiaohei.photo;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Images.Media;

/**
 * Reads the phone's pictures and decodes them scaled down.
 */
public class BitmapUtils {

	/**
	 * Every picture in external storage (column Media.DATA), one folder's rows after another.
	 */
	public static Cursor queryThumbnails(Context context) {
		// Sorting by bucket id and then by path keeps each folder's rows together, in path order.
		Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
				new String[] { Media.DATA }, null, null, Media.BUCKET_ID + "," + Media.DATA);
		// no media store: no pictures
		return cursor != null ? cursor : new MatrixCursor(new String[] { Media.DATA });
	}

	/**
	 * A width x height thumbnail (centre crop), or null if the file is no readable image.
	 */
	public static Bitmap decodeBitmap(String path, int width, int height) {
		Bitmap bm = decode(path, width, height);
		if (bm == null) {
			return null;
		}
		// OPTIONS_RECYCLE_INPUT recycles the sampled bitmap, so bm is not used after this call.
		return ThumbnailUtils.extractThumbnail(bm, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * The picture scaled so its longer side is at most size, or null if the file is no readable
	 * image.
	 */
	public static Bitmap decodeBitmap(String path, int size) {
		Bitmap bm = decode(path, size, size);
		if (bm == null) {
			return null;
		}
		// Example: a 4000 x 3000 file with size 500 is sampled by 4 to 1000 x 750. max is then
		// 1000, so it is scaled to 500 x 375.
		int max = Math.max(bm.getWidth(), bm.getHeight());
		if (max <= size) {
			return bm;
		}
		// Math.max(1, ...) keeps a very thin picture from scaling a side to zero, which
		// createScaledBitmap rejects.
		return Bitmap.createScaledBitmap(bm, Math.max(1, bm.getWidth() * size / max),
				Math.max(1, bm.getHeight() * size / max), true);
	}

	// decodes with the largest power-of-two sample that keeps both sides at least width x height
	private static Bitmap decode(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The bounds-only pass reads just the dimensions. A missing or unreadable file leaves them
		// at zero or below, and null is returned.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// Doubling stops before either side would fall below the target. A file at least width x
		// height is therefore never decoded smaller than that.
		while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
