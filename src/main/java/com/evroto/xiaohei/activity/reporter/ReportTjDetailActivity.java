/*
 * Shows one statistics report as a paged, pull-to-refresh list, and lets the user switch between
 * several reports and filter by a date range. The intent's "parameters" list supplies each
 * report's operation name, title and "key:value" parameters, and setReport turns the chosen one
 * into op_cur and op_params_cur, which every request reads. requestThread runs requestData or
 * requestMoreData on a new thread, and each posts a Message to mHandler, which updates the adapter
 * on the UI thread and ends the list's loading states through onLoad. Refresh and load-more
 * rewrite the pageNo parameter in place, while a report switch or a date search rebuilds the
 * parameter list before reloading.
 */
package com.evroto.xiaohei.activity.reporter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.obj.ReportBean;
import com.evroto.xiaohei.obj.ReportBean.ReportAttrBean;
import com.evroto.xiaohei.ui.data.ReportDetailListViewAdapter;
import com.evroto.xiaohei.ui.data.ReportTopPopItemAdapter;
import com.evroto.xiaohei.utils.DateUtils;
import com.evroto.xiaohei.view.xlistview.XListView;
import com.evroto.xiaohei.view.xlistview.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportTjDetailActivity extends Activity implements IXListViewListener{

	private ImageView mTopIv;
	/**
	 * Every report the screen can switch between; index 0 is shown first, and row positions in the
	 * title popup map straight to indexes here.
	 */
	private ArrayList<ReportParameter> reports;
	/**
	 * Message codes that the worker threads post to mHandler; the switch there gives each one its
	 * UI step.
	 */
	private static final int LOAD_PRE = 0;
	private static final int LOAD_SUCCEED = 1;
	private static final int LOAD_MORE_SUCCEED = 2;
	private static final int LOAD_FAILED = 3;
	/**
	 * Report picker; it is set to null on every dismiss, so the next open inflates a new one.
	 */
	private PopupWindow mPopupWindow;
	private View mView;
	private ListView mGroupLv;
	private LinearLayout mLoading;
	private SharedPreferences sharedata;

	/**
	 * Raw "key:value" strings of the current report, kept so a date search can rebuild its
	 * parameters from them.
	 */
	private String[] paramsArray;
	private ReportTjDetailActivity mContext;
	private XListView mListView;
	/**
	 * Operation name sent to CustomerHttpClient.post; "CAReport" picks the adapter layout and
	 * "salesTop10" turns off load-more.
	 */
	private String op_cur;
	/**
	 * Request parameters of the current report, edited in place by refresh and load-more.
	 */
	private List<NameValuePair> op_params_cur = new Vector<NameValuePair>();
	private ReportDetailListViewAdapter mListViewAdapter;
	private ArrayList<ReportBean> mListData;
	/**
	 * Page last requested by load-more, used with a page size of 20 to decide when the footer
	 * hides.
	 */
	private int pageNo = 1;
	/**
	 * Created on the main thread along with the activity, so handleMessage runs on the UI thread
	 * even though the requests post from worker threads.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_PRE:
				mListView.showFooter();
				break;
			case LOAD_SUCCEED:
				mListViewAdapter.setData(mListData);
				mListViewAdapter.notifyDataSetChanged();
				// Fewer than 20 rows on the first page means there is nothing more to load, so the
				// footer hides.
				if(mListData.size()<20){
					mListView.hideFooter();
				}
				onLoad();
				mListView.requestLayout();
				break;
			case LOAD_MORE_SUCCEED:
				// An empty page arrives as a String, not a List, so nothing is appended.
				if (msg.obj instanceof List) {
					mListData.addAll((List<ReportBean>) msg.obj);
				}
				mListViewAdapter.notifyDataSetChanged();
				// Pages hold 20 rows; after page 2 with 35 rows in total, 35 < 40 hides the
				// footer.
				if(mListData.size()<pageNo*20){
					mListView.hideFooter();
				}
				onLoad();
				mListView.requestLayout();
				break;
			case LOAD_FAILED:
				mListView.hideFooter();
				// msg.obj is the exception message, which may be null and then shows as "null".
				Toast.makeText(mContext, msg.obj+"", Toast.LENGTH_SHORT).show();
				onLoad();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_report_detail_tj);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		sharedata = Configmanage.getInstance().getSharedata(this);
		// The list must be non-empty, since setReport(0) reads its first entry.
		reports = (ArrayList<ReportParameter>) getIntent().getSerializableExtra("parameters");
		// Runs before the adapter is built so that op_cur is set when the adapter type is chosen
		// below.
		setReport(0);
		
		//单个报表时无法点击
		if(reports.size()!=1){
			LinearLayout mTopBt = (LinearLayout) findViewById(R.id.tip_title_bt);
			mTopIv = (ImageView) findViewById(R.id.top_title_iv);
			mTopBt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mTopIv.setBackgroundResource(R.drawable.news_up);
					initTopPop();
				}
			});
		}

		mListData = new ArrayList<ReportBean>();
		initView();
		// "CAReport" gets the CAREPORT row layout and every other operation gets STOCKREPORT; the
		// choice is made once, here.
		if(op_cur.equals("CAReport")){
			mListViewAdapter = new ReportDetailListViewAdapter(this, mListData,"CAREPORT");
		}else{
			mListViewAdapter = new ReportDetailListViewAdapter(this, mListData,"STOCKREPORT");
		}
		mListView.setAdapter(mListViewAdapter);
		requestThread("");
		
		findViewById(R.id.searchTv).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Request code 100 is what onActivityResult matches to pick up the chosen dates.
				startActivityForResult(new Intent(mContext, ReportTjSearchActivity.class), 100);
			}
		});
	}
	
	@Override
	public void onRefresh() {
		// Sets the pageNo parameter back to "1" by removing and re-adding at index i, which keeps
		// the parameter order; the pageNo field needs no reset because onLoadMore recomputes it
		// from this parameter.
		for (int i = 0; i < op_params_cur.size(); i++) {
			String name = op_params_cur.get(i).getName();
			if("pageNo".equals(name)) {
				op_params_cur.remove(i);
				op_params_cur.add(i, new BasicNameValuePair(name, "1"));
			}
		}
		requestThread("");
	}

	@Override
	public void onLoadMore() {
		// For salesTop10, load-more sends no request and the list stays as it is.
		if(!"salesTop10".equals(op_cur)) {
			for (int i = 0; i < op_params_cur.size(); i++) {
				String name = op_params_cur.get(i).getName();
				if("pageNo".equals(name)) {
					String value = op_params_cur.get(i).getValue();
					// The next page is the parameter plus one, e.g. "2" becomes 3, which is also
					// kept in pageNo for the handler's footer check.
					pageNo = Integer.parseInt(value)+1;
					value = String.valueOf(pageNo);
					op_params_cur.remove(i);
					op_params_cur.add(i, new BasicNameValuePair(name, value));
				}
			}
			requestThread("more");
		}
	}
	
	/**
	 * Wires the list's pull listeners to this activity and shows the loading overlay until the
	 * first onLoad.
	 */
	private void initView() {
		mContext = this;
		mListView = (XListView) findViewById(R.id.listview);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		mLoading = (LinearLayout) findViewById(R.id.loading);
		mLoading.setVisibility(View.VISIBLE);
		ImageButton backButton = (ImageButton) findViewById(R.id.btn_top_left1);
		backButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * A "more" flag appends the next page without the LOAD_PRE step; any other flag posts LOAD_PRE
	 * to show the footer and then replaces the whole list.
	 */
	public synchronized void requestThread(String flag) {
		
		if("more".equals(flag)) {
			new Thread(new Runnable() {
				public void run() {
					Message msg = requestMoreData(ReportTjDetailActivity.this);
					mHandler.sendMessage(msg);
				}
			}).start();
		}else {
			new Thread(new Runnable() {
				public void run() {
					mHandler.sendEmptyMessage(LOAD_PRE);
					Message msg = requestData(ReportTjDetailActivity.this);
					mHandler.sendMessage(msg);
				}
			}).start();
		}
	}

	/**
	 * The "elements" array replaces mListData with a new list, so an empty array shows no rows.
	 * For a null or empty response, msg.what stays 0 (LOAD_PRE), so the handler only
	 * shows the footer.
	 */
	private Message requestData(Context context) {
		Message msg = new Message();
		try{
			String out = CustomerHttpClient.post(context, op_cur, op_params_cur);
			Log.v("Tag", out);
			if (out != null && out.length() != 0) {
				JSONObject jsaon = new JSONObject(out);

				JSONArray jsonArray = jsaon.getJSONArray("elements");
				mListData = new ArrayList<ReportBean>();
				if (jsonArray.length() > 0) {
					Log.d("Tag", "" + jsonArray.length());
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject object = jsonArray.getJSONObject(i);
						ReportBean reporterBean = new ReportBean(object.getString("name"));
						JSONArray attrList = object.getJSONArray("attrList");
						for (int j = 0; j < attrList.length(); j++) {
							JSONObject attr = attrList.getJSONObject(j);
							ReportAttrBean attrBean = reporterBean.new ReportAttrBean();
							attrBean.setColor(attr.getString("color"));
							attrBean.setKey(attr.getString("key"));
							attrBean.setValue(attr.getString("value"));
							reporterBean.addAttr(attrBean);
						}
						mListData.add(reporterBean);
					}
					msg.what = LOAD_SUCCEED;
					msg.obj = "库存信息加载成功";
				} else {
					msg.what = LOAD_SUCCEED;
					msg.obj = "没有库存信息";
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			msg.what = LOAD_FAILED;
			msg.obj = e.getMessage();
		}
		return msg;
	}
	/**
	 * Parses the same way as requestData, but the rows go into a new list sent as msg.obj so the
	 * handler can append them; an empty array sends a String instead, which the handler ignores.
	 */
	private Message requestMoreData(Context context) {
		Message msg = new Message();
		try{
			String out = CustomerHttpClient.post(context, op_cur, op_params_cur);
			Log.v("Tag", out);
			if (out != null && out.length() != 0) {
				JSONObject jsaon = new JSONObject(out);

				JSONArray jsonArray = jsaon.getJSONArray("elements");
				ArrayList<ReportBean> moreData = new ArrayList<ReportBean>();
				if (jsonArray.length() > 0) {
					Log.d("Tag", "" + jsonArray.length());
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject object = jsonArray.getJSONObject(i);
						ReportBean reporterBean = new ReportBean(object.getString("name"));
						JSONArray attrList = object.getJSONArray("attrList");
						for (int j = 0; j < attrList.length(); j++) {
							JSONObject attr = attrList.getJSONObject(j);
							ReportAttrBean attrBean = reporterBean.new ReportAttrBean();
							attrBean.setColor(attr.getString("color"));
							attrBean.setKey(attr.getString("key"));
							attrBean.setValue(attr.getString("value"));
							reporterBean.addAttr(attrBean);
						}
						moreData.add(reporterBean);
					}
					msg.what = LOAD_MORE_SUCCEED;
					msg.obj = moreData;
				} else {
					msg.what = LOAD_MORE_SUCCEED;
					msg.obj = "没有库存信息";
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			msg.what = LOAD_FAILED;
			msg.obj = e.getMessage();
		}
		return msg;
	}
	/**
	 * Lets code that holds this activity start another screen from it.
	 */
	public void setStartActivity(Intent intent) {
		startActivity(intent);
	}
	/**
	 * Ends both the refresh and load-more animations, stamps the refresh time and hides the
	 * overlay shown at start or on a report switch.
	 */
	private void onLoad(){
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(DateUtils.formatDate(new Date()));
		mLoading.setVisibility(View.GONE);
	}
	
	/**
	 * Makes the report at position current: it sets op_cur, rebuilds op_params_cur from the
	 * report's params, and updates the title and the arrow icon, which is hidden when there is
	 * only one report.
	 */
	private void setReport(int position){
		op_cur = reports.get(position).op;
		paramsArray = reports.get(position).params;
		// Clearing also drops any startDate and endDate added by a date search.
		op_params_cur.clear();
		for(String param : paramsArray){
			// Each entry must hold a ':'; "pageNo:1" becomes the pair (pageNo, 1), and any text
			// after a second ':' is dropped.
			String[] keyvalue = param.split(":");
			op_params_cur.add(new BasicNameValuePair(keyvalue[0], keyvalue[1]));
		}
		String title = reports.get(position).name;
		TextView title_tv = (TextView) findViewById(R.id.tv_top_title1);
		title_tv.setText(title);
		ImageView title_icon = (ImageView) findViewById(R.id.top_title_iv);
		if(reports.size()==1){
			title_icon.setVisibility(View.GONE);
		}else{
			title_icon.setVisibility(View.VISIBLE);
		}
	}
	
	private void initTopPop(){
		// Built only when null; because every dismiss nulls it, each open inflates the layout
		// again and reads the current report_cur value.
		if (mPopupWindow == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			mView = inflater.inflate(R.layout.report_toppop, null);
			mGroupLv = (ListView) mView.findViewById(R.id.report_group_lv);
			// Fixed list width of 350 pixels; the popup itself wraps its width and fills the
			// height.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(350, LinearLayout.LayoutParams.WRAP_CONTENT);
			mGroupLv.setLayoutParams(lp);
			ReportTopPopItemAdapter adapter = new ReportTopPopItemAdapter(this, reports);
			adapter.cur = sharedata.getString("report_cur", "");
			mGroupLv.setAdapter(adapter);
			mPopupWindow = new PopupWindow(mView, 
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT,true);
		}
		mPopupWindow.setFocusable(true);  
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable()); 
		mPopupWindow.showAtLocation((View) findViewById(R.id.tv_top_title1), Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
		
		// The listener is set on each show; picking a row switches the report and reloads page one
		// behind the loading overlay.
		mGroupLv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				setReport(arg2);
				
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
					mPopupWindow = null;
					mTopIv.setBackgroundResource(R.drawable.news_down);
					mLoading.setVisibility(View.VISIBLE);
					requestThread("");
				}
			}
		});
		
		// A touch on the popup's own view closes it and restores the down arrow; returning true
		// consumes the event.
		mView.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mPopupWindow != null && mPopupWindow.isShowing()) {
					mPopupWindow.dismiss();
					mPopupWindow = null;
					mTopIv.setBackgroundResource(R.drawable.news_down);
				}
				return true;
			}
		});
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not compared, so any result from the search screen that carries an Intent
		// applies; the search screen attaches one only when both dates are set.
		if (requestCode == 100 && data != null) {
			String startDate = data.getStringExtra("S");
			String endDate = data.getStringExtra("E");
			// The report's own parameters (DataType, pageNo from 1) plus the two dates.
			op_params_cur = new Vector<NameValuePair>();
			for (String param : paramsArray)
				op_params_cur.add(new BasicNameValuePair(param.split(":")[0], param.split(":")[1]));
			// The dates come after the report's own pairs and stay in the list through refresh and
			// load-more until setReport clears it.
			op_params_cur.add(new BasicNameValuePair("startDate", startDate));
			op_params_cur.add(new BasicNameValuePair("endDate", endDate));
			requestThread("");
		}
	}
}
