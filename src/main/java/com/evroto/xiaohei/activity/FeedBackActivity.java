/*
 * Shows the feedback screen. It registers itself with the shared SysExitUtil, hides the window
 * title, and sets the title bar text from the feedback string resource.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.evroto.xiaohei.utils.SysExitUtil;

/**
 * Description: 意见反馈
 */
public class FeedBackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysExitUtil sysExitUtil = SysExitUtil.getInstance();
		sysExitUtil.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feedback);
		new TiTleBar(FeedBackActivity.this, getResources().getString(
				R.string.feedback));
	}
}
