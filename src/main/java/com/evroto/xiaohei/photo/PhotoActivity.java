/*
 * Builds the album list: image paths from BitmapUtils.queryThumbnails are grouped by parent
 * folder, and each group becomes one row in PhotoAdapter. Tapping a row opens ImageShowActivity
 * with that group's list. ExitReceive listens for the "Exit" broadcast sent by ImageShowActivity's
 * Continue button, sets a result, and finishes this activity.
 */
package com.evroto.xiaohei.photo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.obj.ImageInfo;

import java.util.ArrayList;

public class PhotoActivity extends Activity {

	private ArrayList<ArrayList<ImageInfo>> mList = null;
	private ArrayList<ImageInfo> mImageInfos = null;
	private Cursor mCursor;
	private PhotoAdapter mAdapter;
	private ListView mListView;
	private String mCutPath;
	
	private RelativeLayout mBack;
	private TextView mTitle;
	private Class<?> cls;
	ExitReceive exitReceive = new ExitReceive();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_activity);
		new TiTleBar(this, "选择相册");
		cls = getIntent().getClass();
		mList = new ArrayList<ArrayList<ImageInfo>>();
		mListView = (ListView) findViewById(R.id.photo_listView);
		mCursor = BitmapUtils.queryThumbnails(this);
		// Only consecutive rows with the same folder are merged. Folders A, A, B, A give three
		// groups: [A, A], [B], [A]. Every group holds at least one image.
		if (mCursor.moveToFirst()) {
			mImageInfos = new ArrayList<ImageInfo>();
			// Seeds the current folder from row 0. The loop then reads row 0 again and adds it to
			// the first group.
			String mPath = mCursor.getString(mCursor.getColumnIndexOrThrow(Media.DATA));
			mCutPath = cutPath(mPath);
			for (int i = 0; i < mCursor.getCount(); i++) {
				mCursor.moveToPosition(i);
				String mCurrPath = mCursor.getString(mCursor.getColumnIndexOrThrow(Media.DATA));
				if (mCutPath.equals(cutPath(mCurrPath))) {
					mImageInfos.add(getEntity(mCurrPath));
				}else
				{
					// A change of folder closes the current group and starts a new one with this
					// row.
					mList.add(mImageInfos);
					mImageInfos = new ArrayList<ImageInfo>();
					mImageInfos.add(getEntity(mCurrPath));
					mCutPath = cutPath(mCurrPath);
				}
			}
			// The last group is never closed inside the loop, so it is added here.
			mList.add(mImageInfos);
		}
		mAdapter = new PhotoAdapter(this, mList, mListView);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				//读取图片
				ArrayList<ImageInfo> list = mList.get(arg2);
				Intent mIntent = new Intent(PhotoActivity.this,ImageShowActivity.class);
				// Passes the chosen group as a Serializable extra. ImageShowActivity reads it back
				// under the same "list" key.
				mIntent.putExtra("list", list);
				startActivity(mIntent);
			}
		});
	}
	
	@Override
	protected void onResume() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("Exit");
		registerReceiver(exitReceive, filter);
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(exitReceive);
		super.onDestroy();
	}
	
	/**
	 * load entity
	 * 
	 * @param path
	 *            图片路径
	 */
	public ImageInfo getEntity(String path) {
		ImageInfo mEntity = new ImageInfo();
		mEntity.setmPath(path);
		return mEntity;
	}
	
	/**
	 * 截取路径
	 */
	public static String cutPath(String path) {
		// Parent folder of a path: "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM". The path must
		// contain '/'.
		return path.substring(0, path.lastIndexOf("/"));
	}

	public static String cutFileName(String path) {
		// Last path segment. The adapter calls cutFileName(cutPath(p)) to get a folder name, for
		// example "DCIM".
		return path.substring(path.lastIndexOf("/") + 1, path.length());
	}
	
	class ExitReceive extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("Exit")) {
				Intent it = new Intent(PhotoActivity.this,cls);
				// Sets result code 0 before finishing, so whatever started this screen receives
				// that result.
				PhotoActivity.this.setResult(0, it);
				finish();
			}

		}
		
	}
}
