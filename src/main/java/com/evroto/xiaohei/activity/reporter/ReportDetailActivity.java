/*
 * Shows one server report as a paged, pull-to-refresh list, with a keyword search and a title
 * dropdown that switches between the reports passed in the "parameters" intent extra. setReport
 * turns the chosen report into an operation name and name-value parameters. requestThread posts
 * these through CustomerHttpClient on a new thread, and requestData or requestMoreData parse the
 * JSON "elements" into ReportBean rows sent to mHandler. On the main thread the handler replaces
 * or appends rows, hides the footer when a page comes back short, and calls onLoad. Pull-down and
 * search reset pageNo to 1; pull-up raises it.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.obj.ReportBean;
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

/**
 * Implements the XListView listener so pull gestures call onRefresh and onLoadMore.
 */
public class ReportDetailActivity extends Activity implements XListView.IXListViewListener{
	
	/**
	 * Created in onCreate on the main thread, so handleMessage runs there; worker threads started
	 * by requestThread hand their results to it, and only it touches the adapter and list views.
	 */
	private Handler mHandler;
	/**
	 * Message codes: requestData and requestMoreData set LOAD_SUCCEED, LOAD_MORE_SUCCEED or
	 * LOAD_FAILED, and requestThread sends LOAD_PRE before a fresh load.
	 */
	private static final int LOAD_PRE = 0;
	private static final int LOAD_SUCCEED = 1;
	private static final int LOAD_MORE_SUCCEED = 2;
	private static final int LOAD_FAILED = 3;
	
	private ImageView mTopIv;
	private ListView mGroupLv;
	private XListView mListView;
	private ReportDetailListViewAdapter mListViewAdapter;
	private LinearLayout mLoading;
	private RelativeLayout rlSearch;
	private EditText etSearch;
	
	/**
	 * Operation name of the selected report, passed to CustomerHttpClient.post; "CAReport" picks
	 * the adapter layout and "salesTop10" turns off search and paging.
	 */
	private String op_cur;
	private String[] paramsArray;
	private ArrayList<ReportParameter> reports;
	/**
	 * Parameters of the current report, rebuilt by setReport and edited in place for pageNo and
	 * keyword; Vector methods are synchronized, and worker threads read this list while the main
	 * thread may edit it.
	 */
	private List<NameValuePair> op_params_cur = new Vector<NameValuePair>();
	/**
	 * Also compared in the LOAD_MORE_SUCCEED branch against the row count, as pageNo * 20.
	 */
	private int pageNo = 1;//XListView Constrant;Pull up the list when the variable plus one
	private ArrayList<ReportBean> mListData;
	
	private SharedPreferences sharedata;
	
	private PopupWindow mPopupWindow;
	private View mView;
	private int screenHeight;
	
	//Judge whether it is in search state,not in the search state after carrying out the monitoring of the return key
	private boolean isSearch = false;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//remove title
		setContentView(R.layout.activity_report_detail);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		//Screen height
        screenHeight = dm.heightPixels;
		
		sharedata = Configmanage.getInstance().getSharedata(this);
		
		mHandler = new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case LOAD_PRE:
					//Display the list view bottom pull to load hidden state
					mListView.showFooter();
					break;
				case LOAD_SUCCEED:
					// A fresh load replaces the list with the rows built by requestData and hands
					// it to the adapter.
					mListData = (ArrayList<ReportBean>) msg.obj;
					mListViewAdapter.setData(mListData);
					mListViewAdapter.notifyDataSetChanged();
					//If less than 20, not pulled
					if(mListData.size() < 20 ){
						mListView.hideFooter();
					}
					onLoad();
					mListView.requestLayout();
					break;
				case LOAD_MORE_SUCCEED:
					mListData.addAll((ArrayList<ReportBean>) msg.obj);
					mListViewAdapter.notifyDataSetChanged();
					//If fewer than 20 per loaded page, not pulled
					if(mListData.size() < pageNo * 20 ){
						mListView.hideFooter();
					}
					
					onLoad();
					mListView.requestLayout();
					break;
				case LOAD_FAILED:
					mListView.hideFooter();
					// msg.obj is the exception message, which may be null; concatenation with ""
					// shows it as "null" then.
					Toast.makeText(ReportDetailActivity.this, msg.obj+"", Toast.LENGTH_SHORT).show();
					onLoad();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		// setReport(0) must run before initView and the adapter choice below, since both read
		// op_cur.
		reports = (ArrayList<ReportParameter>)getIntent().getSerializableExtra("parameters");
		setReport(0);
		
		// The title acts as a report dropdown only with more than one report; setReport hides the
		// arrow icon for a single one.
		if(reports.size()!=1){
			LinearLayout mTopBt = (LinearLayout)findViewById(R.id.tip_title_bt);
			mTopIv = (ImageView)findViewById(R.id.top_title_iv);
			//the text with picture click event
			mTopBt.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					mTopIv.setBackgroundResource(R.drawable.news_up);
					initTopPop();
				}
				
			});
		}
		
		mListData = new ArrayList<ReportBean>();
		
		initView();
		
		if(op_cur.equals("CAReport")){
			mListViewAdapter = new ReportDetailListViewAdapter(ReportDetailActivity.this, mListData,"CAREPORT"); 
		}else{
			mListViewAdapter = new ReportDetailListViewAdapter(ReportDetailActivity.this, mListData,"STOCKREPORT"); 
		}
		mListView.setAdapter(mListViewAdapter);
		
		// The first load uses the parameters exactly as setReport parsed them from the report.
		requestThread("");
		
		/** 搜索的监听 */
        etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String content = etSearch.getText().toString();
				for (int i = 0; i < op_params_cur.size(); i++) {
					String name = op_params_cur.get(i).getName();
					if ("keyword".equals(name)) {
						// Removing and re-adding at index i keeps the list size, so the loop stays
						// valid and replaces every "keyword" entry. Each text change starts a new
						// request, from page 1.
						op_params_cur.remove(i);
						op_params_cur.add(i, new BasicNameValuePair(name, content));
					} else if ("pageNo".equals(name)) {
						op_params_cur.set(i, new BasicNameValuePair(name, "1"));
					}
				}
				requestThread("");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	//Pull down refresh
	@Override
	public void onRefresh() {
		// Resets the pageNo parameter to 1 and reloads; keyword is left as it is, so a refresh
		// keeps the current search.
		for (int i = 0; i < op_params_cur.size(); i++) {
			String name = op_params_cur.get(i).getName();
			if ("pageNo".equals(name)) {
				op_params_cur.remove(i);
				op_params_cur.add(i, new BasicNameValuePair(name, "1"));
			}
		}
		requestThread("");
	}
	
	//Pull up to load more
	@Override
	public void onLoadMore() {
		//The salesTop10 report has no further pages
		if(!"salesTop10".equals(op_cur)){
			// Raises the pageNo parameter from its current value, for example "2" to "3", and
			// stores the new number in the pageNo field; parseInt throws if the value is not a
			// number.
			for (int i = 0; i < op_params_cur.size(); i++) {
				String name = op_params_cur.get(i).getName();
				if ("pageNo".equals(name)) {
					String value = op_params_cur.get(i).getValue();
					pageNo = Integer.parseInt(value) + 1;
					value = String.valueOf(pageNo);
					op_params_cur.remove(i);
					op_params_cur.add(i, new BasicNameValuePair(name, value));
				}
			}
			
			// The "more" flag makes the result append instead of replace, and skips LOAD_PRE.
			requestThread("more");
		}
	}
	
	/**
	 * Enter runs a search with the entered keyword;
	 * Back while searching clears the keyword and reloads the list.
	 ***/
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Enter hides the keyboard, writes the box text into keyword, resets pageNo to 1, reloads,
		// and sets isSearch so a later Back is intercepted.
		if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm.isActive()){
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			String content = etSearch.getText().toString();
			for (int i = 0; i < op_params_cur.size(); i++) {
				String name = op_params_cur.get(i).getName();
				if ("keyword".equals(name)) {
					op_params_cur.remove(i);
					op_params_cur.add(i, new BasicNameValuePair(name, content));
				} else if ("pageNo".equals(name)) {
					op_params_cur.set(i, new BasicNameValuePair(name, "1"));
				}
			}
			requestThread("");
			isSearch = true;
			return true;
		}else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK&& isSearch){
			etSearch.setText("");
			for (int i = 0; i < op_params_cur.size(); i++) {
				String name = op_params_cur.get(i).getName();
				if ("keyword".equals(name)) {
					op_params_cur.remove(i);
					op_params_cur.add(i, new BasicNameValuePair(name, ""));
				} else if ("pageNo".equals(name)) {
					op_params_cur.set(i, new BasicNameValuePair(name, "1"));
				}
			}
			requestThread("");
			isSearch = false;
			return true;
		}else{
			// Other keys, and Back outside search mode, get the default handling, where Back
			// closes the activity.
			return super.dispatchKeyEvent(event);
		}
	}
	
	private void initView(){
		mListView = (XListView)findViewById(R.id.listview);
		// make XListView of pull down refresh and pull up loading effective
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);

		mLoading = (LinearLayout)findViewById(R.id.loading);
		// The loading view stays up until onLoad hides it after the first result or failure.
		mLoading.setVisibility(View.VISIBLE);
		
		etSearch = (EditText)findViewById(R.id.reporter_search_editText);
		rlSearch = (RelativeLayout)findViewById(R.id.reporter_layout_search);
		// salesTop10 gets no search bar, in line with onLoadMore, which does not page it.
		if("salesTop10".equals(op_cur)){
			rlSearch.setVisibility(View.GONE);
		}else{
			rlSearch.setVisibility(View.VISIBLE);
		}
		
		//top-left return button
		ImageButton backButton = (ImageButton) findViewById(R.id.btn_top_left1);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	//request server's data
	public synchronized void requestThread(String flag){
		if("more".equals(flag)){
			new Thread(new Runnable() {
				public void run() {
					Message msg = requestMoreData(ReportDetailActivity.this);
					mHandler.sendMessage(msg);
				}
			}).start();
		}else{
			new Thread(new Runnable() {
				public void run() {
					// LOAD_PRE goes first so the footer shows while the request runs.
					mHandler.sendEmptyMessage(LOAD_PRE);
					Message msg = requestData(ReportDetailActivity.this);
					mHandler.sendMessage(msg);
				}
			}).start();
		}
		
	}
	
	//request server's data
	private Message requestData(Context context) {
		// If the response is null or empty, what keeps its default 0, which the handler treats as
		// LOAD_PRE.
		Message msg = new Message();
		try {
			String out = CustomerHttpClient.post(context, op_cur,op_params_cur);
			Log.v("Tag", out);
			if (out != null && out.length() != 0) {
				// parse data
				JSONObject jsonBody = new JSONObject(out);
				
				// Expected shape: an "elements" array whose items have a "name" and an "attrList"
				// of objects with "color", "key" and "value"; a missing field throws JSONException
				// and the result becomes LOAD_FAILED.
				JSONArray jsonArray = jsonBody.getJSONArray("elements");
				// The rows are collected here and replace the shown list when LOAD_SUCCEED reaches
				// the handler, so an empty result shows no rows.
				ArrayList<ReportBean> rows = new ArrayList<ReportBean>();

				if (jsonArray.length() > 0) {
					Log.d("Tag", "" + jsonArray.length());
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject tempObj = null;

						tempObj = jsonArray.getJSONObject(i);
						ReportBean reporterBean = new ReportBean(tempObj.getString("name"));
						JSONArray attrList = tempObj.getJSONArray("attrList");
						for(int j=0;j<attrList.length();j++){
							tempObj = attrList.getJSONObject(j);
							ReportBean.ReportAttrBean attrBean = reporterBean.new ReportAttrBean();
							attrBean.setColor(tempObj.getString("color"));
							attrBean.setKey(tempObj.getString("key"));
							attrBean.setValue(tempObj.getString("value"));
							reporterBean.addAttr(attrBean);
						}
						
						rows.add(reporterBean);
					}
				}
				msg.what = LOAD_SUCCEED;
				msg.obj = rows;
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg.what = LOAD_FAILED;
			msg.obj = e.getMessage();
		}
		return msg;
	}
	
	/**
	 * Same request and parsing as requestData; it relies on the pageNo parameter that onLoadMore
	 * has already raised.
	 */
	private Message requestMoreData(Context context) {
		Message msg = new Message();
		try {
			String out = CustomerHttpClient.post(context, op_cur,op_params_cur);
			Log.v("Tag", out);
			if (out != null && out.length() != 0) {
				// parse data
				JSONObject jsonBody = new JSONObject(out);
				
				JSONArray jsonArray = jsonBody.getJSONArray("elements");
				ArrayList<ReportBean> moreRows = new ArrayList<ReportBean>();

				if (jsonArray.length() > 0) {
					Log.d("Tag", "" + jsonArray.length());
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject tempObj = null;

						tempObj = jsonArray.getJSONObject(i);
						ReportBean reporterBean = new ReportBean(tempObj.getString("name"));
						JSONArray attrList = tempObj.getJSONArray("attrList");
						for(int j=0;j<attrList.length();j++){
							tempObj = attrList.getJSONObject(j);
							ReportBean.ReportAttrBean attrBean = reporterBean.new ReportAttrBean();
							attrBean.setColor(tempObj.getString("color"));
							attrBean.setKey(tempObj.getString("key"));
							attrBean.setValue(tempObj.getString("value"));
							reporterBean.addAttr(attrBean);
						}
						
						// Rows are appended after the existing ones, on the main thread when
						// LOAD_MORE_SUCCEED reaches the handler.
						moreRows.add(reporterBean);
					}
				}
				msg.what = LOAD_MORE_SUCCEED;
				msg.obj = moreRows;
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg.what = LOAD_FAILED;
			msg.obj = e.getMessage();
		}
		return msg;
	}
	
	//skip to other activity
	public void setStartActivity(Intent intent) {
		startActivity(intent);
	}
	
	/**
	 * Ends both pull indicators, stamps the refresh time and removes the loading view; the handler
	 * calls it after every success or failure.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(DateUtils.formatDate(new Date()));
		mLoading.setVisibility(View.GONE);
	}
	
	/**
	 * Makes the report at position current: sets op_cur, rebuilds op_params_cur from its
	 * "name:value" strings and shows its name in the title.
	 */
	private void setReport(int position){
		op_cur = reports.get(position).op;
    	paramsArray = reports.get(position).params;
    	op_params_cur.clear();
    	for(String str:paramsArray){
    		// Example: "pageNo:1" gives the pair pageNo=1; text after a second colon is dropped,
    		// and an entry with no colon makes keyvalue[1] throw.
    		String[] keyvalue = str.split(":");
    		op_params_cur.add(new BasicNameValuePair(keyvalue[0], keyvalue[1]));
    	}
    	
    	String title = reports.get(position).name;
    	TextView title_tv = (TextView)findViewById(R.id.tv_top_title1);
    	title_tv.setText(title);
    	
    	ImageView title_icon = (ImageView)findViewById(R.id.top_title_iv);
		if(reports.size()==1){
			title_icon.setVisibility(View.GONE);
		}else{
			title_icon.setVisibility(View.VISIBLE);
		}
	}
	
	//After click event data initialization
    private void initTopPop(){
    	// Built once and reused while open; each dismissal sets it to null, so the next tap
    	// rebuilds it and rereads the report_cur preference into the adapter.
    	if(mPopupWindow == null){
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mView = inflater.inflate(R.layout.report_toppop, null);
	    	mGroupLv = (ListView)mView.findViewById(R.id.report_group_lv);
	    	
	    	// Fixed width of 350 pixels for the report list.
	    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(350, LayoutParams.WRAP_CONTENT);
	    	mGroupLv.setLayoutParams(lp);
	    	
	    	ReportTopPopItemAdapter adapter = new ReportTopPopItemAdapter(ReportDetailActivity.this, reports);
	    	adapter.cur = sharedata.getString("report_cur", "");
	    	mGroupLv.setAdapter(adapter);
	    	
	    	mPopupWindow = new PopupWindow(mView, LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT,true);
		}
		
		mPopupWindow.setFocusable(true);
		// PopupWindow needs a background drawable to close on outside touches and Back.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());  
		mPopupWindow.showAtLocation((View) findViewById(R.id.tv_top_title1), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0); 
		
		mGroupLv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				setReport(position);
				// Choosing a report replaces op_cur and the parameters, and the adapter with an empty
				// one of the new report's layout type, then reloads the list with the full-screen
				// loading view.
				mListData = new ArrayList<ReportBean>();
				mListViewAdapter = new ReportDetailListViewAdapter(ReportDetailActivity.this, mListData,
						op_cur.equals("CAReport") ? ReportDetailListViewAdapter.CA_REPORT : ReportDetailListViewAdapter.STOCK_REPORT);
				mListView.setAdapter(mListViewAdapter);
				if(mPopupWindow != null){
    				mPopupWindow.dismiss();
    				mPopupWindow = null;
    				// The arrow flips back down, undoing the up icon set when the popup opened.
    				mTopIv.setBackgroundResource(R.drawable.news_down);
    				
    				mLoading.setVisibility(View.VISIBLE);
    				requestThread("");
    			}
			}
			
		});
		
		//Touch any place the return key disappear pop up window
		mView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch reaching the popup's root view closes it; returning true consumes the
				// touch.
				if (mPopupWindow != null && mPopupWindow.isShowing()) {
					mPopupWindow.dismiss();
					mPopupWindow = null;
					mTopIv.setBackgroundResource(R.drawable.news_down);
				}
				return true;
			}
		});
	}
}
