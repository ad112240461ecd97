/*
 * Loads the thumbnail for one ImageInfo off the main thread and fills in a photo cell's image and
 * check box. doInBackground looks the path up in the shared BitmapCache. On a miss it decodes the
 * file through BitmapUtils with 100 and 100 and caches the entity; on a hit it uses the cached
 * entity. onPostExecute shows the thumbnail, shows and checks the box only for paths in
 * PhotoCheck's checked map, hides the loading text and increments ImageShowActivity.mCount.
 * setLoadtext must be called before execute, since onPreExecute and onPostExecute both read
 * loadtext.
 */
package com.evroto.xiaohei.photo;

import android.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evroto.xiaohei.obj.ImageInfo;
import com.evroto.xiaohei.obj.PhotoCheck;

/**
 * R here is android.R because of its import, so R.integer is only the parameter type;
 * doInBackground never reads params, so execute can be called with none.
 */
public class ImageDownLoadAsyncTask extends AsyncTask<R.integer, Void, ImageInfo>{
	private ImageInfo mEntity;
	private View mView;
	private Context context;
	private int Image_width;
	private LinearLayout progressbar;
	private TextView loadtext;
	private BitmapCache bc = BitmapCache.getInstance();
	
	public ImageDownLoadAsyncTask(Context context, ImageInfo entity, View view,int width) {
		this.mEntity = entity;
		this.mView = view;
		this.context = context;
		this.Image_width = width;
	
	}

	public void setLoadtext(TextView loadtext) {
		this.loadtext = loadtext;
	}

	public void setProgressbar(LinearLayout progressbar) {
		this.progressbar = progressbar;
	}

	@Override
	protected ImageInfo doInBackground(R.integer... params) {
		ImageInfo entity = bc.getBitmap(mEntity.getmPath());
		if(entity == null){
			Bitmap bitmap = BitmapUtils.decodeBitmap(mEntity.getmPath(), 100, 100);
			mEntity.setmThumbnails(bitmap);
	    	bc.putSoftReference(mEntity, mEntity.getmPath());
		}else{
			// The cached entity replaces mEntity, so its stored thumbnail is what onPostExecute
			// shows.
			mEntity = entity;
		}
		return mEntity;
	}

	@Override
	protected void onPostExecute(ImageInfo entity) {
		super.onPostExecute(entity);
		if(entity != null){
			// The app's R is written out in full because plain R in this file means android.R.
			ImageView imageView = (ImageView) mView.findViewById(com.evroto.xiaohei.activity.R.id.imageView);
			CheckBox checkBox = (CheckBox) mView.findViewById(com.evroto.xiaohei.activity.R.id.checkBox);
			imageView.setImageBitmap(entity.getmThumbnails());
			if (PhotoCheck.getInstance().getmCheckHM().containsKey(entity.getmPath())) {
				// 选中操作
				checkBox.setChecked(true);
				checkBox.setVisibility(View.VISIBLE);
			} else {
				// 未选中
				checkBox.setChecked(false);
				checkBox.setVisibility(View.GONE);
			}
		}
		if(loadtext.isShown()){
			loadtext.setVisibility(View.GONE);
		}
		ImageShowActivity.mCount++;
	}

	
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if(!loadtext.isShown()){
			loadtext.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}
}
