/*
 * Shows one client's details in a WebView that loads a bundled HTML page, and lets that page open
 * native screens. onCreate reads the client id from the launching intent and sets up the WebView.
 * Each time the page finishes loading, it pushes the user id, tenant id and server host into the
 * page's initUserInfo, then calls the page's callFunction with user id, client id and tenant id.
 * The page calls back through the object registered as "ClientDetail" to show a toast, preview an
 * image or document, or start a follow-up. The Configmanage getters read the preferences object
 * set by its getSharedata, so that must have been called before the page finishes loading.
 */
package com.evroto.xiaohei.client;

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
import com.evroto.xiaohei.activity.PDFViewActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.imageview.ImageViewActivity;

public class ClientDetailActivity extends Activity {

    private WebView mWebView;

    private String webURL = "file:///android_asset/html/client-detail.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_detail);
        new TiTleBar(this,"客户详情");
        // Declared final so the page-finished callback can use it; if the intent has no "clientId"
        // extra this is null, and the string concatenation below passes the text null to the page.
        final String clientId = getIntent().getStringExtra("clientId");

        mWebView = (WebView) findViewById(R.id.client_detail);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        mWebView.loadUrl(webURL);
        // 页面加载完成后把用户信息和客户id传给页面
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String userid = Configmanage.getInstance().getUid();
                String serverHost = Configmanage.getInstance().getHost();
                String tenantId = Configmanage.getInstance().getTenantId();
                mWebView.loadUrl("javascript:initUserInfo('" + userid + "','" + tenantId + "','"
						+ serverHost + "')");
                mWebView.loadUrl("javascript:callFunction('" + userid + "','" + clientId + "','"
						+ tenantId + "')");
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient());
        // Only public methods annotated with @JavascriptInterface are callable from the page, as
        // ClientDetail.name(...), and they are invoked on the WebView's bridge thread rather than
        // the UI thread.
        mWebView.addJavascriptInterface(this, "ClientDetail");
    }

    @JavascriptInterface
    public void error(String acc) {
        // Shows whatever text the page passes as a short toast.
        Toast.makeText(this, acc, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void preview(String imageUrl) {
        Intent intent = new Intent();
        intent.putExtra("imageUrl", imageUrl);
        intent.setClass(this, ImageViewActivity.class);
        startActivity(intent);
    }

    @JavascriptInterface
    public void wordPreview(String wordurl) {
        Intent intent = new Intent();
        // The document URL goes under the key "pdfurl", so a document previewed from the page
        // opens in the PDF viewer screen.
        intent.putExtra("pdfurl", wordurl);
        intent.setClass(this, PDFViewActivity.class);
        startActivity(intent);
    }

    /** 写跟进 */
    @JavascriptInterface
    public void follow(String clientId, String clientName) {
        Intent intent = new Intent();
        // The key here is "clientID", spelled differently from the "clientId" key this screen
        // itself reads.
        intent.putExtra("clientID", clientId);
        intent.putExtra("clientName", clientName);
        intent.setClass(this, FollowUpClientActivity.class);
        startActivity(intent);
    }
}
