/*
 * Shows the phone's photo album folders in a grid and handles leaving this picker. onCreate loads
 * the folder list once through the AlbumHelper singleton into the static contentList. It then
 * binds a FolderAdapter to the grid, with the no-album text as the grid's empty view. The back key
 * and the title bar's cancel button call Bimp.clear and then PublicWay.finish, while an "Exit"
 * broadcast sets result 0 before calling PublicWay.finish.
 */
package com.evroto.xiaohei.activity.photo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.Message.MessagesContentActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.photo.adapter.FolderAdapter;
import com.evroto.xiaohei.photo.util.AlbumHelper;
import com.evroto.xiaohei.photo.util.Bimp;
import com.evroto.xiaohei.photo.util.ImageBucket;
import com.evroto.xiaohei.photo.util.PublicWay;

import java.util.List;

/**
 * 选择图片文件夹界面
 */
public class ImageFile extends Activity {
	private static final String TAG = "ImageFile";
	private TextView tvNoAlbum;
	private Button bt_cancel;
	private AlbumHelper helper;
	public static List<ImageBucket> contentList;
	private Context mContext;
	private String packageName;
	private String className; 
	private Class toClass;
	private String to;
	private Intent intentFrom;
	
	ExitReceive exitReceive = new ExitReceive();//接收退出的广播
	private FolderAdapter folderAdapter;//将文件夹内的图片更新到界面

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.plugin_camera_image_file);// 选择图片文件夹界面
		// Adds this activity to the shared PublicWay.activityList; every exit path below ends in
		// PublicWay.finish rather than in finish().
		PublicWay.activityList.add(this);
		mContext = this;

		//初始化
		intentFrom = getIntent();
		
		//取消按钮的点击监听器
		CancelListener listener = new CancelListener();
		TiTleBar titileBar = new TiTleBar(this,R.string.photo,R.drawable.btn_back, listener, 0, null);
		
		helper = AlbumHelper.getHelper();//单例模式
		helper.init(this);

		// contentList is public and static, so after this call the loaded buckets stay readable
		// from other classes; the adapter itself is given only the activity.
		contentList = helper.getImagesBucketList(true); //所有的照片

		tvNoAlbum = (TextView) findViewById(R.id.tv_null);

		GridView gridView = (GridView) findViewById(R.id.fileGridView);
		folderAdapter = new FolderAdapter(ImageFile.this);
		gridView.setAdapter(folderAdapter);
		// While the adapter reports no items, the grid hides itself and shows tvNoAlbum in its
		// place.
		gridView.setEmptyView(tvNoAlbum);
		
	}
	
	/**
	 * 手机实体返回键的监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {//并清除掉所选的图片
			Bimp.clear();
			PublicWay.finish();
		}
		// Returns true for every key, so no key reaches the default handling; back is handled only
		// by the clear-and-finish above, not by the platform's own finish.
		return true;
	}

	@Override
	protected void onResume() {
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction("Exit");
		// Registered again on each onResume, for broadcasts whose action is "Exit".
		registerReceiver(this.exitReceive, localIntentFilter);

		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(this.exitReceive);
		super.onDestroy();
	}
	
	//接收方法
	class ExitReceive extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("Exit")){
				Intent it = new Intent(ImageFile.this,MessagesContentActivity.class);
				// Result code 0, with an intent naming MessagesContentActivity, is set before the
				// PublicWay.finish call.
				ImageFile.this.setResult(0, it);
				PublicWay.finish();
			}
		}
		
	}
	
	//取消的点击事件
	private class CancelListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Bimp.clear();
			PublicWay.finish();
		}
	}
}
