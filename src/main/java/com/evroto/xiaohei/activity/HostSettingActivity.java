/*
 * Lets the user edit the server base address stored under "host" in the shared preferences from
 * Configmanage, either saving it directly or verifying it first. The title-bar button and the save
 * menu item save and finish. The verify button shows a progress dialog, saves, then runs
 * VerifyServerAddress, which reports the server's "desc" or a failure text through toastHandler.
 * On success it saves once more and finishes. saveServerAddress wipes caches, the database for the
 * current host, and the stored user info whenever the typed text differs from the stored value.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.data.UserInfo;
import com.evroto.xiaohei.utils.BitmapManager;
import com.evroto.xiaohei.utils.DataCleanManager;

import org.json.JSONObject;

/**
 * 服务器地址设置。
 */
public class HostSettingActivity extends Activity {

	private EditText et_host; //IP地址
	private TextView tv_title; //标题
	private ImageButton ib_back; //返回按钮
	private Button bt_save;   //保存按钮
	private Button bt_verifyAndSave;

	private SharedPreferences sp;//保存数据
	/**
	 * Stored address read when the layout is set up.
	 */
	String serverAddress;

	private ProgressDialog progDialog = null; // 进度框
	/**
	 * Built on the main thread so the background task can show toasts through it; it dismisses the
	 * progress dialog first, so every verification outcome ends the spinner.
	 */
	private Handler toastHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			dissmissProgressDialog();
			Toast.makeText(HostSettingActivity.this, msg.obj+"", Toast.LENGTH_SHORT).show();
			super.handleMessage(msg);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_host_setting);

		initLayout();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.host_setting, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean result = false;

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_save) {
			// Like the title-bar button, this saves without verification.
			saveServerAddress();
			finish();
			result =  true;
		}else{
			if (id == android.R.id.home) {
				finish();
			}
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	/**
	 * 初始化布局。
	 */
	public void initLayout()
	{
		ib_back = (ImageButton)findViewById(R.id.ib_back);
		tv_title=(TextView)findViewById(R.id.title);
		bt_save=(Button)findViewById(R.id.btn_right);
		bt_save.setVisibility(View.VISIBLE);
		tv_title.setText("设置服务器地址");
		et_host=(EditText)findViewById(R.id.et_serverAddress);
		bt_verifyAndSave=(Button)findViewById(R.id.bt_verify_and_save);
		sp = Configmanage.getInstance().getSharedata(this);
		serverAddress=sp.getString("host", null);
		if(serverAddress!=null){
			et_host.setText(serverAddress);
		}else{
			et_host.setText("http://");
		}

		ib_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bt_save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				saveServerAddress();
				finish();
			}
		});

		bt_verifyAndSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressDialog();
				// Saved before verifying, so the address is kept even when verification fails.
				saveServerAddress();
				new VerifyServerAddress().execute();
			}
		});
	}

	/***
	 * 显示进度框
	 */
	private void showProgressDialog(){
		// One dialog is reused across verifications.
		if(progDialog==null) {
			progDialog = new ProgressDialog(this);
		}
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setIndeterminate(false);
		progDialog.setCancelable(false);
		progDialog.setMessage("正在验证中...请稍候");
		progDialog.show();
	}

	/***
	 * 撤销消息框
	 */
	private void dissmissProgressDialog(){
		if(progDialog!=null){
			progDialog.dismiss();
		}
	}

	/**
	 * 保存服务器地址到配置文件
	 */
	public void saveServerAddress(){
		// The default "" means the first save of any text counts as a change and runs the cleanup.
		String old_hostAddress = sp.getString("host", "");
		//如果新旧服务器地址不一致，则删除原有的数据库缓存
		if(!old_hostAddress.equals(et_host.getText().toString())) {
			// 清空头像缓存
			BitmapManager.clearCache();
			// 清除相应的缓存数据库.db文件
			if (Configmanage.getInstance().getHost() != null) {
				deleteDatabase(Configmanage.getInstance().getHost().replaceFirst("^https?://", "") + ".db");
			}
			//清除数据库缓存
			DataCleanManager.cleanDatabases(this);
			//清空内部缓存
			DataCleanManager.cleanInternalCache(this);
			//清空指定路径下文件夹(及文件夹下的文件)
			DataCleanManager.cleanFiles(this);
			//清除保存在sp中的登陆成功后的用户信息
			UserInfo.setUserInfo(null);
		}
		SharedPreferences.Editor editor = sp.edit();
		String sHost = et_host.getText().toString();
		if(!sHost.contains("http://") && !sHost.contains("https://")){
			sHost = "http://" + sHost;
		}
		editor.putString("host", sHost);
		// commit writes synchronously, so the new host is stored before VerifyServerAddress
		// starts.
		editor.commit();
	}

	/**
	 * 在子线程中执行接口访问
	 */
	class VerifyServerAddress extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success it saves again; the text now matches, so no cleanup runs.
			if(result){
				saveServerAddress();
				finish();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String op = "verify";

			// Trimmed here, while saveServerAddress stores the untrimmed text.
			String serverAddress = et_host.getText().toString().trim();
			try {
				String out = CustomerHttpClient.verity(HostSettingActivity.this, op, serverAddress);
				// A null reply throws here and falls into the failure branch.
				System.out.println("验证服务器地址："+out.toString());
				JSONObject json = new JSONObject(out);
				Message msg = new Message();
				msg.obj = json.getString("desc");
				toastHandler.sendMessage(msg);
				// True for any reply that parses as JSON and has a "desc" field, whatever that
				// text says.
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.obj = "验证失败，网络不存在或者服务器地址错误";
				toastHandler.sendMessage(msg);
			}
			return false;
		}
	}
}
