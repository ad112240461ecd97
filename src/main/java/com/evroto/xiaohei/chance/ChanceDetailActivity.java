/*
 * Shows one sales chance in the local chance-detail HTML page, using the id from the launching
 * intent. After each page load it sends the user info and then the chance id to the page. The
 * ChanceDetail bridge lets the page show errors as toasts and open the client detail, edit,
 * follow-up and image preview screens.
 */
package com.evroto.xiaohei.chance;

import android.app.Activity;
import android.content.Intent;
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
import com.evroto.xiaohei.client.ClientDetailActivity;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.imageview.ImageViewActivity;

public class ChanceDetailActivity extends Activity{
	private WebView mWebView;
	private String webURL = "file:///android_asset/html/chance-detail.html";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chance_detail);
		new TiTleBar(this, "销售机会详情");

		final String chanceId = this.getIntent().getStringExtra("chanceId");
		mWebView = (WebView) findViewById(R.id.chance_detail);
		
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
		        mWebView.loadUrl("javascript:callFunction('"+ userId +"','"+ escapeJs(chanceId) +"')");
		    }
		});
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.addJavascriptInterface(this, "ChanceDetail");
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
	
	@JavascriptInterface
	public void error(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	@JavascriptInterface
	public void client(String clientId){
		// 客户详情
		Intent intent = new Intent();
		intent.putExtra("clientId", clientId);
		intent.setClass(this, ClientDetailActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Opens the add screen in edit mode by passing the id as chanceId; it is started without a
	 * request code, so no result comes back here.
	 */
	@JavascriptInterface
	public void edit(String clientId){
		// 修改销售机会
		Intent intent = new Intent();
		intent.putExtra("chanceId", clientId);
		intent.setClass(this, AddChanceActivity.class);
		startActivity(intent);
	}
	
	/**
	 * The follow-up screen receives the chance id and name under the clientID and clientName keys.
	 */
	@JavascriptInterface
	public void follow(String chanceId, String chanceName){
		// 添加跟进
		Intent intent = new Intent();
		intent.putExtra("clientID",chanceId);
		intent.putExtra("clientName",chanceName);
		intent.setClass(this, FollowUpClientActivity.class);
		startActivity(intent);
	}
	
	@JavascriptInterface
	public void preview(String imageUrl){
		// Passes the image address unchanged to the preview screen under imageUrl.
		Intent intent = new Intent();
		intent.putExtra("imageUrl", imageUrl);
		intent.setClass(this, ImageViewActivity.class);
		startActivity(intent);
	}
}
