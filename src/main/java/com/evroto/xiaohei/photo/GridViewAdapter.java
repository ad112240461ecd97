/*
 * Binds a list of ImageInfo paths to grid cells, reusing each cell's ImageView through the AppView
 * holder stored as the view's tag. Each bind tags the ImageView with its path and asks
 * AsyncImageLoader for the bitmap. A bitmap returned at once is shown directly; otherwise a
 * default background shows until the callback delivers the image.
 */
package com.evroto.xiaohei.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.obj.ImageInfo;

import java.util.ArrayList;

public class GridViewAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<ImageInfo> mList;
	private AppView mAppView = null;
	private LayoutInflater layoutInflater;
	
	private AsyncImageLoader mAsyncImageLoader;

	public GridViewAdapter(Context context, ArrayList<ImageInfo> data) {
		mContext = context;
		mList = data;
		layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAsyncImageLoader = new AsyncImageLoader();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order and are not stable across
		// changes to mList.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			mAppView = new AppView();
			convertView = layoutInflater.inflate(R.layout.gridview_item, null);
			mAppView.image = (ImageView) convertView
					.findViewById(R.id.gridview_iv);
			convertView.setTag(mAppView);
		} else {
			mAppView = (AppView) convertView.getTag();
		}
		final String mPath = mList.get(position).getmPath();
		final AppView holder = mAppView;
		// The path tag lets the load callback tell whether this recycled cell has since been bound
		// to a different path.
		holder.image.setTag(mPath);

		Bitmap bm = mAsyncImageLoader.loadDrawable(mPath, new AsyncImageLoader.ImageCallback() {

			@Override
			public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
				// Only the row still showing this path takes the bitmap; notifyDataSetChanged makes
				// every visible row bind again.
				if (mPath.equals(holder.image.getTag())) {
					holder.image.setImageBitmap(imageBitmap);
				}
				notifyDataSetChanged();
			}
		});
		if (bm == null) {
			// 没有加载到图片，显示一张默认的图片
			mAppView.image.setBackgroundResource(R.drawable.icon_default_photo);
			// Clearing the bitmap stops a recycled cell from showing the previous path's image
			// over the default background.
			mAppView.image.setImageBitmap(null);
		} else {
			mAppView.image.setImageBitmap(bm);
		}
		return convertView;
	}

	public final class AppView {
		ImageView image = null;

	}

}
