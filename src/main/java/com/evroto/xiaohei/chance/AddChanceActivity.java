/*
 * Hosts the local chance-add HTML form in a WebView and serves it through the ChanceAdd JavaScript
 * bridge. The page calls selectOption, selectUser, selectDate or selectClient, and each one stores
 * the target field name and opens a list dialog, a date picker or a picker activity. Each choice
 * becomes a javascript: URL with escaped arguments and goes through fillHandler, which loads it
 * into the page. When the page reports success, the activity returns result code 12 and finishes;
 * error only shows a toast.
 */
package com.evroto.xiaohei.chance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.Toast;

import com.evroto.xiaohei.activity.ManagerActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.activity.client.MyClientActivity;
import com.evroto.xiaohei.config.Configmanage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class AddChanceActivity extends Activity{
	private WebView mWebView;
	private String webURL = "file:///android_asset/html/chance-add.html";
	
	/**
	 * Name of the form field the last picker was opened for; every callback that writes a value
	 * back reads it.
	 */
	private String field = "";
	private HashMap<String,String> optionMap = new HashMap<String,String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_chance);
		// A non-blank chanceId switches the title to editing, and the id is also passed to the
		// page after it loads.
		final String chanceId = this.getIntent().getStringExtra("chanceId");
		String title = "添加销售机会";
		if(StringUtils.isNotBlank(chanceId)){
			title = "修改销售机会";
		}
		new TiTleBar(this, title);

		mWebView = (WebView) findViewById(R.id.add_chance);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		// 设置可以访问文件
		webSettings.setAllowUniversalAccessFromFileURLs(true);
		mWebView.loadUrl(webURL);
		mWebView.setWebViewClient( new WebViewClient(){
		    // On every finished load, initUserInfo is queued before callFunction, so the page
		    // receives the user, tenant and host before the chance id.
		    public void onPageFinished(WebView view, String url){
		        super.onPageFinished(view, url);
		        String userId = Configmanage.getInstance().getUid();
		        String host = Configmanage.getInstance().getHost();
		        String tenantId = Configmanage.getInstance().getTenantId();
		        mWebView.loadUrl("javascript:initUserInfo('"+ userId +"','"+ tenantId +"','"+ host +"')");
		        mWebView.loadUrl("javascript:callFunction('"+ userId + "','" + escapeJs(chanceId) + "','" + tenantId +"')");
		    }
		});
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.addJavascriptInterface(this, "ChanceAdd");
	}
	
	private static String escapeJs(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (c == '\'' || c == '"' || c == '\\' || c == '%' || c == '<' || c == '>'
					|| c < 0x20 || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 10 comes from selectUser; the result code is not checked, only whether data
		// arrived.
		if(requestCode == 10){
			if(data==null)
				return;
			try {
				Bundle bundle = data.getExtras();
				if(bundle!=null){
					String userName = bundle.getString("manager");
					String userId = bundle.getString("managerId");
					Message msg = Message.obtain();
					msg.obj = "javascript:fillUser('"+ escapeJs(userId) +"','"+ escapeJs(userName) +"')";
					fillHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(requestCode == 2) {
			if(data==null)
				return;
			String clientId = data.getExtras().getString("clientId");
			String clientName = data.getExtras().getString("clientName");
			Message msg = Message.obtain();
			msg.obj = "javascript:fillClient('"+ escapeJs(clientId) +"','"+ escapeJs(clientName) +"')";
			fillHandler.sendMessage(msg);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@JavascriptInterface
	public void error(String msg){
		Toast.makeText(AddChanceActivity.this, msg, Toast.LENGTH_SHORT).show();
	}
	
	@JavascriptInterface
	public void success(String msg){
		Toast.makeText(AddChanceActivity.this, msg, Toast.LENGTH_SHORT).show();
		// The list screen starts this activity with request code 12 and reloads when that request
		// returns.
		setResult(12, new Intent());
		finish();
	}
	
	@JavascriptInterface
	public void selectOption(String fieldName, String items){
		field = fieldName;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择");
		ArrayList<String> itemList = new ArrayList<String>();
		String[] dicts = items.split(",");
		for(String s : dicts){
			String[] values = s.split(";");
			itemList.add(values[1]);
			optionMap.put(values[1], values[0]);
		}
		final String[] labels = itemList.toArray(new String[0]);
		builder.setItems(labels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Message msg = Message.obtain();
				// Sends the label, value and field to the page's fillDate, the same function the
				// date picker uses.
				msg.obj = "javascript:fillDate('"+ escapeJs(labels[which]) +"','"+ escapeJs(optionMap.get(labels[which])) +"','"+ escapeJs(field) +"')";
				fillHandler.sendMessage(msg);
			}
			
		});
		builder.show();
	}
	
	/**
	 * Created while the activity is constructed, so it posts to the main thread; bridge methods
	 * run on the WebView's own thread, and every loadUrl goes through here.
	 */
	private Handler fillHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mWebView.loadUrl(String.valueOf(msg.obj));
		}
	};
	
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		// monthOfYear is zero-based, so it is shifted by one and both parts are padded to two
		// digits: month 8 gives 09 and day 7 gives 07. The same date string is sent as both label
		// and value.
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			StringBuilder date = new StringBuilder();
			date.append(year).append("-");
			if (monthOfYear < 9) {
				date.append("0" + String.valueOf(monthOfYear + 1)).append("-");
			} else {
				date.append(String.valueOf(monthOfYear + 1)).append("-");
			}
			if (dayOfMonth < 10) {
				date.append("0" + String.valueOf(dayOfMonth));
			} else {
				date.append(String.valueOf(dayOfMonth));
			}
			Message msg = Message.obtain();
			msg.obj = "javascript:fillDate('"+ date.toString() +"','"+ date.toString() +"','"+ escapeJs(field) +"')";
			fillHandler.sendMessage(msg);
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only id 0, requested by selectDate, builds a dialog: a date picker opened on today.
		// Other ids return null.
		switch (id) {
		case 0:
			Calendar currentDate = Calendar.getInstance();
			int mYear = currentDate.get(Calendar.YEAR);
			int mMonth = currentDate.get(Calendar.MONTH);
			int mDay = currentDate.get(Calendar.DAY_OF_MONTH);
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			break;
		}
		return dialog;
	}
	
	@JavascriptInterface
	public void selectUser(String fieldName){
		field = fieldName;
		Intent intent = new Intent(AddChanceActivity.this, ManagerActivity.class);
		intent.putExtra("type", "选择用户");
		// The result is handled in onActivityResult under request code 10.
		startActivityForResult(intent, 10);
	}
	
	@JavascriptInterface
	public void selectDate(String fieldName){
		field = fieldName;
		// showDialog(0) reaches onCreateDialog's date picker.
		showDialog(0);
	}
	
	@JavascriptInterface
	public void selectClient(String fieldName){
		field = fieldName;
		Intent it = new Intent(AddChanceActivity.this,MyClientActivity.class);
		it.putExtra("flag", "choose");
		startActivityForResult(it, 2);
	}
}
