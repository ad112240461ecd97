/*
 * Lists sales chances in the local chance-list HTML page under one of three filters. The title
 * bar's add button opens AddChanceActivity with request code 12, and when it returns the page
 * reloads with the remembered filter. Tapping the title area picks a filter, updates the title and
 * reloads. Reloads are javascript:callFunction calls sent through fillHandler, and the page's
 * ChanceList bridge opens the detail screen for a chosen chance.
 */
package com.evroto.xiaohei.chance;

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

public class ChanceListActivity extends Activity{
	private WebView mWebView;
	private String webURL = "file:///android_asset/html/chance-list.html";
	/**
	 * Filter code sent to the page: 1, 2 or 4, in the same order as filterNames; it starts at 1 to
	 * match the first load.
	 */
	private String mFilter = "1";
	@ViewInject(R.id.tv_top_title)
	private TextView mTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chance_list);
		// Binds mTitle and viewClick from their annotations; it must follow setContentView so that
		// the views exist.
		ViewUtils.inject(this);
		new TiTleBar(this, "我负责的机会", R.drawable.icon_add, new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), AddChanceActivity.class);
				startActivityForResult(intent, 12);
			}
		});
		mWebView = (WebView) findViewById(R.id.chance_list);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		// 设置可以访问文件
		webSettings.setAllowUniversalAccessFromFileURLs(true);
		mWebView.loadUrl(webURL);
		mWebView.setWebViewClient( new WebViewClient(){
		    public void onPageFinished(WebView view, String url){
		        super.onPageFinished(view, url);
		        String userId = Configmanage.getInstance().getUid();
		        String host = Configmanage.getInstance().getHost();
		        String tenantId = Configmanage.getInstance().getTenantId();
		        mWebView.loadUrl("javascript:initUserInfo('"+ userId +"','"+ tenantId +"','"+ host +"')");
		        // The first load always uses filter 1, matching mFilter's starting value.
		        mWebView.loadUrl("javascript:callFunction('"+ userId +"','1')");
		    }
		});
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.addJavascriptInterface(this, "ChanceList");
		
	}
	
	/**
	 * Every reload goes through this handler, which loads the posted javascript: URL into the
	 * page.
	 */
	private Handler fillHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			mWebView.loadUrl(String.valueOf(msg.obj));
		}
	};
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads for any result of request 12, including a cancel, with the currently chosen filter.
		if(requestCode == 12){
			String userId = Configmanage.getInstance().getUid();
			Message msg = Message.obtain();
			msg.obj = "javascript:callFunction('"+ userId +"','"+ mFilter +"')";
			fillHandler.sendMessage(msg);
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@JavascriptInterface
	public void chanceDetail(String chanceId){
		Intent intent = new Intent();
		intent.putExtra("chanceId", chanceId);
		intent.setClass(this, ChanceDetailActivity.class);
		startActivity(intent);
	}
	
	@OnClick({R.id.client_title_lay})
	private void viewClick(View v) {
		if (v.getId() == R.id.client_title_lay) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请选择类型");
			final String[] filterNames = { "我负责的机会", "我创建的机会", "全部的机会" };
			final HashMap<Integer, String> values = new HashMap<Integer, String>();
			values.put(0, "1");
			values.put(1, "2");
			values.put(2, "4");
			builder.setItems(filterNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mTitle.setText(filterNames[which]);
					mFilter = values.get(which);
					String userId = Configmanage.getInstance().getUid();
					Message msg = Message.obtain();
					msg.obj = "javascript:callFunction('"+ userId +"','"+ values.get(which) +"')";
					fillHandler.sendMessage(msg);
				}

			});
			builder.show();
		}
	}
}
