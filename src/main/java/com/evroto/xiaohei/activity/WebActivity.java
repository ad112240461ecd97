/*
 * Shows a web page in a full-screen WebView under a title bar, with both the page address and the
 * title taken from the intent extras. JavaScript and built-in zoom are on. A wide viewport with an
 * initial scale of 1 starts the page zoomed out, and single-column layout reflows text to the
 * screen width.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebActivity extends Activity {
	private final String TAG = "WebActivity";
	
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.webview_activity);
		// The launching intent must carry both "title" and "uri" extras.
		Bundle data = getIntent().getExtras();  
		new TiTleBar(WebActivity.this, data.getString("title"));
		WebView wv = (WebView) findViewById(R.id.wv);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.setInitialScale(1);
		wv.setVisibility(View.VISIBLE);
		WebSettings ws = wv.getSettings();  
		ws.setJavaScriptEnabled(true); 
		wv.getSettings().setSupportZoom(true);			
		wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);			
		wv.getSettings().setBuiltInZoomControls(true);		 
	 
		WebSettings webSettings = wv.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		wv.loadUrl(data.getString("uri"));
		
		 
	}
	
}
