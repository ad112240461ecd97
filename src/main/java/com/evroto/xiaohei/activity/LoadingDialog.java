/*
 * A themed dialog showing the loading_dialog layout, with the text given to the constructor placed
 * in its TextView when the dialog is created.
 */
package com.evroto.xiaohei.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 加载中效果的对话框
 */
public class LoadingDialog extends Dialog {

	private String mStr;
	private TextView mTv;
	
	public LoadingDialog(Context context, String str) {
		super(context, R.style.dialogBaseTheme);
		this.mStr = str;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_dialog);
		mTv = (TextView) findViewById(R.id.loading_dialog_tv);
		mTv.setText(mStr);
	}

}
