/*
 * Shows a PDF by loading the URL from the pdfurl extra into a zoom-enabled WebView under a titled
 * bar.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class PDFViewActivity extends Activity {
	private WebView mWebView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdfview);
		TiTleBar tiTleBar = new TiTleBar(this, "pdf文件预览");
		String pdfurl = this.getIntent().getStringExtra("pdfurl");
		mWebView = (WebView) findViewById(R.id.pdf_view);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.loadUrl(pdfurl);
	}
}
