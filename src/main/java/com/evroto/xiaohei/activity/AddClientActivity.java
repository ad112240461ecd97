/*
 * Collects a new customer's name, addresses, contact person, phone and remark, and submits them as
 * a JSON string through SubmitDataAsyn under the operation name "addClient". The save button calls
 * submitData. submitData checks the required fields, builds the parameter map and hands it to
 * SubmitDataAsyn together with mHandler. mHandler reacts to the status codes in
 * AppConstant.Submit: on success it sets the "syn" preference to false, opens MyClientActivity and
 * closes this screen; on failure it only shows the message.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.evroto.xiaohei.AppConstant;
import com.evroto.xiaohei.activity.client.MyClientActivity;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.utils.ToastUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddClientActivity extends Activity implements OnClickListener {

	private EditText etCustomerName;
	private EditText etCustomerAddress;
	private EditText etCompanyAddress;
	private EditText etContactName;
	private EditText etPhoneNumber;
	
	private EditText etRemark;
	private Button btnSave;
	private SharedPreferences mSharedata;

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.acitivty_add_customer);
		mContext = this;
		// Used later by mHandler to write the "syn" flag after a successful submit.
		mSharedata = Configmanage.getInstance().getSharedata(this);

		initView();
	}

	private void initView() {
		new TiTleBar(this, "添加客户");
		etCustomerName = (EditText) findViewById(R.id.addclient_et_customer_name);
		etCustomerAddress = (EditText) findViewById(R.id.addclient_et_customer_address);
		etCompanyAddress = (EditText) findViewById(R.id.addclient_et_company_address);
		etContactName = (EditText) findViewById(R.id.addclient_et_linkman);
		etPhoneNumber = (EditText) findViewById(R.id.addclient_et_linkman_phonenumber);
	
		etRemark = (EditText) findViewById(R.id.addclient_et_remark);

		btnSave = (Button) findViewById(R.id.addclient_btn_save);
		btnSave.setOnClickListener(this);
	
	}
	
	
	@SuppressWarnings("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case AppConstant.Submit.SUBMIT_SUCCESS:
				String result_success = (String) msg.obj;
				ToastUtil.show(mContext, result_success);
				SharedPreferences.Editor editor = mSharedata.edit();
				// commit writes to storage synchronously, so the flag is stored before
				// MyClientActivity is started.
				editor.putBoolean("syn", false);
				editor.commit();
				Intent intent = new Intent(mContext,MyClientActivity.class);
				startActivity(intent);
				// finish removes this form from the back stack, so pressing Back from the customer
				// list does not return to it.
				finish();
				
				break;
			case AppConstant.Submit.SUBMIT_FAILURE:
				String result = (String) msg.obj;
				ToastUtil.show(mContext, result);
				break;
			default:
				break;
			}
		}
	};

	private void submitData(String op) {
		
		String clientName = etCustomerName.getText().toString();
		String address = etCustomerAddress.getText().toString();
		String URL = etCompanyAddress.getText().toString();
		String userName = etContactName.getText().toString();
		String telephone = etPhoneNumber.getText().toString();
		String clientRemark= etRemark.getText().toString();
		// Customer name, contact name and phone are required and are checked in that order; only
		// the first missing one is reported. The addresses and remark may be empty.
		if (clientName == null||clientName.length()==0) {
			ToastUtil.show(mContext, "请添加客户名称");
		} else if (userName == null||userName.length()==0) {
			ToastUtil.show(mContext, "请添加联系人");
		} else if(telephone==null ||telephone.length()==0) {
			ToastUtil.show(mContext, "请添加手机号码");
		}else {
			// The keys are the field names the request carries inside the "json" parameter.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("ClientName",clientName);
				jsonObject.put("Address",address);
				jsonObject.put("URL",URL);
				jsonObject.put("UserName",userName);
				jsonObject.put("Telephone",telephone);
				jsonObject.put("ClientRemark",clientRemark);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("json", jsonObject.toString());
			// ModuleId is sent as an empty string alongside the JSON payload.
			paramsMap.put("ModuleId", "");
			SubmitDataAsyn submitAsyn = new SubmitDataAsyn(this, mHandler,paramsMap);
			submitAsyn.execute(op);
		}
	}

	@Override
	public void onClick(View v) {
		String op = null;
		switch (v.getId()) {
		case R.id.addclient_btn_save:
			op = "addClient";
			submitData(op);
			break;

		default:
			break;
		}

	}

}
