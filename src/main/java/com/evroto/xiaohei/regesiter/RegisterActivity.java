/*
 * Runs the registration screen, which collects company name, contact name, mobile number, SMS code
 * and a password. The click handlers validate the input on the main thread and start one of two
 * AsyncTasks. Each task shows a progress dialog, calls CustomerHttpClient in the background, and
 * turns the status string in the returned Message's obj into a toast. After a successful
 * registration, this screen closes and LoginActivity opens one second later.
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

public class RegisterActivity extends Activity {
	
	/**
	 * These fields are bound by ViewUtils.inject in onCreate and are null before it runs.
	 */
	@ViewInject(R.id.contact_name)
	private EditText textContactName;
	@ViewInject(R.id.contact_mobile)
	private EditText textContactMobile;
	@ViewInject(R.id.mobile_code)
	private EditText textMobileCode;
	@ViewInject(R.id.company_name)
	private EditText textCompanyName;
	@ViewInject(R.id.user_pwd)
	private EditText textUserPwd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Needs the layout set first so the annotated IDs can be found; it also binds the @OnClick
		// methods.
		ViewUtils.inject(this);
		new TiTleBar(this, "注册");
	}
	
	// 点击获取验证码
	@OnClick(R.id.get_code)
	private void viewClick(Button btn) {
		String mobile = textContactMobile.getText().toString().trim();
		// Whitespace-only input counts as blank, so no code request is sent for it.
		if (StringUtils.isBlank(mobile)) {
			ToastUtil.show(this, "请输入手机号码！");
		} else {
			new GetCodeAsyncTask().execute();
		}
	}
	
	// 点击完成，提交注册
	@OnClick(R.id.register_submit)
	private void registerSubmit(Button btn) {
		// Checks run in screen order (company, contact, mobile, code, password) and stop at the
		// first blank field; there is no second password field to confirm.
		String companyName = textCompanyName.getText().toString().trim();
		if (StringUtils.isBlank(companyName)) {
			ToastUtil.show(this, "请输入公司名称！");
		} else {
			String contactName = textContactName.getText().toString().trim();
			if (StringUtils.isBlank(contactName)) {
				ToastUtil.show(this, "请输入联系人姓名！");
			} else {
				String mobile = textContactMobile.getText().toString().trim();
				if (StringUtils.isBlank(mobile)) {
					ToastUtil.show(this, "请输入手机号码！");
				} else {
					String mobileCode = textMobileCode.getText().toString().trim();
					if (StringUtils.isBlank(mobileCode)) {
						ToastUtil.show(this, "请输入手机验证码！");
					} else {
						String userPwd = textUserPwd.getText().toString().trim();
						if (StringUtils.isBlank(userPwd)) {
							ToastUtil.show(this, "请设置登录密码！");
						} else {
							new RegisterAsyncTask().execute();
						}
					}
				}
				
			}
		}
	}
	
	public class RegisterAsyncTask extends AsyncTask<Void, Void, Message> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogUtil.showDialog(RegisterActivity.this, "正在注册...");
		}
		
		@Override
		protected Message doInBackground(Void... arg0) {
			// The fields are read again here rather than passed in, so the request uses whatever
			// the views hold when the task runs.
			String mobile = textContactMobile.getText().toString().trim();
			String companyName = textCompanyName.getText().toString().trim();
			String contactName = textContactName.getText().toString().trim();
			String mobileCode = textMobileCode.getText().toString().trim();
			String userPwd = textUserPwd.getText().toString().trim();
			// The arguments go in the order mobile, code, company, contact, password, not the
			// order used for validation.
			return CustomerHttpClient.register(RegisterActivity.this, mobile, mobileCode, companyName, contactName, userPwd);
		}
		
		@Override
		protected void onPostExecute(Message msg) {
			super.onPostExecute(msg);
			DialogUtil.cancelDialog();
			// With the literal first, a null obj reaches the final else branch instead of
			// throwing.
			if ("success".equals(msg.obj)) {
				ToastUtil.show(RegisterActivity.this, "恭喜您，注册成功！");
				// Created on the main thread in onPostExecute, so the delayed runnable runs on the
				// main looper.
				Handler handler = new Handler();  
		        Runnable r = new Runnable() {  
		              
		            public void run() {  
		            	RegisterActivity.this.finish();
		                Intent it = new Intent(RegisterActivity.this, LoginActivity.class);
						startActivity(it);
		            }  
		 
		        };
		        // After a one-second delay, this screen finishes and LoginActivity is started.
		        handler.postDelayed(r, 1000);
			} else if ("expire".equals(msg.obj)) {
				ToastUtil.show(RegisterActivity.this, "验证码已经过期，请重新获取验证码！");
			} else if ("exist".equals(msg.obj)) {
				ToastUtil.show(RegisterActivity.this, "此手机已经存在，请直接登录！");
			} else if ("failure".equals(msg.obj)) {
				ToastUtil.show(RegisterActivity.this, "注册失败，请稍后再试！");
			} else if ("error".equals(msg.obj)) {
				ToastUtil.show(RegisterActivity.this, "手机验证码错误，请重新输入！");
			} else {
				ToastUtil.show(RegisterActivity.this, "注册失败，请稍后再试！");
			}
		}
		
	}
	
	public class GetCodeAsyncTask extends AsyncTask<Void, Void, Message> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogUtil.showDialog(RegisterActivity.this, "正在发送验证码...");
		}
		
		@Override
		protected Message doInBackground(Void... arg0) {
			String mobile = textContactMobile.getText().toString().trim();
			// The "register" tag tells the shared getCode call which flow the code belongs to.
			return CustomerHttpClient.getCode(RegisterActivity.this, mobile, "register");
		}
		
		@Override
		protected void onPostExecute(Message msg) {
			super.onPostExecute(msg);
			DialogUtil.cancelDialog();
			if ("success".equals(msg.obj)) {
				ToastUtil.show(RegisterActivity.this, "发送验证码成功！");
			} else {
				ToastUtil.show(RegisterActivity.this, "发送验证码失败！");
			}
		}
		
	}
	
}
