/*
 * Shows a paged, pull-to-refresh list of report rows for one of the reports passed in the
 * "parameters" intent extra. setReport turns the chosen report's "key:value" strings into op_cur
 * and op_params_cur. requestThread posts those on a worker thread, and mHandler applies the parsed
 * result to mListData and the adapter on the main thread. onRefresh resets the pageNo parameter to
 * 1, and onLoadMore raises it by one. The title popup switches between reports when there is more
 * than one, and the search screen's result adds date and company conditions before a full reload.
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportYsDetailActivity extends Activity implements XListView.IXListViewListener{
	ArrayList<JSONObject> arrayList;
	private PopupWindow mPopupWindow;
    private ImageView mTopIv;
    private String[] paramsArray;
    
    private SharedPreferences sharedata;
	private int screenHeight;
	private String op_cur;
	/**
	 * Parameters sent with every post. setReport and onActivityResult rebuild them, while
	 * onRefresh and onLoadMore rewrite only the pageNo entry in place.
	 */
	private List<NameValuePair> op_params_cur = new Vector<NameValuePair>();
	private View mView;
	private ListView mGroupLv;
	/**
	 * Last page number set by onLoadMore; the handler compares the row count with 20 * pageNo to
	 * decide whether more pages remain.
	 */
	private int pageNo=1;
	private boolean isSearch = false;
    // UI
    private LinearLayout mLoading;
	private XListView mListView;
    private ArrayList<ReportBean> mListData;
    private ReportDetailListViewAdapter mListViewAdapter;
	/**
	 * what codes that the worker threads send to mHandler; LOAD_PRE is 0, the same as the what of
	 * a fresh Message.
	 */
	private static final int LOAD_PRE = 0;
	private static final int LOAD_SUCCEED = 1;    
	private static final int LOAD_MORE_SUCCEED = 2;    
	private static final int LOAD_FAILED = 3;
    
	private ReportYsDetailActivity mContext;
	/**
	 * Report definitions from the intent; setReport indexes into it, and a list of size 1 hides
	 * the report switcher.
	 */
	private ArrayList<ReportParameter> reports;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_report_detail_tj);
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		screenHeight = dm.heightPixels;
		
		sharedata =Configmanage.getInstance().getSharedata(ReportYsDetailActivity.this); 			
		
		// Must hold at least one entry, since setReport(0) reads index 0 right away.
		reports = (ArrayList<ReportParameter>) getIntent().getSerializableExtra("parameters");
		// Runs before the adapter is chosen, because op_cur set here decides the adapter mode
		// below.
		setReport(0);
		// Only with several reports does tapping the title open the switcher popup.
		if(reports.size()!=1) {
			LinearLayout mTopBt = (LinearLayout) findViewById(R.id.tip_title_bt);
			mTopIv = (ImageView) findViewById(R.id.top_title_iv);
			mTopBt.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					mTopIv.setBackgroundResource(R.drawable.news_up);
					initTopPop();
				}
			});
		}
		mListData = new ArrayList<ReportBean>();
		
		// initView sets mContext, which the request threads and the search button use, so it has
		// to run before requestThread.
		initView();
		
		// CA出入库
		if (op_cur.equals("CAReport")) {
			mListViewAdapter = new ReportDetailListViewAdapter(this, mListData,"CAREPORT");
		}else {
		// 库存报表
			mListViewAdapter = new ReportDetailListViewAdapter(this, mListData,"STOCKREPORT");
		}
		mListView.setAdapter(mListViewAdapter);

        requestThread("");		//获取数据
		
		// The search screen's answer comes back through onActivityResult with request code 100.
		findViewById(R.id.searchTv).setOnClickListener( new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				startActivityForResult(new Intent(mContext,ReportYsSearchActivity.class),100);
			}
		});
	}
	
	@Override
	public void onRefresh() {
		// The pageNo entry is replaced at the same index, so parameter order is kept; without a
		// pageNo parameter the request repeats unchanged.
		for(int i=0 ; i<op_params_cur.size() ; i++) {
			String key = op_params_cur.get(i).getName();
			if("pageNo".equals(key)) {
				op_params_cur.remove(i);
				op_params_cur.add(i,new BasicNameValuePair(key,"1"));
			}
		}
		requestThread("");
	}
	
	@Override
	public void onLoadMore() {
		// "salesTop10" gets no further pages, so loading more sends nothing.
		if(!"salesTop10".equals(op_cur)) {
			for(int i=0 ; i<op_params_cur.size() ; i++) {
				String key = op_params_cur.get(i).getName();
				if("pageNo".equals(key)) {
					String value = op_params_cur.get(i).getValue();
					// For example, "pageNo"="1" becomes "2" and the pageNo field becomes 2 before
					// the post.
					pageNo = Integer.parseInt(value)+1;
					value = String.valueOf(pageNo);
					op_params_cur.remove(i);
					op_params_cur.add(i,new BasicNameValuePair(key,value));
				}
			}
			requestThread("more");
		}
	}
	
	private void initView() {
		mContext = this;
		mListView = (XListView)findViewById(R.id.listview);	
		// Both pull directions are on, and this activity is the listener, so onRefresh and
		// onLoadMore above are triggered by the list.
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		
	
		mLoading = (LinearLayout) findViewById(R.id.loading);
		// The loading overlay stays visible until onLoad hides it after the first result.
		mLoading.setVisibility(View.VISIBLE);
		// 返回按钮
		ImageButton backButton = (ImageButton) findViewById(R.id.btn_top_left1);
		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**
	 * 请求数据
	 */
	public synchronized void requestThread(String flag) {
		// The "more" path sends no LOAD_PRE, so it leaves the footer as it is. Both paths return
		// their result through mHandler so that views are touched only on the main thread.
		if("more".equals(flag))
		new Thread(new Runnable(){
			@Override
			public void run() {
				Message msg = requestMoreData(mContext);
				mHandler.sendMessage(msg);
			}
		}).start();
		else
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Shows the footer before the data arrives, undoing any earlier hideFooter.
				mHandler.sendEmptyMessage(LOAD_PRE);
				Message msg = requestData(mContext);
				mHandler.sendMessage(msg);
			}
		}).start();
	}
	/**
	 * Runs on a worker thread. A fresh list replaces mListData, so an empty "elements" array
	 * shows no rows. For a null or empty response, msg.what stays 0,
	 * which mHandler handles as LOAD_PRE.
	 */
	private Message requestData(Context context){
		Message msg = new Message();
		try {
			// op_cur and op_params_cur are read here, on the worker thread, at the moment of the
			// post.
			String result = CustomerHttpClient.post(context,op_cur,op_params_cur);
			Log.v("Tag", result);
			if(result!=null && result.length()!=0) {
				JSONObject mResultJSON = new JSONObject(result);
				// A missing "elements" key throws JSONException, which ends as LOAD_FAILED.
				JSONArray elements = mResultJSON.getJSONArray("elements");
				mListData = new ArrayList<ReportBean>();
				if(elements.length() > 0) {
					Log.d("Tag",""+elements.length());
					for(int i=0;i< elements.length(); i++ ){
						JSONObject report = elements.getJSONObject(i);
						// Each element needs "name" and "attrList", and each attribute needs
						// "color", "key" and "value"; one missing key fails the whole response.
						ReportBean reporterBean = new ReportBean(report.getString("name"));
						JSONArray attrList = report.getJSONArray("attrList");
						for(int j=0;j<attrList.length();j++){
							JSONObject attr = attrList.getJSONObject(j);
							ReportAttrBean reportAttbean = reporterBean.new ReportAttrBean();
							reportAttbean.setColor(attr.getString("color"));
							reportAttbean.setKey(attr.getString("key"));
							reportAttbean.setValue(attr.getString("value"));
							reporterBean.addAttr(reportAttbean);
						}
				        mListData.add(reporterBean);
					}
					msg.what = LOAD_SUCCEED;
	                msg.obj = "库存信息加载成功";
				}else{
					msg.what = LOAD_SUCCEED;
				    msg.obj = "没有库存信息";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg.what = LOAD_FAILED;
            msg.obj = e.getMessage();
		}
		return msg;
	}
	/**
	 * Same parsing as requestData, but rows are collected for the handler, which appends them to
	 * mListData on LOAD_MORE_SUCCEED.
	 */
	private Message requestMoreData(Context context){
		Message msg = new Message();
		ArrayList<ReportBean> moreData = new ArrayList<ReportBean>();
		try {
			String result = CustomerHttpClient.post(context,op_cur,op_params_cur);
			Log.v("Tag", result);
			if(result!=null && result.length()!=0) {
				JSONObject mResultJSON = new JSONObject(result);
				JSONArray elements = mResultJSON.getJSONArray("elements");
				if(elements.length() > 0) {
					Log.d("Tag",""+elements.length());
					for(int i=0;i< elements.length(); i++ ){
						JSONObject report = elements.getJSONObject(i);
						ReportBean reporterBean = new ReportBean(report.getString("name"));
						JSONArray attrList = report.getJSONArray("attrList");
						for(int j=0;j<attrList.length();j++){
							JSONObject attr = attrList.getJSONObject(j);
							ReportAttrBean reportAttbean = reporterBean.new ReportAttrBean();
							reportAttbean.setColor(attr.getString("color"));
							reportAttbean.setKey(attr.getString("key"));
							reportAttbean.setValue(attr.getString("value"));
							reporterBean.addAttr(reportAttbean);
						}
				        moreData.add(reporterBean);
					}
					msg.what = LOAD_MORE_SUCCEED;
	                msg.obj = moreData;
				}else{
					msg.what = LOAD_MORE_SUCCEED;
				    msg.obj = "没有库存信息";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg.what = LOAD_FAILED;
            msg.obj = e.getMessage();
		}
		return msg;
	}
	/**
	 * Created during construction on the main thread, so handleMessage runs there.
	 */
	private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case LOAD_SUCCEED:
                    // Hands the adapter the list that requestData put in place of the old one.
                    mListViewAdapter.setData(mListData);
                    mListViewAdapter.notifyDataSetChanged(); 
                    // A first page with fewer than 20 rows means there is nothing more to load: 15
                    // rows hide the footer, while 20 keep it.
                    if(mListData.size()<20) {
                    	mListView.hideFooter();
                    }
                    onLoad();
                    mListView.requestLayout();
                	break;
                case LOAD_MORE_SUCCEED:
                    // An empty page carries a String instead of a list, so nothing is added, but
                    // the list is still refreshed.
                    if (msg.obj instanceof ArrayList) mListData.addAll((ArrayList<ReportBean>) msg.obj);
                    mListViewAdapter.notifyDataSetChanged(); 
                    // Example: with pageNo 3 and 52 rows, 52 < 60 hides the footer; with 60 rows
                    // it stays.
                    if(mListData.size()<20*pageNo) {
                    	mListView.hideFooter();
                    }
                    onLoad();
                    mListView.requestLayout();
                    break;
                case LOAD_PRE:
                	mListView.showFooter();
                	break;
                // On failure the footer is hidden, the exception message is toasted and the pull
                // animations are stopped.
                case LOAD_FAILED:
                	mListView.hideFooter();
                	Toast.makeText(ReportYsDetailActivity.this, "" + msg.obj,Toast.LENGTH_SHORT).show();
                	onLoad();
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    public void setStartActivity(Intent intent) {
    	startActivity(intent);
    }
	/**
	 * Ends both pull animations, stamps the current time as the refresh time and removes the
	 * loading overlay.
	 */
	private void onLoad() {
		mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime(DateUtils.formatDate(new Date()));
        mLoading.setVisibility(View.GONE);
	}
	
	/**
	 * Each parameter is split on ':' and only the first two parts are used, so "a:b:c" sends "b";
	 * a string without ':' throws ArrayIndexOutOfBoundsException.
	 */
	private void setReport(int position){
		op_cur = reports.get(position).op;
		paramsArray = reports.get(position).params;
		op_params_cur.clear();
		for(String p:paramsArray){
			String[] keyvalue = p.split(":");
			op_params_cur.add(new BasicNameValuePair(keyvalue[0],keyvalue[1]));
		}
		String title = reports.get(position).name;
		TextView title_tv = (TextView) findViewById(R.id.tv_top_title1);
		title_tv.setText(title);
		// Same view as mTopIv; it is hidden when there is only one report to switch to.
		ImageView title_icon = (ImageView) findViewById(R.id.top_title_iv);
		if(reports.size()==1){
			title_icon.setVisibility(View.GONE);
		}else{
			title_icon.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 初始化topMenu
	 */
	private void initTopPop() {
		
		// The popup is built once and kept until it is dismissed; dismissal sets it to null, so
		// the next open rebuilds it.
		if (mPopupWindow == null) {
			
			mView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.report_toppop, null);
			
			mGroupLv = (ListView) mView.findViewById(R.id.report_group_lv);
			
			LinearLayout.LayoutParams lp=
		            new LinearLayout.LayoutParams(350, LayoutParams.WRAP_CONTENT);
			mGroupLv.setLayoutParams(lp);
			ReportTopPopItemAdapter adapter = new ReportTopPopItemAdapter(this,reports);
			adapter.cur = sharedata.getString("report_cur", "");
			mGroupLv.setAdapter(adapter);
					
			mPopupWindow = new  PopupWindow(mView,LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT,true);
			
		}
		mPopupWindow.setFocusable(true);
		// A background drawable is what lets a PopupWindow react to touches outside it and to the
		// back key.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.showAtLocation((View) findViewById(R.id.tv_top_title1), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
	
		// The position indexes reports in the same order as the popup adapter shows them.
		mGroupLv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// setReport rebuilds the parameters from the report definition, so earlier search
				// conditions are dropped.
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
	
        // A touch on the popup's content outside the list items only closes it and keeps the
        // current report.
        mView.setOnTouchListener(new OnTouchListener(){
            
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
	/**
	 * 回调
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the request code and a non-null data are checked, not the result code. The search
		// conditions join the report's own parameters (pageNo from 1).
		if(requestCode== 100 && data != null){
		    String startDate = data.getStringExtra("S");
		    String endDate = data.getStringExtra("E");
		    String CompanyCode = data.getStringExtra("CompanyCode");
		    op_params_cur = new Vector<NameValuePair>();
		    for (String param : paramsArray)
		        op_params_cur.add(new BasicNameValuePair(param.split(":")[0], param.split(":")[1]));
		    op_params_cur.add(new BasicNameValuePair("beginDate",startDate));
		    op_params_cur.add(new BasicNameValuePair("endDate",endDate));
		    op_params_cur.add(new BasicNameValuePair("CompanyCode",CompanyCode));
	        requestThread("");
		}
	}
	
}
