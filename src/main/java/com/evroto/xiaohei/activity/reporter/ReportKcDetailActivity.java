/*
 * Shows one of several server reports, passed as a serializable list under "parameters", in a
 * pull-to-refresh list with paging. setReport turns the chosen report's op name and "key:value"
 * strings into op_params_cur, which every request posts. Refresh, load-more, the report popup and
 * a goods pick each rewrite that list and then call requestThread. requestThread runs the HTTP
 * post on a new thread, which parses the "elements" JSON into ReportBean rows and sends a message
 * to mHandler. On the main thread, the handler hands the rows to the adapter, hides the footer
 * once a page comes back short of 20 rows, and clears the loading and refresh indicators.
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
 * 
 * 说明: 库存报表
 * 
 */
public class ReportKcDetailActivity extends Activity implements XListView.IXListViewListener{
	
	private ReportKcDetailActivity mContext;
	private LinearLayout mLoading;
	private String op_cur;
	/**
	 * Raw "key:value" strings of the current report; only the array from the last setReport call
	 * is kept.
	 */
	private String[] paramsArray;
	/**
	 * Request parameters posted with every call. Worker threads read this list while the main
	 * thread rewrites it; being a Vector, each single get, add or remove is synchronized.
	 */
	private List<NameValuePair> op_params_cur=new Vector<NameValuePair>();
	private TextView deName;
	/**
	 * Page last asked for by load-more; the handler multiplies it by 20 to tell whether the server
	 * has run out of rows.
	 */
	private int pageNo=1;
	private SharedPreferences sharedata;
	private PopupWindow mPopupWindow;
	private ListView mGroupLv;
	private int screenHeight;
	/**
	 * Reports the screen can switch between; setReport indexes this list by position.
	 */
	private ArrayList<ReportParameter> reports;
	private View mView;
	private ImageView mTopIv;
	
	private XListView mListView;
	private ArrayList<ReportBean> mListData;
	private ReportDetailListViewAdapter mListViewAdapter;
	
	private static final int LOAD_PRE = 0;//开始加载数据
	private static final int LOAD_SUCCEED = 1;//数据加载成功
	private static final int LOAD_MORE_SUCCEED = 2;//加载更多数据成功
	private static final int LOAD_FAILED = 3;//加载数据失败
	private boolean isSearch=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_report_detail_kc);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
		sharedata = Configmanage.getInstance().getSharedata(this);
		// The caller must pass a non-empty list under "parameters", since setReport(0) and the
		// size checks below read it directly.
		reports = (ArrayList<ReportParameter>) getIntent().getSerializableExtra("parameters");
		setReport(0);

		// The title button only opens the report popup when there is a choice; with a single
		// report, setReport also hides the arrow icon.
		if (reports.size() != 1) {
			LinearLayout mTopBt = (LinearLayout) findViewById(R.id.tip_title_bt);
			mTopIv = (ImageView) findViewById(R.id.top_title_iv);
			mTopBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mTopIv.setBackgroundResource(R.drawable.news_up);
					initTopPop();
				}
			});
		}
		mListData=new ArrayList<ReportBean>();
		initView();
		// The adapter mode follows the first report's op; switching reports later through the
		// popup does not rebuild the adapter.
		if (op_cur.equals("CAReport")) {
			mListViewAdapter=new ReportDetailListViewAdapter(this, mListData,"CAREPORT");
		}else {
			mListViewAdapter=new ReportDetailListViewAdapter(this, mListData,"STOCKREPORT");
		}
		
		mListView.setAdapter(mListViewAdapter);
		requestThread("");
	}

	@Override
	public void onRefresh() {
		// A BasicNameValuePair has no setters, so the pageNo pair is swapped for a new one at the
		// same index, which keeps the parameter order. If there is no pageNo pair, the request
		// goes out unchanged.
		for (int i = 0; i < op_params_cur.size(); i++) {
			String name = op_params_cur.get(i).getName();
			if ("pageNo".equals(name)) {
				op_params_cur.remove(i);
				op_params_cur.add(i, new BasicNameValuePair(name, "1"));
			}
		}
		requestThread("");
	}

	@Override
	public void onLoadMore() {
		// The "salesTop10" report is not paged, so pulling up does nothing for it.
		if (!"salesTop10".equals(op_cur)) {
			for (int i = 0; i < op_params_cur.size(); i++) {
				String name = op_params_cur.get(i).getName();
				if ("pageNo".equals(name)) {
					String value = op_params_cur.get(i).getValue();
					// The next page is one past the value being sent, not past the field: after a
					// refresh resets the pair to "1", the next load-more asks for page 2.
					pageNo = Integer.parseInt(value) + 1;
					value = String.valueOf(pageNo);
					op_params_cur.remove(i);
					op_params_cur.add(i, new BasicNameValuePair(name, value));
				}
			}
			requestThread("more");
		}
	}

	/**初始化控件·*/
	private void initView() {
		mContext=this;
		mListView=(XListView) findViewById(R.id.listview);
		mListView.setPullLoadEnable(true);//开启上拉加载
		mListView.setPullRefreshEnable(true);//开启刷新
		mListView.setXListViewListener(this);//设置XListView的监听器
		mLoading=(LinearLayout) findViewById(R.id.loading);
		// The loading overlay stays up until onLoad hides it after the first reply.
		mLoading.setVisibility(View.VISIBLE);
		
		findViewById(R.id.searchTv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Request code 100 is the one onActivityResult answers to.
				startActivityForResult(new Intent(mContext, ChooseGoodsActivity.class), 100);
			}
		});
		
		ImageButton backButton = (ImageButton) findViewById(R.id.btn_top_left1);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**启动一个线程请求数据*/
	public synchronized void requestThread(final String flag) {
		if ("more".equals(flag)) {
			new Thread(new Runnable() {
				public void run() {
					Message msg = requestMoreData(ReportKcDetailActivity.this);
					mHandler.sendMessage(msg);
				}
			}).start();
		} else {
			new Thread(new Runnable() {
				public void run() {
					mHandler.sendEmptyMessage(LOAD_PRE);
					Message msg = requestData(ReportKcDetailActivity.this);
					mHandler.sendMessage(msg);
				}
			}).start();
		}
	}

	/**初始化数据*/
	private Message requestData(Context context) {
		Message msg = new Message();
		try {
			// Posts the current op and parameters. Any exception from the network or from JSON
			// parsing lands in the catch below and becomes LOAD_FAILED, carrying the exception's
			// message.
			String out = CustomerHttpClient.post(context, op_cur,op_params_cur);
			Log.v("Tag", out);
			if (out != null && out.length() != 0) {
				JSONObject outObject = new JSONObject(out);
				JSONArray jsonArray = outObject.getJSONArray("elements");
				// The list is replaced on every reply, so an empty one shows no rows.
				mListData=new ArrayList<ReportBean>();
				if (jsonArray.length() > 0) {//当返回的数据条数大于0
					Log.d("Tag", jsonArray.length() + "");
					for(int i=0;i<jsonArray.length();i++){
						JSONObject object  = jsonArray.getJSONObject(i);
						// Each element needs "name" and an "attrList" of objects with "color",
						// "key" and "value"; if any key is missing, a JSONException is thrown and
						// the whole load fails.
						ReportBean reporterBean = new ReportBean(object.getString("name"));
						JSONArray attrList = object.getJSONArray("attrList");
						for (int j = 0; j < attrList.length(); j++) {
							JSONObject attr = attrList.getJSONObject(j);
							ReportBean.ReportAttrBean attrBean = reporterBean.new ReportAttrBean();
							attrBean.setColor(attr.getString("color"));
							attrBean.setKey(attr.getString("key"));
							attrBean.setValue(attr.getString("value"));
							reporterBean.addAttr(attrBean);
						}
						mListData.add(reporterBean);
					}
					msg.what=LOAD_SUCCEED;
					// For LOAD_SUCCEED the handler does not show msg.obj; only LOAD_FAILED toasts
					// its obj.
					msg.obj = "库存信息加载成功";
				} else {
					msg.what=LOAD_SUCCEED;
					msg.obj = "没有库存信息";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg.what=LOAD_FAILED;
			msg.obj=e.getMessage();
		}
		return msg;
	}

	/**加载更多数据*/
	private Message requestMoreData(Context context) {
		Message msg = new Message();
		// Rows go into a fresh list, so mListData itself is only changed on the main thread during
		// load-more.
		ArrayList<ReportBean> moreData = new ArrayList<ReportBean>();
		try {
			String out = CustomerHttpClient.post(context, op_cur,op_params_cur);
			Log.v("Tag", out);
			if (out != null && out.length() != 0) {
				JSONObject outObject = new JSONObject(out);
				JSONArray jsonArray = outObject.getJSONArray("elements");
				if (jsonArray.length() > 0) {//当返回的数据条数大于0
					Log.d("Tag", jsonArray.length() + "");
					for(int i=0;i<jsonArray.length();i++){
						JSONObject object  = jsonArray.getJSONObject(i);
						// Parsed the same way as in requestData, with the same required keys.
						ReportBean reporterBean = new ReportBean(object.getString("name"));
						JSONArray attrList = object.getJSONArray("attrList");
						for (int j = 0; j < attrList.length(); j++) {
							JSONObject attr = attrList.getJSONObject(j);
							ReportBean.ReportAttrBean attrBean = reporterBean.new ReportAttrBean();
							attrBean.setColor(attr.getString("color"));
							attrBean.setKey(attr.getString("key"));
							attrBean.setValue(attr.getString("value"));
							reporterBean.addAttr(attrBean);
						}
						// Rows are collected here and appended to mListData when LOAD_MORE_SUCCEED
						// reaches the handler.
						moreData.add(reporterBean);
					}
					msg.what=LOAD_MORE_SUCCEED;
					msg.obj = moreData;
				} else {
					msg.what=LOAD_MORE_SUCCEED;
					// With no rows, obj is a String, which the handler's instanceof check skips,
					// so nothing is appended.
					msg.obj = "没有库存信息";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg.what=LOAD_FAILED;
			msg.obj = e.getMessage();
		}
		return msg;
	}

	/**
	 * The handler is created while the activity is constructed, so it is bound to the main
	 * thread's Looper and every case below runs there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_PRE:
				mListView.showFooter();
				break;
			case LOAD_SUCCEED:
				// The worker thread replaced mListData, so the adapter must be given the new list
				// before it is notified.
				mListViewAdapter.setData(mListData);
				mListViewAdapter.notifyDataSetChanged();
				// Fewer than 20 rows means the first page was not full, so there is nothing more
				// to pull. For example, 12 rows hides the footer and 20 keeps it.
				if(mListData.size() < 20){
				    mListView.hideFooter();//隐藏XListView的脚布控件
				}
				onLoad();
				mListView.requestLayout();
				break;
			case LOAD_MORE_SUCCEED:
				if (msg.obj instanceof ArrayList) mListData.addAll((ArrayList<ReportBean>) msg.obj);
				mListViewAdapter.notifyDataSetChanged();
				// pageNo*20 is the row count if every page so far were full. On page 3, 55 rows is
				// below 60 and hides the footer, while 60 rows keeps it.
				if(mListData.size() < pageNo*20){
				    mListView.hideFooter();//隐藏XViewList的脚布控件
				}
				onLoad();
				mListView.requestLayout();
				break;
			case LOAD_FAILED:
				mListView.hideFooter();
				// The text is the exception's message; when that is null, the toast shows "null".
				Toast.makeText(ReportKcDetailActivity.this, msg.obj + "",Toast.LENGTH_SHORT).show();
				onLoad();
				break;
			default:

				break;
			}
			super.handleMessage(msg);
		}
	};

	/**页面跳转*/
	public void setStartActivity(Intent intent) {
		startActivity(intent);
	}

	/**停止刷新和加载更多*/
	private void onLoad() {
		// Ends both pull gestures, whichever one started the request, and stamps the header with
		// the current time.
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(DateUtils.formatDate(new Date()));
		
		mLoading.setVisibility(View.GONE);
	}

	/**切换到指定位置的报表*/
	private void setReport(int position) {
		// The parameters are replaced, not merged, so any GoodsCode filter or advanced pageNo from
		// the previous report is dropped.
		op_cur = reports.get(position).op;
		paramsArray = reports.get(position).params;
		op_params_cur.clear();
		for (String string : paramsArray) {
			// Each entry must contain a colon, or indexing keyvalue[1] throws. Only the text
			// between the first and second colon is kept, so "a:b:c" gives key "a" and value "b".
			String[] keyvalue = string.split(":");
			op_params_cur.add(new BasicNameValuePair(keyvalue[0], keyvalue[1]));
		}
		String title = reports.get(position).name;
		TextView title_tv = (TextView) findViewById(R.id.tv_top_title1);
		title_tv.setText(title);
		ImageView title_icon = (ImageView) findViewById(R.id.top_title_iv);
		if (reports.size() == 1) {
			title_icon.setVisibility(View.GONE);
		} else {
			title_icon.setVisibility(View.VISIBLE);
		}
	}

	private void initTopPop() {
		// The popup and its list are built only when absent; dismissing sets mPopupWindow to null,
		// so each opening builds them again.
		if (mPopupWindow == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mView = inflater.inflate(R.layout.report_toppop, null);
			mGroupLv = (ListView) mView.findViewById(R.id.report_group_lv);
			// The list is a fixed 350 pixels wide.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(350, LinearLayout.LayoutParams.WRAP_CONTENT);
			mGroupLv.setLayoutParams(lp);
			ReportTopPopItemAdapter adapter = new ReportTopPopItemAdapter(this, reports);
			// The adapter's current entry comes from the "report_cur" preference, or "" when none
			// was stored.
			adapter.cur = sharedata.getString("report_cur", "");
			mGroupLv.setAdapter(adapter);
			mPopupWindow = new PopupWindow(mView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
		}
		mPopupWindow.setFocusable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.showAtLocation((View) findViewById(R.id.tv_top_title1), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		// The listener is set on every opening, so it always refers to the current mPopupWindow.
		mGroupLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// arg2 is the clicked row position, used as the index into reports.
				setReport(arg2);
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
					mPopupWindow = null;
					mTopIv.setBackgroundResource(R.drawable.news_down);
					mLoading.setVisibility(View.VISIBLE);
					requestThread("");//执行网络请求更新数据
				}
			}
		});

		// Any touch on the popup's root view closes it and is consumed by returning true.
		mView.setOnTouchListener(new View.OnTouchListener() {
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
		// Result code 200 carries "ID". A pick replaces the GoodsCode pair of the one before and
		// starts again at page 1.
		if (requestCode == 100 && resultCode == 200) {
			String ID = data.getStringExtra("ID");
			// The loop runs backwards so that removing a GoodsCode pair does not shift the entries
			// still to be visited.
			for (int i = op_params_cur.size() - 1; i >= 0; i--)
				if ("GoodsCode".equals(op_params_cur.get(i).getName())) op_params_cur.remove(i);
				else if ("pageNo".equals(op_params_cur.get(i).getName())) op_params_cur.set(i, new BasicNameValuePair("pageNo", "1"));
			pageNo = 1;
			op_params_cur.add(new BasicNameValuePair("GoodsCode", ID));
			requestThread("");
		}
	}
}
