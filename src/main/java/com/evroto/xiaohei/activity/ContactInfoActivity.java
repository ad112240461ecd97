/*
 * Shows one employee's details, loaded through UserInfo.getEmp from the "id" extra, and lets the
 * user copy, call or text the numbers, start a chat, or import the employee into the phone's
 * contacts. onCreate loads the employee, then initView binds and fills the views, and only after
 * that are the listeners attached, because they use the view fields that initView sets. Copy, call
 * and SMS all go through handle, while the import button goes through creatDialog to addContact,
 * which builds one batch of provider inserts. The employee field is set once in onCreate and read
 * by every action.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.ClipboardManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evroto.xiaohei.activity.Message.MessagesContentActivity;
import com.evroto.xiaohei.data.UserInfo;
import com.evroto.xiaohei.obj.EmployeesBean;
import com.evroto.xiaohei.view.AlertDialogEx;

import java.util.ArrayList;

public class ContactInfoActivity extends Activity {
	/**
	 * Action codes passed to handle. Being final fields with constant initializers, they are
	 * compile-time constants, so handle can use them as switch case labels.
	 */
	public final int CONTACT_CALL = 1;
	public final int CONTACT_SEND = 2;
	public final int CONTACT_COPY = 3;

	private ImageView mHeadIv;
	private TextView mSignTv;
	private TextView mNameTv;
	private TextView mDepartmentTv;
	private TextView mPostTv;
	private TextView mTelephoneTv;
	private TextView mMobileTv;
	private TextView mEmailTv;
	private Button mTelephoneBt;
	private Button mMobileSendBt;
	private Button mMobileCallBt;
	private Button mNumberIn;
	private Button btnSendChatInfo;

	/**
	 * Employee shown on this screen. It is set in onCreate and read by handle, the chat button and
	 * the import dialog.
	 */
	private EmployeesBean employee;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_contact_info);

		// A missing extras bundle or a failing lookup lands in the catch, which shows an error
		// toast and finishes. The return keeps initView and the listener setup from running
		// without an employee.
		try {
			String id = getIntent().getExtras().getString("id");
			employee = UserInfo.getEmp(id, this);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "出错了", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		initView(employee);
		// Tapping a number or address copies its displayed text. The buttons below call or text
		// the same displayed text, so every action uses what initView put on screen.
		mTelephoneTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handle(CONTACT_COPY, mTelephoneTv.getText().toString());
				Toast.makeText(v.getContext(), "已复制到粘帖板", Toast.LENGTH_SHORT)
						.show();
			}
		});
		mMobileTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handle(CONTACT_COPY, mMobileTv.getText().toString());
				Toast.makeText(v.getContext(), "已复制到粘帖板", Toast.LENGTH_SHORT)
						.show();
			}
		});
		mEmailTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handle(CONTACT_COPY, mEmailTv.getText().toString());
				Toast.makeText(v.getContext(), "已复制到粘帖板", Toast.LENGTH_SHORT)
						.show();
			}
		});
		mTelephoneBt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handle(CONTACT_CALL, mTelephoneTv.getText().toString());
			}
		});
		mMobileSendBt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handle(CONTACT_SEND, mMobileTv.getText().toString());

			}
		});
		mMobileCallBt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handle(CONTACT_CALL, mMobileTv.getText().toString());
			}
		});
		mNumberIn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				creatDialog();
			}
		});
	}

	/**
	 * Binds every view and fills it from the given employee, which must be non-null. The call and
	 * SMS buttons are shown only when the matching number is a non-empty string; for example, an
	 * empty mobile hides both mobile buttons.
	 */
	private void initView(EmployeesBean employees) {
		new TiTleBar(this, "详细资料");
		mHeadIv = (ImageView) findViewById(R.id.contact_head_portrait);
		mSignTv = (TextView) findViewById(R.id.contact_info_personal_signature);
		mNameTv = (TextView) findViewById(R.id.contact_info_name);
		mDepartmentTv = (TextView) findViewById(R.id.contact_info_department);
		mPostTv = (TextView) findViewById(R.id.contact_info_post);
		mTelephoneTv = (TextView) findViewById(R.id.contact_info_telephone);
		mMobileTv = (TextView) findViewById(R.id.contact_info_mobile);
		mEmailTv = (TextView) findViewById(R.id.contact_info_email);
		mTelephoneBt = (Button) findViewById(R.id.contact_info_telephone_call);
		mMobileSendBt = (Button) findViewById(R.id.contact_info_mobile_send);
		mMobileCallBt = (Button) findViewById(R.id.contact_info_mobile_call);
		mNumberIn = (Button) findViewById(R.id.contact_info_number_in);
		btnSendChatInfo = (Button) findViewById(R.id.contact_info_send);

		UserInfo.setHead(employees.getId(), mHeadIv, false);
		mNameTv.setText(employees.getName());
		mSignTv.setText("");
		mDepartmentTv.setText(employees.getDepartment());
		mPostTv.setText(employees.getTitle());
		mTelephoneTv.setText(employees.getTelephone());
		mMobileTv.setText(employees.getMobile());
		mEmailTv.setText(employees.getEmail());
		if (!"".equals(employees.getTelephone())) {
			mTelephoneBt.setVisibility(View.VISIBLE);
		} else {
			mTelephoneBt.setVisibility(View.GONE);
		}

		if (!"".equals(employees.getMobile())) {
			mMobileCallBt.setVisibility(View.VISIBLE);
			mMobileSendBt.setVisibility(View.VISIBLE);
		} else {
			mMobileCallBt.setVisibility(View.GONE);
			mMobileSendBt.setVisibility(View.GONE);
		}
		// Opens the chat screen for this employee, passing its id as "sendID", its name as "name"
		// and "person" as "type".
		btnSendChatInfo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ContactInfoActivity.this,
						MessagesContentActivity.class);
				i.putExtra("sendID", employee.getId());
				i.putExtra("name", employee.getName());
				i.putExtra("type", "person");
				startActivity(i);
			}
		});

	}

	/**
	 * Performs one action on the given number or text. flag must be one of the CONTACT_ constants;
	 * any other value only sets the result.
	 */
	public void handle(int flag, String number) {
		Uri uri;
		Intent intent = new Intent();
		// Before acting, the result is set to code 0 with the employee name under "result", so the
		// screen that started this one gets the name back when this one finishes.
		intent.putExtra("result", employee.getName());
		setResult(0, intent);
		switch (flag) {
		case CONTACT_CALL:
			// ACTION_CALL places the call directly rather than opening the dialer, which requires
			// the call phone permission.
			uri = Uri.parse("tel:" + number);
			intent = new Intent(Intent.ACTION_CALL, uri);
			startActivity(intent);
			break;
		case CONTACT_SEND:
			// The smsto: scheme opens an SMS composer addressed to the number.
			uri = Uri.parse("smsto:" + number);
			intent = new Intent(Intent.ACTION_SENDTO, uri);
			startActivity(intent);
			break;
		case CONTACT_COPY:
			ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText(number);
			Toast.makeText(this, "已复制到粘帖板", Toast.LENGTH_SHORT).show();
			break;

		}
	}

	/**
	 * Asks for confirmation first. Only the positive button runs addContact, and its boolean
	 * result picks the success or failure toast.
	 */
	private void creatDialog() {
		new AlertDialogEx.Builder(this)
				.setMessage("确认导入到手机？")
				.setPositiveButton(
						"确定",
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (addContact(employee)) {
									Toast.makeText(ContactInfoActivity.this, "导入成功",
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(ContactInfoActivity.this, "导入失敗",
											Toast.LENGTH_SHORT).show();
								}
							}
						}, true)
				.setNegativeButton("取消", null, true).show();
	}

	/**
	 * Queues a raw contact insert followed by one data row for each non-empty field, then applies
	 * them in a single batch, returning false if applyBatch throws. Every getter must return
	 * non-null, since each value is compared with equals called on the value itself.
	 */
	public boolean addContact(EmployeesBean bean) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// 添加一个空行到手机通讯录RawContacts.CONTENT_URI，后续数据通过回引关联到这一行
		int rawContactInsertIndex = 0;
		// Both account columns are null, so the raw contact belongs to no sync account. This
		// insert must stay first in ops, because every later insert back-references index 0 for
		// its raw contact id.
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).build());

		// 添加姓名
		String name = bean.getName();
		if (!name.equals("")) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
							name).build());
		}

		// 添加部门
		String dept = bean.getDepartment();
		if (!dept.equals("")) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
							dept)
					.withValue(
							ContactsContract.CommonDataKinds.Organization.TYPE,
							Organization.TYPE_WORK).build());
		}

		// 添加移动号码
		String mobile = bean.getMobile();
		// The mobile number is stored as a phone row of type TYPE_MOBILE.
		if (!mobile.equals("")) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.Phone.NUMBER,
							mobile)
					.withValue(
							ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
					.build());
		}

		// 添加办公电话
		String telephone = bean.getTelephone();
		// The telephone field is stored as a second phone row, with type TYPE_WORK_MOBILE.
		if (!telephone.equals("")) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.Phone.NUMBER,
							telephone)
					.withValue(
							ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE)
					.build());
		}
		// 添加邮箱地址
		String email = bean.getEmail();
		// The email is stored with type TYPE_HOME.
		if (!email.equals("")) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS,
							email)
					.withValue(
							ContactsContract.CommonDataKinds.Email.TYPE,
							ContactsContract.CommonDataKinds.Email.TYPE_HOME)
					.build());
		}
		boolean ret = true;
		try {
			// The authority of RawContacts.CONTENT_URI names the contacts provider, which
			// applyBatch needs in order to route the whole list. Any exception is printed and
			// turns the result to false.
			getContentResolver().applyBatch(
					ContactsContract.RawContacts.CONTENT_URI.getAuthority(),
					ops);
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		}

		return ret;
	}

}
