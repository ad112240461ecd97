/*
 * Hosts the form for adding or editing a sales lead in a WebView. It edits when a non-blank
 * leadsId extra is supplied and adds otherwise. After the bundled page loads, it receives the user
 * context and the lead id, then drives native pickers through the "LeadsAdd" bridge. selectOption
 * and selectUser store the target form field in field, and the chosen value is sent back later
 * through fillHandler as a fillDate or fillUser call for that field. success() sets result code 11
 * and finishes.
 */
package com.evroto.xiaohei.leads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.Toast;

import com.evroto.xiaohei.activity.ManagerActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.config.Configmanage;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
public class AddLeadsActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_leads);
		
		// A null or blank value means a new lead. The same value, possibly null, is forwarded to
		// callFunction, where jsString turns null into the text "null".
		final String leadsId = this.getIntent().getStringExtra("leadsId");
		String title = "添加销售线索";
		if(StringUtils.isNotBlank(leadsId)){
			title = "修改销售线索";
		}
		new TiTleBar(AddLeadsActivity.this, title);
		
		mWebView = (WebView) findViewById(R.id.add_leads);
		WebSettings webSettings = mWebView.getSettings(); 
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowUniversalAccessFromFileURLs(true);
		mWebView.loadUrl(webURL);
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				String uid = Configmanage.getInstance().getUid();
				String host = Configmanage.getInstance().getHost();
				String tenantID = Configmanage.getInstance().getTenantId();
				// initUserInfo runs before callFunction so the page has the user, tenant and host
				// before it loads the lead.
				mWebView.loadUrl("javascript:initUserInfo('" + jsString(uid) + "','" + jsString(tenantID) + "','" + jsString(host) + "')");
				mWebView.loadUrl("javascript:callFunction('" + jsString(uid) + "','" + jsString(leadsId) + "')");
			}
			
		});
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.addJavascriptInterface(AddLeadsActivity.this, "LeadsAdd");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Request code 10 is the user picker started by selectUser. resultCode is not checked, so
		// any returned intent with extras is forwarded, while a pick that returns no intent exits
		// early.
		if(requestCode == 10){
			if(result == null) return;
			try {
				Bundle bundle = result.getExtras();
				if (bundle != null) {
					String userName = bundle.getString("manager");
					String userId = bundle.getString("managerId");
					Message msg = Message.obtain();
					// field still holds the value stored by selectUser, which tells the page which
					// form field receives the chosen user.
					msg.obj = "javascript:fillUser('" + jsString(userId) + "','" + jsString(userName) + "','" + jsString(field) +"')";
					fillHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, result);
	}

	
	private String field = "";
	private WebView mWebView;
	private String webURL = "file:///android_asset/html/leads-add.html";
	
	private static String jsString(String value) {
		return StringEscapeUtils.escapeEcmaScript(String.valueOf(value)).replace("%", "\\u0025");
	}
	
	@JavascriptInterface
	public void error(String msg){
		Toast.makeText(AddLeadsActivity.this, msg, Toast.LENGTH_SHORT).show();
	}
	
	@JavascriptInterface
	public void success(String msg){
		Toast.makeText(AddLeadsActivity.this, msg, Toast.LENGTH_SHORT).show();
		// Hands the caller result code 11 with an empty intent.
		setResult(11, new Intent());
		AddLeadsActivity.this.finish();
	}
	
	// Maps each label shown by selectOption back to its key. Entries persist across calls, and a
	// repeated label keeps the newest key.
	private HashMap<String, String> optionMap = new HashMap<String, String>();
	
	@JavascriptInterface
	public void selectOption(String dict, String values){
		field = dict;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择");
		ArrayList<String> itemList = new ArrayList<String>();
		for(String attr : values.split(",")){
			String[] obj = attr.split(";");
			itemList.add(obj[1]);
			optionMap.put(obj[1], obj[0]);
		}
		final String[] labels = itemList.toArray(new String[0]);
		builder.setItems(labels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Message msg = Message.obtain();
				// Looks up the clicked label's key in optionMap and reads field at the moment of
				// the click.
				msg.obj = "javascript:fillDate('" + jsString(labels[which]) + "','" + jsString(optionMap.get(labels[which])) + "','" + jsString(field) +"')";
				fillHandler.sendMessage(msg);
			}
		});
		builder.show();
	}
	
	@JavascriptInterface
	public void selectUser(String field){
		// The parameter shadows the field, hence this.field. The stored name is used when the
		// picker returns to onActivityResult.
		this.field = field;
		Intent intent = new Intent(AddLeadsActivity.this, ManagerActivity.class);
		intent.putExtra("type", "选择用户");
		startActivityForResult(intent, 10);
	}
	
	// The handler is created with the main thread's looper while the activity is built. So loadUrl
	// runs on the UI thread even when the message comes from a JavaScript bridge call, which
	// WebView makes on its own thread.
	private Handler fillHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			mWebView.loadUrl(String.valueOf(msg.obj));
		}
	};
}
