/*
 * Splash screen that shows a remote start image, writes the service host into shared preferences,
 * then picks the next screen. With no saved password it waits two seconds and opens LoginActivity.
 * Otherwise NewTask logs in with the saved name and password off the main thread. On success it
 * chains GetAllChatUserTask, which opens TabManagerActivity after one second when user info is
 * stored. Any failure falls back to the login screen.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.evroto.xiaohei.activity.base.TabManagerActivity;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.data.UserInfo;
import com.evroto.xiaohei.utils.SysExitUtil;
import com.evroto.xiaohei.utils.loader.VolleyImageLoader;

import org.apache.commons.lang3.StringUtils;

/**
 * WelcomeActivity页面
 */
public class WelcomeActivity extends Activity {
	
	private static final String TAG = "WelcomeActivity";
	
	private String mName;
	private String mPassWord;

	private boolean mAuto = false;
	private VolleyImageLoader mImageLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置无标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		SysExitUtil.getInstance().addActivity(this);
		setContentView(R.layout.activity_welcome);
		
		mImageLoader = VolleyImageLoader.getImageLoader(this);
		ImageView mImageView = (ImageView) findViewById(R.id.ivWelcome);
		mImageLoader.showImage(mImageView, "http://os.service.example/startImage.png");
		
		SharedPreferences sp = Configmanage.getInstance().getSharedata(WelcomeActivity.this);	
		SharedPreferences.Editor editor = sp.edit();
		// Written on every launch, so any stored host value is overwritten before the login calls
		// run.
		editor.putString("host", "http://service.example");
		editor.commit();
		
		mName=sp.getString("uname", "");
		mPassWord=sp.getString("upwd", "");
		
		// isBlank treats an empty or whitespace-only password as no saved password, so the user
		// goes straight to login after the splash delay.
		if(StringUtils.isBlank(mPassWord)){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					redirectTo();
				}
			}, 2000);
		
		}else {
			// 自动登陆
			new NewTask().execute();
		}
	}
	
	/**
	 * 
	 * 跳转到登录页面
	 */
	private void redirectTo() {
		// Finishing removes the splash from the back stack, so Back on the login screen does not
		// return here.
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
	//异步登陆
	class NewTask extends AsyncTask<Void, Void, Message> {
		
		@Override
		protected Message doInBackground(Void... params) {
			Message msg = new Message();
			try {
				if (mName != null && mPassWord != null && (mName != "") && (mPassWord != "")) {
					// The returned Message is passed to onPostExecute on the main thread; a what
					// of -1 marks failure throughout this task.
					msg = CustomerHttpClient.login(WelcomeActivity.this, mName, mPassWord);
				} else {
					msg.what = -1;
				}
			} catch (Exception e) {
				// Any exception becomes a failure whose text is later shown as a toast before
				// going to login.
				msg.what = -1;
				msg.obj = e.getMessage();
			}
			return msg;
		}

		@Override
		protected void onPostExecute(Message result) {
			super.onPostExecute(result);
			
			// Any what other than -1 counts as a successful login, which turns on auto_login
			// before the chat user list is fetched.
			if (result.what != -1) {
				Configmanage config = Configmanage.getInstance();
				SharedPreferences sp = config.getSharedata(WelcomeActivity.this);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("auto_login", true);
				editor.commit();
				
				new GetAllChatUserTask().execute();
				
			} else {
				if (result.obj != null)
					Toast.makeText(WelcomeActivity.this, result.obj + "",
							Toast.LENGTH_SHORT).show();
				redirectTo();
			}
		}
	}
	
	/**
	 * 获取所有聊天用户
	 */
	class GetAllChatUserTask extends AsyncTask<Void, Void, Object> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Void... params) {
			return CustomerHttpClient.getAllChatUser(WelcomeActivity.this);
		}

		@Override
		protected void onPostExecute(Object result) {
			
			Message msg = (Message) result;
			// Unlike the login check, only a positive what counts as success here; zero or
			// negative sends the user back to login.
			if (msg.what > 0) {
				
				Object userInfo = UserInfo.getUserInfo(WelcomeActivity.this);
				if(userInfo != null){
					// Waits one second before closing the splash and opening the main tab screen.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
							Intent it = new Intent(WelcomeActivity.this,
									TabManagerActivity.class);
							startActivity(it);
						}
					}, 1000);
				}
			} else {
				redirectTo();
			}
			super.onPostExecute(result);
		}

	}
}
