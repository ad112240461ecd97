/*
 * Lets the user pick a start and end date, preset to the first and last day of the current month,
 * and returns them to the calling report screen as "S" and "E" extras in year-month-day form.
 * Tapping either date row sets isDate and opens the shared date dialog, whose listener writes into
 * the matching field. A third row opens a goods chooser, and its result fills an order row view
 * with the goods' details and total.
 */
package com.evroto.xiaohei.activity.reporter;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.obj.GoodsBean;
import com.evroto.xiaohei.obj.GoodsOfAddOrderBean;
import com.evroto.xiaohei.order.ui.ChooseGoodsActivity;
import com.evroto.xiaohei.utils.StringUtils;
import com.evroto.xiaohei.utils.SysExitUtil;

import java.text.DecimalFormat;
import java.util.Calendar;

public class ReportTjSearchActivity extends Activity implements OnClickListener {
	private TextView deStartTime;
	private TextView deEndTime;
	private ReportTjSearchActivity mContext;
	private Button btn;

	/**
	 * True while the start date is being picked and false for the end date; mDateSetListener reads
	 * it.
	 */
	private boolean isDate;
	private String date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysExitUtil.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_report_search_tj);
		mContext = this;
		TiTleBar mTitle = new TiTleBar(ReportTjSearchActivity.this,
				"报表查询条件");
		initView();
		initDateShowwing();

	}

	private void initView() {
		// 店铺输入框
		findViewById(R.id.llshope).setOnClickListener(this);
		findViewById(R.id.llstarttime).setOnClickListener(this);
		findViewById(R.id.llendtime).setOnClickListener(this);
		deStartTime = (TextView) findViewById(R.id.deStartTime);
		deEndTime = (TextView) findViewById(R.id.deEndTime);
		btn = (Button) findViewById(R.id.btn_top_right1);
		btn.setText("确定");
		btn.setVisibility(View.VISIBLE);
		btn.setTextColor(Color.parseColor("#FF9900"));
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// With either date empty the screen closes with no result Intent, so the caller's
				// data != null check skips the search.
				if (StringUtils.isEmpty(deStartTime.getText().toString())
						|| StringUtils.isEmpty(deEndTime.getText().toString())) {
					finish();
				} else {
					Intent mIntent = new Intent();
					// The caller reads only the S and E extras; setResult delivers the Intent to
					// whichever screen started this one.
					mIntent.setClass(mContext, ReportKcDetailActivity.class);
					mIntent.putExtra("S", deStartTime.getText().toString());
					mIntent.putExtra("E", deEndTime.getText().toString());
					// Result code 200; the report screen matches on its request code 100 instead.
					setResult(200, mIntent);
					finish();
				}
			}
		});

	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String sMonth;
			String sDay;
			// monthOfYear is zero-based, so values 0 to 8 are months 1 to 9 and get a leading
			// zero: monthOfYear 0 with day 5 gives YYYY-01-05.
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
				// 显示选择的时间
			if (isDate) {
				deStartTime.setText(date);
			} else {
				deEndTime.setText(date);
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			Calendar calendar = Calendar.getInstance();
			dialog = new DatePickerDialog(this, mDateSetListener,
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			break;
		}
		return dialog;
	}

	// 初始化显示时间的操作
	private void initDateShowwing() {
		// Begin is the first of the current month and end uses getActualMaximum, e.g. month index
		// 3 gives YYYY-04-01 to YYYY-04-30; the end day needs no padding because it is always at
		// least 28.
		StringBuilder beginDate = new StringBuilder();
		StringBuilder endDate = new StringBuilder();
		Calendar calendar = Calendar.getInstance();
		int month = calendar.get(calendar.MONTH);
		int year = calendar.get(calendar.YEAR);
		beginDate.append(year).append("-");
		endDate.append(year).append("-");
		if (month < 9) {
			beginDate.append("0").append(month + 1).append("-");
			endDate.append("0").append(month + 1).append("-");
		} else {
			beginDate.append(month + 1).append("-");
			endDate.append(month + 1).append("-");
		}
		beginDate.append("01");
		calendar.set(Calendar.DAY_OF_MONTH,
				calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		int day = calendar.get(calendar.DAY_OF_MONTH);
		endDate.append(day);
		deStartTime.setText(beginDate.toString());
		deEndTime.setText(endDate.toString());
	}

	@Override
	public void onClick(View v) {
		// The start and end rows share dialog 0 and differ only in isDate; the shop row opens
		// ChooseGoodsActivity with request code 8.
		switch (v.getId()) {
		case R.id.llstarttime:
			isDate = true;
			showDialog(0);
			break;
		case R.id.llshope:
			Intent intent = new Intent(mContext, ChooseGoodsActivity.class);
			startActivityForResult(intent, INTENT_RESULT_CODE);
			break;
		case R.id.llendtime:
			isDate = false;
			showDialog(0);
			break;
		}

	}

	/**
	 * Value 8, used both as the request code for the goods chooser and as the result code that
	 * onActivityResult expects back.
	 */
	private final int INTENT_RESULT_CODE = 0x00000008;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode is compared; price and counts arrive as strings, and a non-numeric one
		// throws NumberFormatException.
		if (resultCode == INTENT_RESULT_CODE) {
			double price = Double.parseDouble(data.getStringExtra("price"));
			int counts = Integer.parseInt(data.getStringExtra("counts"));
			GoodsBean bean = (GoodsBean) data.getSerializableExtra("obj");
			GoodsOfAddOrderBean goodsBean = new GoodsOfAddOrderBean();
			goodsBean.setGoodsCode(bean.getClassCode());
			goodsBean.setPrice(price + "");
			goodsBean.setQty(counts + "");
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View itemView = inflater.inflate(R.layout.view_addorder_goods, null);
			TextView tv_code;
			TextView tv_name;
			TextView tv_guige;
			TextView tv_danwei;
			TextView tv_price;
			TextView tv_priceTotal;
			TextView tv_counts;
			ImageView view;

			tv_code = (TextView) itemView
					.findViewById(R.id.addOrder_item_tv_code);
			tv_name = (TextView) itemView
					.findViewById(R.id.addOrder_item_tv_productName);
			tv_guige = (TextView) itemView
					.findViewById(R.id.addOrder_item_tv_size);
			tv_danwei = (TextView) itemView
					.findViewById(R.id.addOrder_item_tv_danwei);
			tv_price = (TextView) itemView
					.findViewById(R.id.addOrder_item_tv_price);
			tv_priceTotal = (TextView) itemView
					.findViewById(R.id.addOrder_item_tv_priceTotal);
			tv_counts = (TextView) itemView
					.findViewById(R.id.addOrder_item_tv_counts);
			view = (ImageView) itemView
					.findViewById(R.id.addOrder_item_iv_delete);

			tv_code.setText(bean.getGoodsNumber());
			tv_name.setText(bean.getGoodsFullName());
			tv_guige.setText(bean.getGoodsSpec());
			tv_danwei.setText(bean.getUnitName());
			tv_price.setText(price + "");
			tv_counts.setText(counts + "");
			// The "#.00" pattern keeps two decimals and drops a zero integer part: 3 × 2.5 gives
			// "7.50", and 1 × 0.5 gives ".50".
			DecimalFormat df = new DecimalFormat("#.00");
			tv_priceTotal.setText(df.format(counts * price));

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
