/*
 * Shows every picture of one album bucket in a grid and toggles each tapped picture in or out of
 * the shared Bimp.tempSelectBitmap. The adapter redraws check marks from that list, and its
 * notifyDataSetChanged override also updates the count on the done button, so every toggle
 * refreshes both. Thumbnails load through AsyncImageLoader, with the image path kept as the view's
 * tag to guard against recycled rows.
 */
package com.evroto.xiaohei.activity.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.photo.AsyncImageLoader;
import com.evroto.xiaohei.photo.util.Bimp;
import com.evroto.xiaohei.photo.util.ImageBucket;
import com.evroto.xiaohei.photo.util.ImageItem;

/**
 * 一个相册里的图片（extra "folderPosition" = ImageFile.contentList 的下标）：点选放进 Bimp.tempSelectBitmap，
 * 完成时发 "Exit" 广播，由 ImageFile 带结果关闭。
 */
public class ShowAllPhoto extends Activity {
	private ImageBucket bucket;
	private Button okButton;
	/**
	 * One loader per screen, shared by all grid cells.
	 */
	private AsyncImageLoader loader = new AsyncImageLoader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.plugin_camera_show_all_photo);
		// The bucket is read from the static list ImageFile fills, by the passed index, which
		// defaults to 0.
		bucket = ImageFile.contentList.get(getIntent().getIntExtra("folderPosition", 0));
		new TiTleBar(this, bucket.bucketName);
		okButton = (Button) findViewById(R.id.showallphoto_ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendBroadcast(new Intent("Exit"));
				finish();
			}
		});
		GridView grid = (GridView) findViewById(R.id.showallphoto_myGrid);
		final PhotoAdapter adapter = new PhotoAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageItem item = bucket.imageList.get(position);
				// A toggle: if remove finds the item already selected it deselects it, and
				// otherwise the item is added. This relies on ImageItem equality to recognise the
				// same picture.
				if (!Bimp.tempSelectBitmap.remove(item))
					Bimp.tempSelectBitmap.add(item);
				// Goes through the override below, so the done button's count follows each toggle.
				adapter.notifyDataSetChanged();
			}
		});
		showCount();
	}

	private void showCount() {
		okButton.setText("完成(" + Bimp.tempSelectBitmap.size() + ")");
	}

	private class PhotoAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return bucket.imageList.size();
		}

		@Override
		public Object getItem(int position) {
			return bucket.imageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(ShowAllPhoto.this).inflate(R.layout.plugin_camera_select_imageview, null);
			ImageItem item = bucket.imageList.get(position);
			// The check mark is derived from the shared selection on every redraw, so a recycled
			// cell never keeps a stale mark.
			convertView.findViewById(R.id.choosedbt).setVisibility(
					Bimp.tempSelectBitmap.contains(item) ? View.VISIBLE : View.GONE);
			final ImageView iv = (ImageView) convertView.findViewById(R.id.image_view);
			// The tag records which path this view now shows, for the callback check below.
			iv.setTag(item.getImagePath());
			// The returned bitmap is shown at once. The callback replaces it only if this view
			// still shows the same path, since convertView may have been reused for another row
			// meanwhile.
			iv.setImageBitmap(loader.loadDrawable(item.getImagePath(), new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
					if (imageUrl.equals(iv.getTag()))
						iv.setImageBitmap(imageBitmap);
				}
			}));
			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			showCount();
		}
	}
}
