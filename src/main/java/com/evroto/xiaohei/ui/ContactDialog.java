/*
 * Shows an employee's name with buttons to call or text them and passes the chosen action back to
 * the owning ContactActivity. onCreate binds the views and shows only the buttons that fit the
 * action type and the numbers the employee has. Each button click calls ContactActivity.handle
 * with an action constant, a number and the employee, then dismisses the dialog.
 */
package com.evroto.xiaohei.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evroto.xiaohei.activity.ContactActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.obj.EmployeesBean;

public class ContactDialog extends Dialog {

	private ContactActivity mContext;
	private EmployeesBean mEmployee;
	/**
	 * Only "call" and "sms" change button visibility in onCreate, and any other value leaves each
	 * button as the layout sets it; a null value throws there because equals is called on it.
	 */
	private String actionType;//打电话  or 发短信
	private TextView mName;
	private Button mTelephoneCall, mMobileCall, mMobileSend, mMsg;

	public ContactDialog(ContactActivity context, EmployeesBean employee, String type) {
		super(context, R.style.dialogBaseTheme);
		this.mContext = context;
		this.mEmployee = employee;
		this.actionType = type;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_dialog);
	
		initView();

		final String name = mEmployee.getName();
		final String telephone = mEmployee.getTelephone();
		final String mobile = mEmployee.getMobile();
		mName.setText(name);

		// For "call", each number gets its own call button, shown only when it is not the empty
		// string; e.g. telephone "" with a non-empty mobile leaves just the mobile call button.
		if (actionType.equals("call")) {
			mMobileSend.setVisibility(View.GONE);
			if (!"".equals(telephone)) {
				mTelephoneCall.setText("打电话给"+telephone);		
				mTelephoneCall.setVisibility(View.VISIBLE);
			} else {
				mTelephoneCall.setVisibility(View.GONE);
			}
			if (!"".equals(mobile)) {
				mMobileCall.setText("打电话给"+mobile);							
				mMobileCall.setVisibility(View.VISIBLE);
			} else {
				mMobileCall.setVisibility(View.GONE);
				mMobileSend.setVisibility(View.GONE);
			}
		} else if (actionType.equals("sms")) {
			mTelephoneCall.setVisibility(View.GONE);
			mMobileCall.setVisibility(View.GONE);
			if (!"".equals(mobile)) {
				mMobileSend.setVisibility(View.VISIBLE);
				mMobileSend.setText("发短信给"+mobile);							
			} else {
				mMobileSend.setVisibility(View.GONE);
			}
		}

		// 1: 打电话, 2: 发短信, 3: 发消息
		mTelephoneCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The numbers were read once above and are captured here, and the dialog closes as
				// soon as handle returns.
				mContext.handle(ContactActivity.CONTACT_CALL, telephone, mEmployee);
				dismiss();
			}
		});

		mMobileCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.handle(ContactActivity.CONTACT_CALL, mobile, mEmployee);
				dismiss();
			}
		});
		
		mMobileSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.handle(ContactActivity.CONTACT_SEND, mobile, mEmployee);
				dismiss();
			}
		});
		mMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The message action passes an empty string in place of a number, and this
				// button's visibility is never changed.
				mContext.handle(ContactActivity.CONTACT_MSG, "", mEmployee);
				dismiss();
			}
		});
		
	}

	/**
	 * Must run after setContentView, because findViewById searches the dialog's content.
	 */
	private void initView() {
		mName = (TextView) this.findViewById(R.id.contact_dialog_name);
		mTelephoneCall = (Button) this.findViewById(R.id.contact_dialog_telephone);
		mMobileCall = (Button) this.findViewById(R.id.contact_dialog_mobile_call);
		mMobileSend = (Button) this.findViewById(R.id.contact_dialog_mobile_send);
		mMsg = (Button) this.findViewById(R.id.contact_dialog_msg_send);

	}


}
