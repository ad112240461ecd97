/*
 * Adapter for the album list. Each row is one folder group from PhotoActivity and shows the folder
 * name with its image count and a thumbnail of the group's first image. Rows reuse views through
 * the AppView holder stored as the view tag. Thumbnails come from AsyncImageLoader, either
 * straight from loadDrawable or later through its callback.
 */
package com.evroto.xiaohei.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.obj.ImageInfo;

import java.util.ArrayList;
import java.util.List;

public class PhotoAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private Context mContext;
	private List<ArrayList<ImageInfo>> mList;
	private ListView listView;
	private AppView mAppView = null;
	private AsyncImageLoader mAsyncImageLoader;

	public PhotoAdapter(PhotoActivity context, List<ArrayList<ImageInfo>> data, ListView l) {
		mContext = context;
		mList = data;
		listView = l;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAsyncImageLoader = new AsyncImageLoader();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int arg, View convertView, ViewGroup parent) {
		if (convertView == null) {
			mAppView = new AppView();
			convertView = layoutInflater.inflate(R.layout.photo_list_item, null);
			mAppView.fileName = (TextView)convertView.findViewById(R.id.photo_list_name);
			mAppView.image =(ImageView) convertView.findViewById(R.id.photo_list_iv);
			convertView.setTag(mAppView);
		} else {
			mAppView = (AppView) convertView.getTag();
		}
		// The first image in the group is the cover. PhotoActivity never builds an empty group.
		final String mPath = mList.get(arg).get(0).getmPath();
		final AppView holder = mAppView;
		// Tags the ImageView with its path, so a late callback can tell whether the view has since
		// been reused for another row.
		holder.image.setTag(mPath);
		Bitmap bm = mAsyncImageLoader.loadDrawable(mPath, new AsyncImageLoader.ImageCallback() {
			
			@Override
			public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
				// Applies the bitmap only if the view still shows this path.
				if (mPath.equals(holder.image.getTag())) {
					holder.image.setImageBitmap(imageBitmap);
				}
				notifyDataSetChanged();
			}
		});
		
		// A null result means the bitmap is not ready yet. The placeholder is shown and any bitmap
		// left over from a reused row is cleared.
		if(bm == null)
		{
			mAppView.image.setBackgroundResource(R.drawable.icon_default_photo);
			mAppView.image.setImageBitmap(null);
		}else
		{
			mAppView.image.setImageBitmap(bm);
		}
		// Example: first path "/sdcard/DCIM/Camera/x.jpg" in a group of 12 gives "Camera(12)".
		mAppView.fileName.setText(PhotoActivity.cutFileName(PhotoActivity.cutPath(mPath))+"("+mList.get(arg).size()+")");

		return convertView;
	}

	public final class AppView {

		TextView fileName = null;
		ImageView image = null;

	}

}
