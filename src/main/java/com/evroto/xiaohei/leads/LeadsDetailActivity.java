/*
 * Shows one sales lead in a WebView page and turns the page's actions into native navigation
 * through the "LeadsDetail" bridge. After loading, the page gets the user context and the lead id
 * from the intent. From there it can open the edit form, the follow-up screen, a full-size image
 * or the phone dialer, or show an error toast. None of these screens is started for a result, so
 * nothing here reloads the page when the editor returns.
 */
package com.evroto.xiaohei.leads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evroto.xiaohei.activity.FollowUpClientActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.imageview.ImageViewActivity;

import org.apache.commons.lang3.StringEscapeUtils;

@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class LeadsDetailActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leads_detail);
		
		new TiTleBar(LeadsDetailActivity.this, "销售线索详情");

		final String leadsId = this.getIntent().getStringExtra("leadsId");
		
		mWebView = (WebView) findViewById(R.id.leads_detail);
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
				// The lead id comes from the launching intent, and a missing extra reaches the
				// page as the text "null".
				mWebView.loadUrl("javascript:callFunction('" + jsString(uid) + "','" + jsString(leadsId) +"')");
			}
			
		});
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.addJavascriptInterface(LeadsDetailActivity.this, "LeadsDetail");
	}
	
	@JavascriptInterface
	public void error(String msg){
		Toast.makeText(LeadsDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
	}
	
	@JavascriptInterface
	public void edit(String id){
		Intent intent = new Intent();
		// Uses the same leadsId key that AddLeadsActivity reads, so a non-blank id opens that form
		// in edit mode.
		intent.putExtra("leadsId", id);
		intent.setClass(this, AddLeadsActivity.class);
		startActivity(intent);
	}
	
	@JavascriptInterface
	public void follow(String id, String name){
		Intent intent = new Intent();
		// Passes the id the page supplies as clientID and the name as clientName.
		intent.putExtra("clientID", id);
		intent.putExtra("clientName", name);
		intent.setClass(this, FollowUpClientActivity.class);
		startActivity(intent);
	}
	
	@JavascriptInterface
	public void preview(String imageUrl){
		Intent intent = new Intent();
		// ImageViewActivity reads this imageUrl extra and hands it to its own page.
		intent.putExtra("imageUrl", imageUrl);
		intent.setClass(this, ImageViewActivity.class);
		startActivity(intent);
	}
	
	@JavascriptInterface
	public void call(String phoneId){
		// ACTION_CALL places the call directly rather than only opening the dialer, and it
		// requires the CALL_PHONE permission. phoneId is appended to tel: without encoding.
		Intent CallIntent =new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneId)); 
		startActivity(CallIntent); 
	}
	
	private WebView mWebView;
	private String webURL = "file:///android_asset/html/leads-detail.html";
	
	private static String jsString(String value) {
		return StringEscapeUtils.escapeEcmaScript(String.valueOf(value)).replace("%", "\\u0025");
	}
	
}
