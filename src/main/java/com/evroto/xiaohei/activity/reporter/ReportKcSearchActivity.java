/*
 * Lets the user pick a goods item and hands its ID and name back to the screen that started this
 * one. Tapping the goods row, the name or the icon opens GoodslistActivity with request code 100,
 * and a result code 200 from it stores the ID and shows the name. The confirm button returns them
 * with result code 200, or closes with no result when nothing was picked. A date picker dialog and
 * the date helpers format dates as yyyy-MM-dd text for a start or end field.
 */
package com.evroto.xiaohei.activity.reporter;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.evroto.xiaohei.activity.GoodslistActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.utils.StringUtils;
import com.evroto.xiaohei.utils.SysExitUtil;

import java.util.Calendar;

public class ReportKcSearchActivity extends Activity implements View.OnClickListener{

	private TextView deName, deStartTime, deEndTime;

	private ReportKcSearchActivity mContext;

	/**
	 * Chooses which field a picked date goes to: true for the start time, false for the end time.
	 */
	private boolean isDate;

	private String date;
	
	/**
	 * Goods ID from the last GoodslistActivity result; it is null until one arrives.
	 */
	private String ID;
	
	private Button btn;
	
	private final int INTENT_RESULT_CODE = 8;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysExitUtil.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_report_search_kc);
		mContext=this;
		new TiTleBar(this, "库存查询");
		initView();
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		
		findViewById(R.id.llshope).setOnClickListener(this);
		// This listener replaces the one set on the line above, so clicks on llshope run this
		// code, not onClick.
		findViewById(R.id.llshope).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivityForResult(new Intent(mContext, GoodslistActivity.class), 100);
			}
		});
		
		deName = (TextView) findViewById(R.id.deName);
		deName.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				startActivityForResult(new Intent(mContext, GoodslistActivity.class), 100);
			}
		});
		findViewById(R.id.iv).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				startActivityForResult(new Intent(mContext, GoodslistActivity.class), 100);
			}
		});
		
		btn=(Button)findViewById(R.id.btn_top_right1);
		btn.setText("确定");
		btn.setTextColor(Color.parseColor("#FF9900"));
		btn.setVisibility(View.VISIBLE);
		
		btn.setOnClickListener(new View.OnClickListener() {public void onClick(View arg0) {
            // Without a picked ID the screen finishes without calling setResult, so the caller
            // gets RESULT_CANCELED.
            if (!StringUtils.isEmpty(ID)) {
            	Intent mIntent = new Intent();
        		mIntent.setClass(mContext, ReportKcDetailActivity.class);
        		mIntent.putExtra("ID", ReportKcSearchActivity.this.ID);
        		mIntent.putExtra("NAME", deName.getText().toString());
        		// Result code 200 with "ID" and "NAME" extras, the same code and keys this screen
        		// accepts from GoodslistActivity.
        		setResult(200, mIntent);
        		finish();
            }else {
				finish();
			}
		}});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			Calendar calendar = Calendar.getInstance();
			return new DatePickerDialog(this, mDateSetListener, calendar.get(Calendar.YEAR), calendar
					.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		default:
			break;
		}
		return null;
	}

	private void initDateShowwing() {
		Calendar calendar = Calendar.getInstance();
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		String sMonth, sDay;
		// Calendar months count from 0, so indexes 0 to 8 need a leading zero after adding 1. For
		// example, month index 2 and day 5 give "-03-05".
		if (month < 9) {
			sMonth = "0" + String.valueOf(month + 1);
		} else {
			sMonth = String.valueOf(month + 1);
		}
		if (day < 10) {
			sDay = "0" + String.valueOf(day);
		} else {
			sDay = String.valueOf(day);
		}
		date = year + "-" + sMonth + "-" + sDay;
		deStartTime.setText(date);
		deEndTime.setText(date);
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			String sMonth, sDay;
			// Same padding as initDateShowwing, because the picker's month is also 0-based.
			if (monthOfYear < 9) {
				sMonth = "0" + String.valueOf(monthOfYear + 1);
			} else {
				sMonth = String.valueOf(monthOfYear + 1);
			}
			if (dayOfMonth < 10) {
				sDay = "0" + String.valueOf(dayOfMonth);
			} else {
				sDay = String.valueOf(dayOfMonth);
			}
			date = year + "-" + sMonth + "-" + sDay;
			if (isDate) {
				deStartTime.setText(date);
			} else {
				deEndTime.setText(date);
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llshope:
			startActivityForResult(new Intent(mContext, GoodslistActivity.class), 100);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// These are the same request and result codes the confirm button sends back; a pick is
		// stored and shown here until it is confirmed.
		if (requestCode == 100 && resultCode == 200) {
			ID = data.getStringExtra("ID");
			deName.setText(data.getStringExtra("NAME"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
