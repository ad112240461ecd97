/*
 * Builds a task from a title, content, cut-off date and responsible person, and submits it under
 * the operation name "addUpdateTask". initView fills the cut-off date with today and the manager
 * with the current user's name, and hides the start-date row. Tapping the manager row opens
 * ManagerActivity for a result under request code 10, and onActivityResult stores the chosen name
 * and managerId. Saving checks the fields, works out the executor id and passes the parameters and
 * mHandler to SubmitDataAsyn. mHandler turns the Submit status codes into a toast and, on success,
 * finishes the screen.
 */
package com.evroto.xiaohei.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evroto.xiaohei.AppConstant;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.data.UserInfo;
import com.evroto.xiaohei.utils.StringUtils;
import com.evroto.xiaohei.utils.ToastUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class AddMissionActivity extends Activity implements OnClickListener {
	private static final String TAG = "AddMissionActivity";
	private EditText etInputDutyTitle;
	private EditText etInputDutyContent;

	private RelativeLayout rlStartDate;
	private RelativeLayout rlManager;
	private RelativeLayout rlAttachment;
	private RelativeLayout rlCutOffDate;

	private Button btnSave;

	private TextView tvStartDate;
	private TextView tvCutoffDate;
	private TextView tvManager;

	private Context mContext;
	/**
	 * Today's year, month (0-based, as Calendar returns it) and day, used as the initial selection
	 * of both date pickers.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	private SharedPreferences mShareData;
	/**
	 * Read from the preferences key "userid" in onCreate; it is empty when the key is absent.
	 */
	private String mUserId="";
	/**
	 * Set from ManagerActivity's result, or set to mUserId in submitData when the manager text
	 * matches the current user's name.
	 */
	private String managerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_mission);
		mContext = this;
		mShareData = Configmanage.getInstance().getSharedata(this);
		mUserId = mShareData.getString("userid", "");

		initView();
	}

	private void initView() {
		new TiTleBar(this, "添加任务");
		etInputDutyTitle = (EditText) findViewById(R.id.addmission_et_input_duty_title);
		etInputDutyContent = (EditText) findViewById(R.id.addmission_et_input_duty_content);

		rlStartDate = (RelativeLayout) findViewById(R.id.addmission_relyout_start_date);
		rlCutOffDate = (RelativeLayout) findViewById(R.id.addmission_relyout_cut_off_date);
		rlManager = (RelativeLayout) findViewById(R.id.addmission_relyout_manager);

		btnSave = (Button) findViewById(R.id.AddDutyActivity_btn_save);

		tvStartDate = (TextView) findViewById(R.id.addmission_tv_start_date);
		tvCutoffDate = (TextView) findViewById(R.id.addmission_tv_cut_off_date);
		tvManager = (TextView) findViewById(R.id.addmission_tv_manager);
		// 获得当前日期
		Calendar currentDate = Calendar.getInstance();
		mYear = currentDate.get(Calendar.YEAR);
		mMonth = currentDate.get(Calendar.MONTH);
		mDay = currentDate.get(Calendar.DATE);

		// 获取开始日期
		Date date = new Date();
		tvStartDate.setText(new SimpleDateFormat("yyyy-MM-dd").format(date));
		tvCutoffDate.setText(new SimpleDateFormat("yyyy-MM-dd").format(date));

		// Makes the current user the default responsible person, which submitData relies on to map
		// the name back to mUserId.
		tvManager.setText(UserInfo.getUserName(mUserId,this));

		rlStartDate.setOnClickListener(this);
		// The start-date row is hidden and its text cleared, so beginTime is submitted as an empty
		// string.
		rlStartDate.setVisibility(View.GONE);
		tvStartDate.setText("");
		rlCutOffDate.setOnClickListener(this);
		rlManager.setOnClickListener(this);

		btnSave.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		DatePickerDialog datePickerDialog;

		switch (v.getId()) {

		case R.id.addmission_relyout_start_date:
			// 点击项目开始日期，跳出拾取器
			datePickerDialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// monthOfYear is 0-based, so 1 is added: monthOfYear 2 and dayOfMonth
							// 5 give the ending "-3-5", which the yyyy-MM-dd parser accepts and
							// format writes back as "-03-05". If parsing fails, selectDate stays
							// at the current moment.
							String selectTime = year + "-" + (monthOfYear + 1)
									+ "-" + dayOfMonth;
							Log.d(TAG, selectTime);
							Date selectDate = new Date();
							try {
								selectDate = new SimpleDateFormat("yyyy-MM-dd")
										.parse(selectTime);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							tvStartDate.setText((new SimpleDateFormat(
									"yyyy-MM-dd")).format(selectDate));
						}
					}, mYear, mMonth, mDay);
			datePickerDialog.show();
			break;
		case R.id.addmission_relyout_cut_off_date:
			// 点击项目截至日期，跳出拾取器
			datePickerDialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							String selectTime = year + "-" + (monthOfYear + 1)
									+ "-" + dayOfMonth;
							Log.d(TAG, selectTime);
							Date selectDate = new Date();
							Date startDate = new Date();
							try {
								selectDate = new SimpleDateFormat("yyyy-MM-dd")
										.parse(selectTime);
								startDate = new SimpleDateFormat("yyyy-MM-dd")
										.parse(tvStartDate.getText().toString());
							} catch (ParseException e) {
								e.printStackTrace();
							}

							// Rejects a cut-off that compares earlier than startDate and keeps the
							// previous text. If either parse fails, the Date created just before
							// it is used instead.
							int result = selectDate.compareTo(startDate);
							if (result < 0) {
								Toast.makeText(AddMissionActivity.this,
										"截止日期不得小于开始日期",
										Toast.LENGTH_SHORT).show();
							} else {
								tvCutoffDate.setText((new SimpleDateFormat(
										"yyyy-MM-dd")).format(selectDate));

							}

						}
					}, mYear, mMonth, mDay);
			datePickerDialog.show();
			break;

		case R.id.addmission_relyout_manager:
			intent = new Intent(this, ManagerActivity.class);
			// Request code 10 must match the check in onActivityResult.
			startActivityForResult(intent, 10);
			break;
		case R.id.AddDutyActivity_btn_save:
			String op = "addUpdateTask";
			submitData(op);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with no Intent is ignored; only request code 10 updates the manager fields,
		// from the extras "manager" and "managerId".
		if (data != null) {
			if (requestCode == 10) {
				try {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						String manager = bundle.getString("manager");
						managerId = bundle.getString("managerId");
						tvManager.setText(manager);
					}

				} catch (Exception e) {
					e.printStackTrace();
					// Errors are reported through toastHandler, which shows msg.obj as a toast.
					Message msg = new Message();
					msg.obj = "出错了..." + e.getMessage();
					toastHandler.sendMessage(msg);
				}
			} 
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case AppConstant.Submit.SUBMIT_SUCCESS:
				String result_success = (String) msg.obj;
				ToastUtil.show(mContext, result_success);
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
		String title = etInputDutyTitle.getText().toString();
		String remark = etInputDutyContent.getText().toString();
		String beginTime = tvStartDate.getText().toString();
		String endTime = tvCutoffDate.getText().toString();
		String manager = tvManager.getText().toString();

		// Title, content and manager are required and are checked in that order; only the first
		// missing one is reported.
		if (StringUtils.isEmpty(title)) {
			ToastUtil.show(mContext, "请添加任务标题");
		} else if (StringUtils.isEmpty(remark)) {
			ToastUtil.show(mContext, "请添加任务内容");
		} else if (StringUtils.isEmpty(manager)) {
			ToastUtil.show(mContext, "请添加负责人");
		} else {
			String userName=UserInfo.getUserName(mUserId, this);
			// When the manager is still the current user, managerId is set to mUserId, because no
			// pick from ManagerActivity may have set it.
			if (userName.equals(manager)) {
				managerId = mUserId;
			}
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("id", "");
			paramsMap.put("title", title);
			paramsMap.put("remark", remark);
			paramsMap.put("executor", managerId);
			paramsMap.put("beginTime", beginTime);
			paramsMap.put("deadline", endTime);
			SubmitDataAsyn submitAsyn = new SubmitDataAsyn(mContext, mHandler,
					paramsMap);
			submitAsyn.execute(op);
		}
	}
	
	/**
	 * Shows plain toasts for onActivityResult's error path; msg.what is not used.
	 */
	private Handler toastHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(AddMissionActivity.this, msg.obj + "",
					Toast.LENGTH_SHORT).show();
			super.handleMessage(msg);
		}
	};

}
