/*
 * Runs the password-recovery screen: the user enters a mobile number or email, requests a
 * verification code, then submits the code with a new password typed twice. The click handlers
 * validate the fields on the main thread and start one of two AsyncTasks. Each task shows a
 * progress dialog, calls CustomerHttpClient in the background, and maps the status string in the
 * returned Message's obj to a toast. A successful reset closes this screen and opens LoginActivity
 * one second later.
 */
package com.evroto.xiaohei.regesiter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.EditText;

import com.evroto.xiaohei.activity.LoginActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.utils.DialogUtil;
import com.evroto.xiaohei.utils.ToastUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.apache.commons.lang3.StringUtils;

public class ForgetActivity extends Activity {
	
	/**
	 * These fields are filled in by ViewUtils.inject in onCreate and stay null until that call.
	 */
	@ViewInject(R.id.forget_mobile)
	private EditText textContactMobile;
	@ViewInject(R.id.forget_code)
	private EditText textMobileCode;
	@ViewInject(R.id.forget_pwd)
	private EditText textUserPwd;
	@ViewInject(R.id.forget_pwd2)
	private EditText textUserPwd2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget);
		// Must come after setContentView so the annotated view IDs exist in the inflated layout;
		// it also binds the @OnClick handlers below.
		ViewUtils.inject(this);
		new TiTleBar(this, "找回密码");
		
	}
	
	// 点击获取验证码
	@OnClick(R.id.forget_get_code)
	private void viewClick(Button btn) {
		String mobile = textContactMobile.getText().toString().trim();
		// isBlank treats whitespace-only input as empty, so "   " shows the prompt and no request
		// is sent.
		if (StringUtils.isBlank(mobile)) {
			ToastUtil.show(this, "请输入手机号码或邮箱！");
		} else {
			new GetCodeAsyncTask().execute();
		}
	}
	
	// 点击完成，提交找回密码
	@OnClick(R.id.forget_submit)
	private void registerSubmit(Button btn) {
		String mobile = textContactMobile.getText().toString().trim();
		// Fields are checked top to bottom and only the first blank one is reported; the request
		// starts only when all four are filled and both passwords match.
		if (StringUtils.isBlank(mobile)) {
			ToastUtil.show(this, "请输入手机号码或邮箱！");
		} else {
			String mobileCode = textMobileCode.getText().toString().trim();
			if (StringUtils.isBlank(mobileCode)) {
				ToastUtil.show(this, "请输入验证码！");
			} else {
				String userPwd = textUserPwd.getText().toString().trim();
				if (StringUtils.isBlank(userPwd)) {
					ToastUtil.show(this, "请输入新密码！");
				} else {
					String userPwd2 = textUserPwd2.getText().toString().trim();
					if (StringUtils.isBlank(userPwd2)) {
						ToastUtil.show(this, "请再一次输入密码！");
					} else {
						// Both values were trimmed, so "abc " and "abc" count as equal.
						if (!userPwd.equals(userPwd2)) {
							ToastUtil.show(this, "新密码和确认密码不一致！");
						} else {
							new ForgetPwdAsyncTask().execute();
						}
					}
				}
				
			}
		}
	}
	
	public class ForgetPwdAsyncTask extends AsyncTask<Void, Void, Message> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogUtil.showDialog(ForgetActivity.this, "正在找回密码...");
		}
		
		@Override
		protected Message doInBackground(Void... arg0) {
			// Only the first password field is sent; the confirmation field serves just the match
			// check in registerSubmit.
			String mobile = textContactMobile.getText().toString().trim();
			String mobileCode = textMobileCode.getText().toString().trim();
			String userPwd = textUserPwd.getText().toString().trim();
			return CustomerHttpClient.forget(ForgetActivity.this, mobile, mobileCode, userPwd);
		}
		
		@Override
		protected void onPostExecute(Message msg) {
			super.onPostExecute(msg);
			DialogUtil.cancelDialog();
			// Putting the literal first makes a null obj fall through to the last branch instead
			// of throwing.
			if ("success".equals(msg.obj)) {
				ToastUtil.show(ForgetActivity.this, "恭喜您，找回密码成功！");
				// onPostExecute runs on the main thread, so this Handler posts to the main looper.
				Handler handler = new Handler();  
		        Runnable r = new Runnable() {  
		              
		            public void run() {  
		                ForgetActivity.this.finish();
		                Intent it = new Intent(ForgetActivity.this, LoginActivity.class);
						startActivity(it);
		            }  
		 
		        };
		        handler.postDelayed(r, 1000);
			} else if ("expire".equals(msg.obj)) {
				ToastUtil.show(ForgetActivity.this, "验证码已经过期，请重新获取验证码！");
			} else if ("failure".equals(msg.obj)) {
				ToastUtil.show(ForgetActivity.this, "找回密码失败，请稍后再试！");
			} else if ("error".equals(msg.obj)) {
				ToastUtil.show(ForgetActivity.this, "验证码错误，请重新输入！");
			} else if ("no".equals(msg.obj)) {
				ToastUtil.show(ForgetActivity.this, "不存在此手机号码或邮箱的用户！");
			} else {
				ToastUtil.show(ForgetActivity.this, "找回密码失败，请稍后再试！");
			}
		}
		
	}
	
	public class GetCodeAsyncTask extends AsyncTask<Void, Void, Message> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogUtil.showDialog(ForgetActivity.this, "正在发送验证码...");
		}
		
		@Override
		protected Message doInBackground(Void... arg0) {
			String mobile = textContactMobile.getText().toString().trim();
			// The "forget" tag selects this flow in the shared getCode call; RegisterActivity
			// passes "register" instead.
			return CustomerHttpClient.getCode(ForgetActivity.this, mobile, "forget");
		}
		
		@Override
		protected void onPostExecute(Message msg) {
			super.onPostExecute(msg);
			DialogUtil.cancelDialog();
			if ("success".equals(msg.obj)) {
				ToastUtil.show(ForgetActivity.this, "发送验证码成功！");
			} else {
				ToastUtil.show(ForgetActivity.this, "发送验证码失败！");
			}
		}
		
	}
	
}
