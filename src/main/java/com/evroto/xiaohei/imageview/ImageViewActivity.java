/*
 * Shows one image in a WebView by loading a bundled HTML page and passing it the image URL from
 * the launching intent. When the page finishes loading, the activity calls the page's initUserInfo
 * with the user, tenant and host from Configmanage, then calls callFunction with the URL. The page
 * can call close() through the "ImageView" bridge to end the activity.
 */
package com.evroto.xiaohei.imageview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.config.Configmanage;

import org.apache.commons.lang3.StringEscapeUtils;

@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface", "ValidFragment" })
public class ImageViewActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view2);
		
		// This is null if the extra is missing, and jsString then passes the text "null" to the
		// page.
		final String imageUrl = getIntent().getStringExtra("imageUrl");
		
		
		
		mWebView = (WebView) findViewById(R.id.image_view);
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
				mWebView.loadUrl("javascript:callFunction('" + jsString(imageUrl) + "')");
			}
			
		});
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.addJavascriptInterface(ImageViewActivity.this, "ImageView");
	}
	
	private WebView mWebView;
	private String webURL = "file:///android_asset/html/image-view.html";
	
	private static String jsString(String value) {
		return StringEscapeUtils.escapeEcmaScript(String.valueOf(value)).replace("%", "\\u0025");
	}
	
	@JavascriptInterface
	public void close(){
		this.finish();
	}
	
}
