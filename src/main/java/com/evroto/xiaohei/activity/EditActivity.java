/*
 * Lets the user edit one piece of text: the "note" extra is shown as a label and the "content"
 * extra is prefilled in the editor. The editor takes focus, and the soft keyboard is requested 200
 * ms later from a timer. The title bar's OK button rejects empty input with a toast; otherwise it
 * returns the text under "result" with result code 1 and finishes.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 编辑页面
 */
public class EditActivity extends Activity {
	private final String TAG = "EditActivity";
	private Handler toastHandler;
	private EditText etContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_activity);
		// Created on the main thread, so the toasts it receives are shown on that thread. Only the
		// OK button sends it messages.
		toastHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Toast.makeText(EditActivity.this, msg.obj + "",
						Toast.LENGTH_SHORT).show();
				super.handleMessage(msg);
			}
		};
		// The starting intent must carry extras holding "note" and "content".
		Bundle extras = getIntent().getExtras();

		TextView tvNote = (TextView) findViewById(R.id.tv_note);
		tvNote.setText(extras.getString("note"));
		etContent = (EditText) findViewById(R.id.et_content);
		etContent.setText(extras.getString("content"));
		etContent.setFocusable(true);
		etContent.setFocusableInTouchMode(true);
		etContent.requestFocus();
		// 延迟弹出软键盘
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) etContent
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(etContent, 0);
			}
		}, 200);
		new TiTleBar(this, "编辑内容", R.drawable.btn_ok, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("".equals(etContent.getText().toString())) {
					Message toastInfo = new Message();
					toastInfo.obj = "内容还没有输入";
					toastHandler.sendMessage(toastInfo);
				} else {
					// Reuses the starting intent to carry the result, so its original extras are
					// returned along with "result".
					Intent it = getIntent();
					it.putExtra("result", etContent.getText().toString());
					setResult(1, it);
					finish();
				}
			}
		});
	}

}
