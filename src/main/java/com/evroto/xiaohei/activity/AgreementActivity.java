/*
 * Shows the user agreement screen by inflating its layout and adding a title bar with the
 * agreement title string.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * 用户协议（正文是布局里的 agreement_desc）
 */
public class AgreementActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		new TiTleBar(this, R.string.user_agreement);
	}
}
