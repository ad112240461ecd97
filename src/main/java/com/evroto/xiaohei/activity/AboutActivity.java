/*
 * Shows the about screen: a title bar, the app version, and three rows that open the agreement
 * screen, share a promotional text through a chooser, or place a call to a fixed service number.
 * The activity registers itself with SysExitUtil before inflating its layout, and all three rows
 * share one click handler that switches on the view id.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evroto.xiaohei.utils.SysExitUtil;

public class AboutActivity extends Activity implements OnClickListener {

	private TextView tvVersion;
	private RelativeLayout rlAgreement;
	private RelativeLayout rlRecomment;
	private RelativeLayout rlServicePhone;
	/**
	 * Reused by every click; each branch overwrites it before starting an activity.
	 */
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysExitUtil.getInstance().addActivity(this);
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
		initView();

	}

	private void initView() {

		new TiTleBar(this, getResources().getString(R.string.about));
		tvVersion = (TextView) findViewById(R.id.AboutActivity_tv_versionInfo);
		rlAgreement = (RelativeLayout) findViewById(R.id.AboutActivity_relyout_user_agreement);
		rlRecomment = (RelativeLayout) findViewById(R.id.AboutActivity_relyout_recommend_frends);
		rlServicePhone = (RelativeLayout) findViewById(R.id.AboutActivity_relyout_service_phoneCall);

		String versionCode = SettingActivity.getVerName(this);

		// Uses the version name from SettingActivity, so "1.2" is shown as "小黑V1.2".
		tvVersion.setText("小黑" + "V" + versionCode);

		rlAgreement.setOnClickListener(this);
		rlRecomment.setOnClickListener(this);
		rlServicePhone.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.AboutActivity_relyout_user_agreement:
			intent = new Intent(AboutActivity.this, AgreementActivity.class);
			startActivity(intent);
			break;
		case R.id.AboutActivity_relyout_recommend_frends:
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_SUBJECT, "分享一个软件");
			intent.putExtra(
					Intent.EXTRA_TEXT,
					"我现正使用〈示例软件〉的移动客户端，让工作更简单~详情：http://www.example-soft.example");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, "分享"));
			break;
		case R.id.AboutActivity_relyout_service_phoneCall:
			// ACTION_CALL places the call directly instead of opening the dialer with the number
			// filled in.
			intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ "4001234567"));
			startActivity(intent);
			break;

		default:
			break;
		}
	}
}
