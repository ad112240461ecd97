/*
 * Screen for picking a report date range and a goods item. Both date fields start at today's date
 * in yyyy-MM-dd form. Tapping either date row sets isDate to mark which field is being edited,
 * then opens the date picker dialog with id 0, whose listener writes the chosen date back to that
 * field. Tapping the goods row starts ChooseGoodsActivity for a result, and onActivityResult reads
 * the returned price, count and goods object into an inflated goods row.
 */
package com.evroto.xiaohei.activity.reporter;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.obj.GoodsBean;
import com.evroto.xiaohei.obj.GoodsOfAddOrderBean;
import com.evroto.xiaohei.order.ui.ChooseGoodsActivity;
import com.evroto.xiaohei.utils.SysExitUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ReportSearchActivity extends Activity implements View.OnClickListener {
	private ReportSearchActivity mContext;
	/**
	 * Last formatted date string, written by both initDateShowwing and the date listener.
	 */
	private String date;
	/**
	 * True when the start-date row opened the picker, false for the end-date row. onClick sets it
	 * before showDialog, so onDateSet knows which field to update.
	 */
	private boolean isDate;
	private TextView deStartTime;
	private TextView deEndTime;


	/**
	 * Request code used to start ChooseGoodsActivity. onActivityResult compares the returned
	 * result code against this same value, 8.
	 */
	private final int INTENT_RESULT_CODE = 8;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysExitUtil.getInstance().addActivity(this);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_report_search);
		mContext = this;
		new TiTleBar(this, "报表查询条件");
		initView();
		initDateShowwing();
	}

	private void initView() {
		findViewById(R.id.llshope).setOnClickListener(this);
		findViewById(R.id.llstarttime).setOnClickListener(this);
		findViewById(R.id.llendtime).setOnClickListener(this);
		deStartTime=(TextView)findViewById(R.id.deStartTime);
		deEndTime=(TextView)findViewById(R.id.deEndTime);
	}

	// 选择日期时间
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 0 yields a dialog. Activity keeps the dialog it creates for an id and reuses it
		// on later showDialog calls, so the picker gets today's date only when it is first
		// created.
		switch (id) {
		case 0:
			Calendar calendar = Calendar.getInstance();
			return new DatePickerDialog(this, mDateSetListener,
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
		}
		// Any other id gets no dialog.
		return null;
	};

	/**
	 * 初始化日期显示
	 * 
	 */
	private void initDateShowwing() {
		Calendar calendar = Calendar.getInstance();
		// 得到月
		int month = calendar.get(Calendar.MONTH);
		// 得到年
		int year = calendar.get(Calendar.YEAR);
		// 得到日
		int mDay = calendar.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based, so month < 9 means a one-digit month after adding 1. For
		// example, 8 becomes "09" and 9 becomes "10".
		String sMonth;
		if(month<9)
			sMonth = "0"+String.valueOf(month+1);
		else
			sMonth = String.valueOf(month+1);
		String sDay;
		// Days below 10 get a leading zero, e.g. 5 becomes "05", which keeps the yyyy-MM-dd width
		// fixed.
		if(mDay<10)
			sDay = "0"+String.valueOf(mDay);
		else
			sDay = String.valueOf(mDay);
		// 日期显示到控件上

		date = year + "-" + sMonth + "-"
				+ sDay;
		// Both fields start at the same day, so the default range covers today only.
		deStartTime.setText(date);
		deEndTime.setText(date);
	}

	/**
	 * 日期监听
	 * 
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String sMonth ;
			// monthOfYear is zero-based like Calendar.MONTH, so the same padding rule applies
			// here.
			if(monthOfYear < 9)
				sMonth = "0"+String.valueOf(monthOfYear + 1);
			else
				sMonth = String.valueOf(monthOfYear + 1);
			String sDay;
			if(dayOfMonth < 10)
				sDay = "0"+String.valueOf(dayOfMonth);
			else
				sDay = String.valueOf(dayOfMonth);
			date = year + "-" + sMonth + "-" + sDay;
			// Routes the date to the field whose row was tapped last.
			if(isDate){
				deStartTime.setText(date);
			}else{
				deEndTime.setText(date);
			}
		}
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llstarttime:
			isDate = true;
			// 选择有效时间
			showDialog(0);
			break;
		case R.id.llshope:
			Intent intent=new Intent(mContext, ChooseGoodsActivity.class);
			startActivityForResult(intent,INTENT_RESULT_CODE);
			break;
		case R.id.llendtime:
			isDate = false;
			// 选择有效时间
			showDialog(0);
			break;

		default:
			break;
		}
	
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//商品
		if (resultCode == INTENT_RESULT_CODE) {
			// Both extras arrive as strings; a non-numeric value makes these parses throw
			// NumberFormatException.
			double price = Double.parseDouble(data.getStringExtra("price"));
			int counts = Integer.parseInt(data.getStringExtra("counts"));
			GoodsBean bean = (GoodsBean) data.getSerializableExtra("obj");
			GoodsOfAddOrderBean goodsBean = new GoodsOfAddOrderBean();
			goodsBean.setGoodsCode(bean.getClassCode());
			goodsBean.setPrice(price+"");
			goodsBean.setQty(counts+"");
			LayoutInflater inflater = LayoutInflater.from(mContext);
			// Inflated with a null parent, so the row is created detached and its root layout
			// params are not applied.
			View itemView = inflater.inflate(
					R.layout.view_addorder_goods, null);
			TextView tv_code = (TextView) itemView
					.findViewById(R.id.addOrder_item_tv_code);
			TextView tv_name = (TextView) itemView
					.findViewById(R.id.addOrder_item_tv_productName);
			TextView tv_guige = (TextView) itemView
					.findViewById(R.id.addOrder_item_tv_size);
			TextView tv_danwei = (TextView) itemView
					.findViewById(R.id.addOrder_item_tv_danwei);
			TextView tv_price = (TextView) itemView
					.findViewById(R.id.addOrder_item_tv_price);
			TextView tv_priceTotal = (TextView) itemView
					.findViewById(R.id.addOrder_item_tv_priceTotal);
			TextView tv_counts = (TextView) itemView
					.findViewById(R.id.addOrder_item_tv_counts);
			ImageView view= (ImageView) itemView
					.findViewById(R.id.addOrder_item_iv_delete);

			tv_code.setText(bean.getGoodsNumber());
			tv_name.setText(bean.getGoodsFullName());
			tv_guige.setText(bean.getGoodsSpec());
			tv_danwei.setText(bean.getUnitName());
			tv_price.setText(price + "");
			tv_counts.setText(counts + "");
			// The pattern #.00 always shows two decimals but drops a leading zero below one. For
			// example, 3 at 12.5 gives "37.50", and 3 at 0.25 gives ".75".
			DecimalFormat df = new DecimalFormat("#.00");
			tv_priceTotal.setText(df.format(counts * price));

		}


		// Passes every result on to the superclass after handling it.
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Collects op, type, size and lastId as Apache HttpClient name/value pairs.
	 */
	public void search() {
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		paramsList.add(new BasicNameValuePair("op", "syncSalesErp"));
		paramsList.add(new BasicNameValuePair("type", "goods"));
		paramsList.add(new BasicNameValuePair("size", "100"));
		paramsList.add(new BasicNameValuePair("lastId", ""));
	}
}
