/*
 * Shows the approval home page from the app's assets in a WebView and lets that page open native
 * screens. On load, the user's id, tenant and host go to initUserInfo, and the user id goes to
 * callFunction. The page calls formAdd to start AddFlowActivity for a chosen form, or flowList to
 * open the workflow tab screen filtered by type.
 */
package com.evroto.xiaohei.flow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.activity.workflow.WorkflowTabActivity;
import com.evroto.xiaohei.config.Configmanage;

/**
 * 审批首页
 */

public class FlowHomeActivity extends Activity {
	private String webURL = "file:///android_asset/html/home.html";
	// web视图
	private WebView mWebView;

	/**
	 * Called when the activity is first created.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flow_home);

		TiTleBar mTitle = new TiTleBar(this, "审批");
		mWebView = (WebView) findViewById(R.id.flow_home);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowUniversalAccessFromFileURLs(true);
		mWebView.loadUrl(webURL);
		mWebView.setWebViewClient(new WebViewClient() {
			/**
			 * @Description:借接口调用了写的一个初始化人员信息的函数
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// initUserInfo is called before callFunction, and each argument is escaped by
				// jsString for a single-quoted literal.
				String userId = Configmanage.getInstance().getUid();
				String host = Configmanage.getInstance().getHost();
				String tenantId = Configmanage.getInstance().getTenantId();
				mWebView.loadUrl("javascript:initUserInfo('" + jsString(userId) + "','"
						+ jsString(tenantId) + "','" + jsString(host) + "')");
				mWebView.loadUrl("javascript:callFunction('" + jsString(userId) +"')");
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.addJavascriptInterface(this, "FlowHome");
	}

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

	/**
	 *@Description:增加审批的控件所获取的的方法
	 */
	@JavascriptInterface
	public void formAdd(String formName, String formTitle, String formId) {
		// Passes formName, formTitle and formId as extras. AddFlowActivity reads all three from
		// its bundle, using formTitle for its title bar and the other two in its page call. This
		// screen stays on the back stack.
		Intent mIntent = new Intent();
		mIntent.setClass(this, AddFlowActivity.class);
		mIntent.putExtra("formName", formName);
		mIntent.putExtra("formTitle", formTitle);
		mIntent.putExtra("formId", formId);

		startActivity(mIntent);
	}

	/**
	 *@Description:按类型打开审批列表
	 *@param type
	 */
	@JavascriptInterface
	public void flowList(String type) {
		// The type string is passed unchanged under the "type" extra to WorkflowTabActivity.
		Intent mIntent = new Intent();
		mIntent.setClass(this, WorkflowTabActivity.class);
		mIntent.putExtra("type", type);
		startActivity(mIntent);
	}
}
