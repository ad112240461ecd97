/*
 * Shows the picture folders held in ImageFile.contentList, reading that static list on every call
 * so rows follow its current contents. Each row's cover comes from an AsyncImageLoader owned by
 * this adapter, so thumbnails stay cached only as long as the adapter lives. Tapping a row opens
 * ShowAllPhoto with the row's position as folderPosition, an index into the same list.
 */
package com.evroto.xiaohei.photo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.photo.ImageFile;
import com.evroto.xiaohei.activity.photo.ShowAllPhoto;
import com.evroto.xiaohei.photo.AsyncImageLoader;
import com.evroto.xiaohei.photo.util.ImageBucket;

/**
 * The picture folders of ImageFile.contentList: cover (the folder's first picture), name and
 * number of pictures.
 */
public class FolderAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private AsyncImageLoader loader = new AsyncImageLoader();

	public FolderAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return ImageFile.contentList.size();
	}

	@Override
	public Object getItem(int position) {
		return ImageFile.contentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.plugin_camera_select_folder, null);
		}
		// 点相册：显示它的图片
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// position is captured at each bind, and the listener is replaced on every
				// getView. A recycled row therefore opens the folder it now shows.
				context.startActivity(new Intent(context, ShowAllPhoto.class).putExtra("folderPosition", position));
			}
		});
		ImageBucket bucket = ImageFile.contentList.get(position);
		((TextView) convertView.findViewById(R.id.file)).setText(bucket.bucketName);
		((TextView) convertView.findViewById(R.id.filenum)).setText(bucket.count + "");
		final ImageView cover = (ImageView) convertView.findViewById(R.id.file_image);
		// Clears the old cover first, so a recycled row shows nothing until its own thumbnail is
		// ready. Folders without pictures stay blank.
		cover.setImageBitmap(null);
		if (bucket.imageList != null && bucket.imageList.size() > 0) {
			final String path = bucket.imageList.get(0).getImagePath();
			// The tag records which path this view currently wants. The callback checks it before
			// drawing.
			cover.setTag(path);
			Bitmap bm = loader.loadDrawable(path, new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
					// the row may show another folder by now
					if (imageUrl.equals(cover.getTag())) {
						cover.setImageBitmap(imageBitmap);
					}
				}
			});
			// Sets the cached bitmap, or null again while the decode is still pending.
			cover.setImageBitmap(bm);
		}
		return convertView;
	}
}
