/*
 * Collects search conditions, namely a start date, an end date and a company, and returns them to
 * the calling screen. Both dates start as today in year-month-day form. A date row opens one
 * shared DatePickerDialog whose callback fills the start or end field according to isDate. The
 * company rows start ChooseCompanysActivity, and its result supplies companyCode and the shown
 * name. The confirm button returns "S", "E" and "CompanyCode" with result code 200 when both dates
 * are filled; otherwise it finishes without setting a result.
 */
package com.evroto.xiaohei.activity.reporter;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.utils.StringUtils;
import com.evroto.xiaohei.utils.SysExitUtil;

import java.util.Calendar;

public class ReportYsSearchActivity extends Activity implements OnClickListener {
	private TextView deStartTime,deEndTime;
	private TextView txtCompany;
	private String date;
	/**
	 * true makes the date picker fill the start date and false the end date; onClick sets it just
	 * before showDialog.
	 */
	private boolean isDate;

	private ReportYsSearchActivity mContext;
	private final int INTENT_RESULT_CODE = 8;
	private Button btn;
	/**
	 * Stays empty until a company is chosen and is sent as it is.
	 */
	private String companyCode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysExitUtil.getInstance().addActivity(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_report_search_ys);
		mContext = this;
		new TiTleBar(this, "报表查询条件");


		initView();
		// 初始化展示日期
		initDateShowwing();
	}
	
	
	private void initView() {
		txtCompany = (TextView) findViewById(R.id.company_name);
		txtCompany.setOnClickListener(this);

		findViewById(R.id.llshope).setOnClickListener(this);
		findViewById(R.id.llstarttime).setOnClickListener(this);
		findViewById(R.id.llendtime).setOnClickListener(this);

		// 初始化时间
		deStartTime = (TextView) findViewById(R.id.deStartTime);
		deEndTime = (TextView) findViewById(R.id.deEndTime);
		btn = (Button) findViewById(R.id.btn_top_right1);
		btn.setText("确定");
		btn.setTextColor(Color.parseColor("#FF9900"));
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Both date texts must be non-empty for a result to be returned.
				if (!StringUtils.isEmpty(deStartTime.getText().toString())&&!StringUtils.isEmpty(deEndTime.getText().toString())) {
					Intent mIntent = new Intent();
					mIntent.setClass(mContext, ReportKcDetailActivity.class);
					mIntent.putExtra("S",deStartTime.getText().toString());
					mIntent.putExtra("E",deEndTime.getText().toString());
					mIntent.putExtra("CompanyCode",companyCode);
					setResult(200, mIntent);
					finish();
				} else {
					finish();
				}
			}

		});
	}




	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String sMonth;
			// monthOfYear counts from 0: 8 becomes "09" and 9 becomes "10".
			if (monthOfYear < 9) {
				sMonth = "0" + String.valueOf(monthOfYear + 1);
			} else {
				sMonth = String.valueOf(monthOfYear + 1);
			}
			String sDay;
			if (dayOfMonth < 10) {
				sDay = "0" + String.valueOf(dayOfMonth);
			} else {
				sDay = String.valueOf(dayOfMonth);
			}
			date = year + "-" + sMonth + "-" + sDay;
			if (isDate)
				deStartTime.setText(date);
			else
				deEndTime.setText(date);
		}
	};
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Dialog id 0 serves both date rows; showDialog creates it once and reuses it, so the
		// picker reopens at the last chosen date rather than today.
		case 0:
			Calendar calendar = Calendar.getInstance();
			dialog = new DatePickerDialog(this, mDateSetListener, calendar
					.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
					.get(Calendar.DAY_OF_MONTH));
			break;
		}
		return dialog;
	}

	/**
	 * 初始化时间
	 */
	private void initDateShowwing() {
		// Uses the same zero-padding as the picker callback, and both fields start on the same
		// day.
		Calendar calendar = Calendar.getInstance();
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		String sMonth;
		if (month < 9) {
			sMonth = "0" + String.valueOf(month + 1);
		} else {
			sMonth = String.valueOf(month + 1);
		}
		String sDay;
		if (day < 10) {
			sDay = "0" + String.valueOf(day);
		} else {
			sDay = String.valueOf(day);
		}
		date = year + "-" + sMonth + "-" + sDay;
		deStartTime.setText(date);
		deEndTime.setText(date);

	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.llstarttime:
			isDate = true;
			showDialog(0);
			break;
		case R.id.company_name:
			startActivityForResult(new Intent(this, ChooseCompanysActivity.class), 104);
			break;
		case R.id.llshope:
			startActivityForResult(new Intent(this, ChooseCompanysActivity.class), 104);
			break;
		case R.id.llendtime:
			isDate = false;
			showDialog(0);
			break;
		}

	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code, not the request code, selects the company answer, and data must be
		// non-null when 104 comes back.
		if (resultCode == 104) {
			companyCode = data.getStringExtra("classCode");
			String companyName = data.getStringExtra("companyName");
			txtCompany.setText(companyName);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
