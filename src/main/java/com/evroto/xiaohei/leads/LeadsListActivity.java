/*
 * Lists sales leads in a WebView and lets the user switch between three filters or add a lead. The
 * page first loads with filter "1". Picking a filter from the title dialog stores it in mFilter
 * and reruns the page's callFunction with it. Returning from the add screen (request 11) reruns
 * callFunction with the stored mFilter, so the list keeps its filter. Taps on a lead come back
 * through the "LeadsList" bridge and open LeadsDetailActivity, and every WebView call after setup
 * goes through fillHandler.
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
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.config.Configmanage;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;

@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class LeadsListActivity extends Activity{

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leads_list);
		// Binds mTitle and the @OnClick method viewClick. It must follow setContentView so those
		// views exist.
		ViewUtils.inject(LeadsListActivity.this);
		
		new TiTleBar(LeadsListActivity.this, "销售线索", R.drawable.icon_add, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), AddLeadsActivity.class);
				// Request code 11 is what onActivityResult checks before reloading the list.
				startActivityForResult(intent, 11);
				
			}
		});
		
		mWebView = (WebView) findViewById(R.id.leads_list);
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
				mWebView.loadUrl("javascript:initUserInfo('" + jsString(uid) + "','" + jsString(tenantID) + "','" + jsString(host) + "')");
				// The initial filter is "1", which matches the starting value of mFilter.
				mWebView.loadUrl("javascript:callFunction('" + jsString(uid) + "','1')");
			}
			
		});
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.addJavascriptInterface(LeadsListActivity.this, "LeadsList");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Only the request code is checked, so the list reloads whether the form saved with result
		// 11 or the user backed out.
		if(requestCode == 11){
			String uid = Configmanage.getInstance().getUid();
			Message msg = Message.obtain();
			// mFilter is not passed through jsString because it only ever holds "1", "2" or "4"
			// from viewClick's table.
			msg.obj = "javascript:callFunction('" + jsString(uid) + "','" + mFilter + "')";
			fillHandler.sendMessage(msg);
		}
		super.onActivityResult(requestCode, resultCode, result);
	}
	
	@JavascriptInterface
	public void leadsDetail(String leadsId){
		Intent intent = new Intent();
		intent.putExtra("leadsId", leadsId);
		intent.setClass(LeadsListActivity.this, LeadsDetailActivity.class);
		startActivity(intent);
	}
	// Filled by ViewUtils.inject; it shows the name of the chosen filter.
	@ViewInject(R.id.tv_top_title)
	private TextView mTitle;
	
	
	// This method is private but is reached through xUtils, which attaches it to clicks on the
	// client_title_lay view.
	@OnClick(R.id.client_title_lay)
	private void viewClick(View v){
		switch (v.getId()) {
		case R.id.client_title_lay:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请选择类型");
			final String[] filterNames = {"我负责的线索", "我创建的线索", "全部的线索"};
			// Maps dialog positions to filter codes, in the same order as filterNames: 0 maps to
			// "1", 1 to "2" and 2 to "4".
			final HashMap<Integer, String> values = new HashMap<Integer, String>();
			values.put(0, "1");
			values.put(1, "2");
			values.put(2, "4");
			builder.setItems(filterNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// For example, tapping the third entry sets the title to that name, stores "4"
					// in mFilter and calls callFunction(uid,'4').
					mTitle.setText(filterNames[which]);
					mFilter = values.get(which);
					String uid = Configmanage.getInstance().getUid();
					Message msg = Message.obtain();
					msg.obj = "javascript:callFunction('" + jsString(uid) + "','" + values.get(which) + "')";
					fillHandler.sendMessage(msg);
				}
			});
			builder.show();
			break;
		default:
			break;
		}
	}
	
	private WebView mWebView;
	private String webURL = "file:///android_asset/html/leads-list.html";
	private String mFilter = "1";
	
	private static String jsString(String value) {
		return StringEscapeUtils.escapeEcmaScript(String.valueOf(value)).replace("%", "\\u0025");
	}
	
	// Works like the main-thread handler in AddLeadsActivity, and every message object is a
	// javascript: URL passed to loadUrl.
	private Handler fillHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			mWebView.loadUrl(String.valueOf(msg.obj));
		}
	};
	
	
}
