/*
 * Settings screen that keeps five on/off preferences in the shared preference store and handles
 * the about, cache clearing, version check, feedback and logout actions. onCreate builds the views
 * and then loads each toggle from its stored key. Toggle changes write straight back to the same
 * keys. The static checkVersion does the server request on a Timer thread and returns results
 * through Handlers, which update the UI on the thread that called it. When the user accepts an
 * update, a download is started, and the downloaded APK is opened once progress reaches 100.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.utils.BitmapManager;
import com.evroto.xiaohei.utils.DataCleanManager;
import com.evroto.xiaohei.utils.DialogUtil;
import com.evroto.xiaohei.utils.FileUtils;
import com.evroto.xiaohei.utils.SysExitUtil;
import com.evroto.xiaohei.utils.ToastUtil;
import com.evroto.xiaohei.view.AlertDialogEx;
import com.evroto.xiaohei.view.AlertDialogEx.Builder;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SettingActivity extends Activity implements OnClickListener,
		OnCheckedChangeListener {
	private RelativeLayout rlAbout, rlClearCache, rlCheckUpdate, rlRefelect;
	private ToggleButton tbtnNodify, tbtnNodifyVoice, tbtnCallPos,
			tbtnRememberPsw, tbtnAutoLogin;
	private SharedPreferences sharedata;
	private SharedPreferences.Editor editor;
	private Button btnExit;
	private Context context;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		SysExitUtil.getInstance().addActivity(this);
		setContentView(R.layout.activity_setting);
		// Both initData and onCheckedChanged read and write through this store, so it must be set
		// before initView and initData run.
		sharedata = Configmanage.getInstance().getSharedata(this);
		context = this;
		initView();
		initData();
	}

	private void initView() {
		new TiTleBar(this, "设置").showLeftBtn(View.INVISIBLE);
		rlAbout = (RelativeLayout) findViewById(R.id.SettingActivity_about);
		rlClearCache = (RelativeLayout) findViewById(R.id.SettingActivity_clearCache);
		rlCheckUpdate = (RelativeLayout) findViewById(R.id.SettingActivity_versionUpdate);
		rlRefelect = (RelativeLayout) findViewById(R.id.SettingActivity_refelect);
		btnExit = (Button) findViewById(R.id.SettingActivity_btn_login_out);
		rlAbout.setOnClickListener(this);
		rlClearCache.setOnClickListener(this);
		rlCheckUpdate.setOnClickListener(this);
		rlRefelect.setOnClickListener(this);
		btnExit.setOnClickListener(this);
		tbtnNodify = (ToggleButton) findViewById(R.id.SettingActivity_tbtn_nodify_info);
		tbtnNodifyVoice = (ToggleButton) findViewById(R.id.SettingActivity_tbtn_nodify_info_voice);
		tbtnCallPos = (ToggleButton) findViewById(R.id.SettingActivity_tbtn_coustm_call);
		tbtnRememberPsw = (ToggleButton) findViewById(R.id.SettingActivity_tbtn_rmbpsd);
		tbtnAutoLogin = (ToggleButton) findViewById(R.id.SettingActivity_tbtn_auto_login);
		tbtnNodify.setOnCheckedChangeListener(this);
		tbtnNodifyVoice.setOnCheckedChangeListener(this);
		tbtnCallPos.setOnCheckedChangeListener(this);
		tbtnRememberPsw.setOnCheckedChangeListener(this);
		tbtnAutoLogin.setOnCheckedChangeListener(this);
	}

	/**
	 * Every key defaults to true when it has never been stored, so a first launch shows all five
	 * toggles switched on.
	 */
	private void initData() {
		tbtnNodify.setChecked(sharedata.getBoolean("info_nodify", true));
		tbtnNodifyVoice.setChecked(sharedata
				.getBoolean("voice_info_nodify", true));
		tbtnCallPos.setChecked(sharedata.getBoolean("call_pos", true));
		tbtnRememberPsw.setChecked(sharedata.getBoolean("rem_login", true));
		tbtnAutoLogin.setChecked(sharedata.getBoolean("auto_login", true));
	}

	/**
	 * Each toggle commits its own key at once, so no separate save step exists. The
	 * remember-password and auto-login toggles are linked: turning remember off also turns
	 * auto-login off, and turning auto-login on also turns remember on. Each linked setChecked
	 * call can re-enter this method for the other button, which then commits that button's key
	 * too.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.SettingActivity_tbtn_nodify_info:
			editor = sharedata.edit();
			editor.putBoolean("info_nodify", isChecked);
			editor.commit();
			break;
		case R.id.SettingActivity_tbtn_nodify_info_voice:
			editor = sharedata.edit();
			editor.putBoolean("voice_info_nodify", isChecked);
			editor.commit();
			break;
		case R.id.SettingActivity_tbtn_coustm_call:
			editor = sharedata.edit();
			editor.putBoolean("call_pos", isChecked);
			editor.commit();
			break;
		case R.id.SettingActivity_tbtn_rmbpsd:
			editor = sharedata.edit();
			editor.putBoolean("rem_login", isChecked);
			editor.commit();
			if (!isChecked) {
				tbtnAutoLogin.setChecked(false);
			}
			break;
		case R.id.SettingActivity_tbtn_auto_login:
			editor = sharedata.edit();
			editor.putBoolean("auto_login", isChecked);
			editor.commit();
			if (isChecked) {
				tbtnRememberPsw.setChecked(true);
				tbtnAutoLogin.setChecked(true);
			}
			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.SettingActivity_about:
			intent = new Intent(context, AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.SettingActivity_clearCache:
			// The in-memory bitmap cache is cleared even when the folder on external storage does
			// not exist.
			BitmapManager.clearCache();
			String locPath = Environment.getExternalStorageDirectory()
					+ "/EVROTO/";
			File file = new File(locPath);
			if (file.exists()) {
				// The folder path is passed as params[0] to DataCacheClear, which deletes files
				// off the UI thread and shows a progress dialog until it finishes.
				new DataCacheClear().execute(locPath);// 开启子线程异步加载
			} else {
				ToastUtil.show(this, "没有缓存数据");
			}
			break;
		case R.id.SettingActivity_versionUpdate:
			// The callback swaps the check icon for a spinner before the request and back
			// afterwards. notifyFlag is true, so an "already latest" result or an error is shown
			// to the user, and delay 0 starts the request at once.
			checkVersion(this, new CallBack() {
				@Override
				public void setUi(boolean before) {
					ImageView iv = (ImageView) findViewById(R.id.SettingActivity_iv_check);
					ProgressBar pb = (ProgressBar) findViewById(R.id.SettingActivity_pb_check);
					if (before) {
						iv.setVisibility(View.GONE);
						pb.setVisibility(View.VISIBLE);
					} else {
						iv.setVisibility(View.VISIBLE);
						pb.setVisibility(View.GONE);
					}
				}
			}, true, 0);
			break;
		case R.id.SettingActivity_refelect:
			intent = new Intent(this, FeedBackActivity.class);
			startActivity(intent);
			break;
		case R.id.SettingActivity_btn_login_out:
			new Builder(this).setMessage("确定要退出吗？")
					.setPositiveButton("是", new OnClickListener() {
						public void onClick(View v) {
							BitmapManager.clearCache();
							context.deleteDatabase(Configmanage.getInstance()
									.getHost().replaceFirst("^https?://", "") + ".db");
							DataCleanManager.cleanFiles(context);
							SharedPreferences.Editor editor = sharedata.edit();
							editor.putString("upwd", "");
							editor.commit();
							// The server logout runs on a background thread while LoginActivity is
							// already being opened, so the screen does not wait for the logout to
							// finish.
							new LogoutAsyncTask().execute();
							Intent intent = new Intent(SettingActivity.this,
									LoginActivity.class);
							startActivity(intent);
						}
					}, true).setNegativeButton("否", null, true).show();
			break;
		}
	}

	/**
	 * uiCallBack may be null, and notifyFlag decides whether the "no update" and error outcomes
	 * produce a toast. delay is in milliseconds. Both Handlers are created here with no Looper
	 * argument, so the caller must be on a thread that has a Looper, normally the main thread.
	 */
	public static void checkVersion(final Context context,
			final CallBack uiCallBack, final boolean notifyFlag, int delay) {
		if (uiCallBack != null)
			uiCallBack.setUi(true);
		final ProgressBar pb = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		pb.setMax(100);
		final AlertDialogEx dlg = new Builder(context).setTitle("正在下载...")
				.setMessage(pb).setNegativeButton("后台下载", null, true).create();
		final Handler fileHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Progress messages are applied only while the progress bar is visible. msg.arg1
				// is a percent out of the max of 100, and a negative msg.what marks a failed
				// download.
				if (pb.getVisibility() == View.VISIBLE) {
					if (msg.what >= 0) {
						pb.setProgress(msg.arg1);
						// At 100 the file is opened from the same fixed path that the download
						// writes to, and the dialog is closed.
						if (msg.arg1 >= 100) {
							Log.i("UPDATE", "open");
							String savePath = Environment
									.getExternalStorageDirectory()
									+ "/EVROTO/evroto.apk";
							File file = new File(savePath);
							FileUtils.openFile(context, file);
							dlg.dismiss();
						}
					} else {
						Toast.makeText(context, "下载文件失败", Toast.LENGTH_SHORT)
								.show();
					}
				}
				super.handleMessage(msg);
			}
		};
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A negative what covers both "already latest" (-1) and server or network errors.
				// Zero or more means a newer version is available, and the confirmation dialog
				// starts the download.
				if (msg.what < 0) {
					if (notifyFlag) {
						Toast.makeText(context, msg.obj + "", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					new Builder(context).setMessage((String) msg.obj)
							.setPositiveButton("确认", new OnClickListener() {
								public void onClick(View v) {
									String savePath = Environment
											.getExternalStorageDirectory()
											+ "/EVROTO/evroto.apk";// 指定存放APK文件的目录
									String urlPath = Configmanage.getInstance()
													.getHost()
											+ "/common/3g.qq.com/mo.apk";// 从哪里下载MO文件
									dlg.show();
									FileUtils.DownFile(fileHandler, urlPath,
											savePath);
								}
							}, true).setNegativeButton("稍后", null, true)
							.show();
				}
				// The UI is restored after every outcome, including errors, so the spinner never
				// stays visible.
				if (uiCallBack != null)
					uiCallBack.setUi(false);
			}
		};

		// The HTTP call runs on the Timer's own thread. Only a Message is handed back to the
		// main-thread handler.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					String out = CustomerHttpClient.post(context,
							"androidVersion");
					JSONObject jsonObject = new JSONObject(out);
					int code = jsonObject.getInt("code");
					// A negative server code passes its desc text through as the error. Otherwise
					// desc holds the server's version name.
					if (code < 0) {
						msg.what = code;
						msg.obj = jsonObject.getString("desc");
					} else {

						String curVsersion = SettingActivity.getVerName(context);
						String serverVersion = jsonObject.getString("desc");
						// Versions are compared as exact strings, so any difference counts as an
						// update. Local "1.1" against server "1.2" prompts, and so does "1.2"
						// against "1.1".
						if (!curVsersion.equals(serverVersion)) {
							msg.what = 0;
							msg.obj = "当前版本(" + curVsersion + ")与服务器版本("
									+ serverVersion + ")不符,是否立即同步更新？";
						} else {
							msg.what = -1;
							msg.obj = "当前版本已经是最新版";
						}
					}
				} catch (Exception e) {
					// Any failure, including bad JSON or a missing key, is reported with what -1,
					// the same code as "already latest".
					msg.what = -1;
					msg.obj = "出错了，" + e.getMessage();
				}
				handler.sendMessage(msg);
			}
		}, delay);
	}

	public static String getVerName(Context context) {
		String verName = "";
		try {
			verName = context.getPackageManager().getPackageInfo(
					"com.evroto.erp.activity", 0).versionName;
		} catch (Exception e) {
			Log.e("Tag", e.getMessage());
		}
		// Returns an empty string when the lookup fails, and an empty string never equals a
		// non-empty server version.
		return verName;
	}

	class LogoutAsyncTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			CustomerHttpClient.logout(SettingActivity.this);
			return null;
		}
	}

	class DataCacheClear extends AsyncTask<String, Void, Void> {
		/**
		 * Becomes true only after both cleanups in doInBackground have returned.
		 */
		boolean isFinished = false;

		@Override
		protected void onPreExecute() {
			DialogUtil.showDialog(SettingActivity.this, "正在清除缓存...");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			DataCleanManager.cleanCustomCache(params[0]);
			BitmapManager.clearCache();
			isFinished = true;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			DialogUtil.cancelDialog();
			if (isFinished) {
				ToastUtil.show(SettingActivity.this, "缓存清除成功");
			} else {
				ToastUtil.show(SettingActivity.this, "缓存清除失败");
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按下退出键，退回到前一个窗口
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The activity is finished here, and the event is still passed to the superclass.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	interface CallBack {
		void setUi(boolean before);
	}
}
