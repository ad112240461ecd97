/*
 * Shows one workflow's details from a WebView page in the app's assets. After the page finishes
 * loading, it sends user, tenant and host to initUserInfo, then the flowId from the launching
 * intent to callFunction. Both calls pass their values as escaped single-quoted arguments. The
 * activity registers itself to the page as FlowDetail but declares no bridge methods.
 */
package com.evroto.xiaohei.flow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.config.Configmanage;

/**
 * 工作流详情
 */

public class FlowDetailActivity extends Activity {
	private String webURL = "file:///android_asset/html/flow-detail.html";
	// web视图
	private WebView mWebView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flow_detail);

		TiTleBar mTitle = new TiTleBar(this, "工作流详情");
		Intent intent = getIntent();
		// flowId is final so the page-finished callback can capture it; a missing extra reaches
		// the page as the text null.
		final String flowId = intent.getStringExtra("flowId");
		mWebView = (WebView) findViewById(R.id.flow_detail);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowUniversalAccessFromFileURLs(true);
		mWebView.loadUrl(webURL);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				String userId = Configmanage.getInstance().getUid();
				String host = Configmanage.getInstance().getHost();
				String tenantId = Configmanage.getInstance().getTenantId();
				mWebView.loadUrl("javascript:initUserInfo('" + jsString(userId) + "','"
						+ jsString(tenantId) + "','" + jsString(host) + "')");
				mWebView.loadUrl("javascript:callFunction('" + jsString(flowId) + "')");
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.addJavascriptInterface(this, "FlowDetail");
	};

	private static String jsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '%' || c == '<' || c == '>'
					|| c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
