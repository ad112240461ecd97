/*
 * Lets the user write a daily work log or a weekly plan, either as a new entry or by editing one
 * passed in as JSON under the "workLog" extra, and sends it to the server. onCreate reads the
 * extra and picks the title. initView binds the widgets, and initData then fills them from the
 * JSON or from today's date. The type radios set sType and the date dialog writes a yyyy-MM-dd
 * string into tvDatePick. The save click reads these back into submitData, which hands them to
 * SubmitDataAsyn together with mHandler.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evroto.xiaohei.utils.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddWorkLogActivity extends Activity implements View.OnClickListener{

	private static final String TAG = "AddWorkLogActivity";
	private RadioGroup rgLogType;
	private RadioButton rbtnDay, rbtnWeek;
	/**
	 * Stays "day" in add mode until the radio listener changes it; in edit mode it is replaced by
	 * the stored type.
	 */
	private String sType = "day";	//日志类型	（日志：”day“，周计划“week”）
	private TextView tvContentTitle;//内容标题
	private TextView tvDatePick;	//内容日期
	private EditText etContent;		//内容
	private Button btnSaveWorkLog;	//保存
	/**
	 * Stays empty in add mode, so a new log's save request carries an empty id; edit mode fills it
	 * from the JSON "id".
	 */
	private String logId = "";		//服务器端该日志ID
	
	//日期时间选择
	private int mYear,mMonth, mDay;
	/**
	 * Zero-padded two-digit month and day built in onDateSet from the zero-based mMonth and from
	 * mDay, e.g. month index 8 becomes "09".
	 */
	private String sMonth,sDay;
	
	/**
	 * Raw JSON of the log being edited, or null when no "workLog" extra was passed.
	 */
	private String jsonStr;
	private String title = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_work_log);
		//获取传过来的值
		Bundle bundle = getIntent().getExtras();
		// Only a "workLog" being edited switches the title to edit. initData still treats a null or
		// empty jsonStr as add mode.
		title = "添加日志";
		if (null != bundle) {
			jsonStr = bundle.getString("workLog");
			if (jsonStr != null) {
				title = "修改日志";
			}
		}
		// initView must run first because initData writes into the views it looks up.
		initView();
		initData();
	}

	private void initView() {
		@SuppressWarnings("unused")
		TiTleBar titleBar = new TiTleBar(this, title);
		
		rgLogType = (RadioGroup)findViewById(R.id.AddWorkLogActivity_rg_choose_logtype);
		rbtnDay = (RadioButton)findViewById(R.id.rbtn_day_log);
		rbtnWeek = (RadioButton)findViewById(R.id.rbtn_week_log);
		tvContentTitle = (TextView)findViewById(R.id.AddWorkLogActivity_tv_content_title);
		tvDatePick = (TextView)findViewById(R.id.AddWorkLogActivity_tv_choose_date);
		etContent = (EditText)findViewById(R.id.AddWorkLogActivity_et_log);
		btnSaveWorkLog = (Button)findViewById(R.id.AddWorkLogActivity_btn_save_work_log);
		
		tvDatePick.setOnClickListener(this);
		btnSaveWorkLog.setOnClickListener(this);
	}

	private void initData() {
		
		final Date date = new Date();
		//当前日期
		final Calendar c = Calendar.getInstance();
		// Today's date seeds the date dialog's initial selection.
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		
		//如果传过来的数据不为空，表示是修改，否则是添加
		if (null != jsonStr && jsonStr.length() != 0) {
			// All four keys are read before any view is touched. A missing key throws
			// JSONException, which is only printed, so the views stay as laid out; sType is
			// already replaced if only "id" is missing.
			try {
				JSONObject jsonObject = new JSONObject(jsonStr);
				String datetime = jsonObject.getString("date");
				String logContent = jsonObject.getString("content");
				sType = jsonObject.getString("type");
				logId = jsonObject.getString("id");
				
				//给界面赋值
				tvDatePick.setText(datetime);
				etContent.setText(logContent);
				//日志类型不能修改
				rbtnDay.setClickable(false);
				rbtnWeek.setClickable(false);
				
				// Any stored type other than "day" is shown as a weekly plan.
				if (sType.equals("day")) {
					//日志
					rbtnDay.setChecked(true);
					tvContentTitle.setText("工作日志");
					etContent.setHint("请输入工作日志");
				} else {
					//周计划
					tvContentTitle.setText("周计划");
					etContent.setHint("请输入周计划");
					rbtnWeek.setChecked(true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			//可选择日志类型
			rbtnDay.setClickable(true);
			rbtnWeek.setClickable(true);
			// A new log defaults to today, in the same yyyy-MM-dd form that onDateSet produces.
			tvDatePick.setText(new SimpleDateFormat("yyyy-MM-dd").format(date));
			//日志类型监听
			rgLogType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (checkedId == R.id.rbtn_day_log) {
						//日志
						tvContentTitle.setText("工作日志");
						etContent.setHint("请输入工作日志");
						sType = "day";
					} else {
						//周计划
						tvContentTitle.setText("周计划");
						etContent.setHint("请输入周计划");
						sType = "week";
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.AddWorkLogActivity_tv_choose_date:
			//选择日期
			showDialog(AppConstant.DateID.DATE_DIALOG_ID);
			break;
		case R.id.AddWorkLogActivity_btn_save_work_log:
			//保存
			String time = tvDatePick.getText().toString();
			String content = etContent.getText().toString();
			String id = logId;
			String op = "addUpdateWorkLog";
			submitData(op, id, sType, time, content, mHandler);
			
			break;

		default:
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;	
		switch (id) {
		case AppConstant.DateID.DATE_DIALOG_ID:
			// 创建DatePickerDialog对象
			 dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			break;
		default:
			break;
		}
		return dialog;
	}
	
	/**
	 * 日期选择
	 */
	 private DatePickerDialog.OnDateSetListener mDateSetListener =
	            new DatePickerDialog.OnDateSetListener() {

	                public void onDateSet(DatePicker view, int year, 
	                                      int monthOfYear, int dayOfMonth) {
	                	
	                	mYear = year;
	                	mMonth = monthOfYear;
	                	mDay = dayOfMonth;
	                	//设置月份
	                	if (mMonth < 9) {
	                		sMonth = "0" + String.valueOf(mMonth + 1);
						} else {
							sMonth = String.valueOf(mMonth + 1);
						}
	                	//设置日
	                	if (mDay < 10) {
	                		sDay = "0" + String.valueOf(mDay);
						} else {
							sDay = String.valueOf(mDay);
						}
	                	//设置日期
	                	tvDatePick.setText(new StringBuilder()
	                    .append(mYear)	//年
	                    .append("-")	
	                    .append(sMonth)	//月
	                    .append("-")
	                    .append(sDay)	//日
	                   );
	                }
	            };
	/**
	 * 上传日志结果处理
	 */
	private Handler mHandler = new Handler() {
		
		public void handleMessage(android.os.Message msg) {
			
			// The what codes match AppConstant.Submit. Only success closes the screen; failure
			// only shows the message, and SUBMIT_FAILURE then falls through to default.
			switch (msg.what) {
			case AppConstant.Submit.SUBMIT_SUCCESS:
				//成功
				String result_success = (String) msg.obj;
				ToastUtil.show(AddWorkLogActivity.this, result_success);
				finish();
				break;
			case AppConstant.Submit.SUBMIT_FAILURE:
				//失败
				String result = (String) msg.obj;
				ToastUtil.show(AddWorkLogActivity.this, result);
			default:
				break;

			}
		};
	};
	
	
	
	/**
	 * 提交 工作日志or周计划 to http
	 * @param op 操作名
	 * @param id 日志ID
	 * @param type 日志类型
	 * @param time 日期
	 * @param content 内容
	 * @param handler 结果处理
	 */
	private void submitData(
			String op, String id, String type, String time, String content, Handler handler) {
		// Only the exact empty string is rejected, and then no request is made; content of spaces
		// alone is submitted.
		if (isEmpty(content)) {
			ToastUtil.show(this, "请输入内容");
		} else {
			// These keys are the request's form fields; op is passed separately as the AsyncTask
			// argument.
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("id", id);
			paramsMap.put("type", type);
			paramsMap.put("date", time);
			paramsMap.put("content", content);

			SubmitDataAsyn submitAsyn = new SubmitDataAsyn(this, handler,
					paramsMap);

			submitAsyn.execute(op);

		}
	}
	
	/**
	 * 判断字符串是否为空字符串""
	 * @param string
	 * @return if string is "" return true
	 */
	private boolean isEmpty(String string) {
		if ("".equals(string)) {
			return true;
		} else {
			return false;
		}
	}
}
