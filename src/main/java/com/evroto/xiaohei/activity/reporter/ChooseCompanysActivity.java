/*
 * Lets the user pick a customer company from a paged, searchable list and returns its class code
 * and name. requestThread runs each page request on a new thread, and requestData builds that
 * request from the shared keyword and lastId, posts it to syncSalesErp and packs the parsed page
 * into a Message. mHandler merges the page on the UI thread. A fresh load (first open, search or
 * refresh) bumps requestSeq and replaces the list, while load-more keeps the sequence and appends
 * from the lastId cursor. Only the handler moves lastId, to the id of the newest page's last row.
 */
package com.evroto.xiaohei.activity.reporter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.obj.CompanyBean;
import com.evroto.xiaohei.ui.data.ChooseCompanysAdapter;
import com.evroto.xiaohei.utils.DateUtils;
import com.evroto.xiaohei.view.DeleteEditText;
import com.evroto.xiaohei.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择客户
 *
 */
public class ChooseCompanysActivity extends Activity implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener {
	private ArrayList<CompanyBean> mListData;
	private ChooseCompanysAdapter companysAdapter;
	private XListView mListView;
	private LinearLayout mLoading;
	private String lastId = "";
	private static final int LOAD_PRE = 0;
	private static final int LOAD_SUCCEED = 1;
	private static final int LOAD_MORE_SUCCEED = 2;
	private static final int LOAD_FAILED = 3;
	private DeleteEditText txtSearch;
	private String keyword = "";
	/**
	 * Generation number of the current fresh load; the handler discards replies whose arg1 holds
	 * an older value.
	 */
	private int requestSeq = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_companys);
		@SuppressWarnings("unused")
		TiTleBar myTitle = new TiTleBar(this, "请选择客户");

		mListView = (XListView) findViewById(R.id.listview);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);

		mLoading = (LinearLayout) findViewById(R.id.loading);
		mLoading.setVisibility(View.VISIBLE);

		mListData = new ArrayList<CompanyBean>();
		companysAdapter = new ChooseCompanysAdapter(this, mListData);
		mListView.setAdapter(companysAdapter);

		initSearch();
		requestThread("");
	}
	
	//搜索的输入框的监听
	private void initSearch() {
		txtSearch = (DeleteEditText) findViewById(R.id.addContats_edittext_search);
		txtSearch
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					// 获取回车键
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {// 判断是否按了搜索键
								InputMethodManager imm = (InputMethodManager) txtSearch
										.getContext().getSystemService(
												Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										getCurrentFocus().getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);

							// keyword is read by requestData on the worker thread, so it has to be
							// stored before the request starts.
							keyword = txtSearch.getText().toString();
							lastId = "";
							requestThread("");
							return true;
						}
						return false;
					}
				});

		findViewById(R.id.ivsearch).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				keyword = txtSearch.getText().toString();
				lastId = "";
				requestThread("");
			}
		});
	}
	
	/*
	 * 处理了消息队列
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {// 获取从线程中传过来的数据
			switch (msg.what) {
			case LOAD_PRE:
				mListView.showFooter();
				break;
			case LOAD_SUCCEED:
				// A page is dropped if a later fresh load started after it, as when seq 2 arrives
				// after a search raised requestSeq to 3. An appended page is also dropped if its
				// cursor no longer matches lastId: two load-more calls both sent with cursor A,
				// the first sets lastId to B, so the second is dropped instead of adding the same
				// rows twice.
				if (msg.arg1 != requestSeq || (msg.arg2 == 0
						&& !lastId.equals(msg.getData().getString("cursor")))) {
					break;
				}
				@SuppressWarnings("unchecked")
				ArrayList<CompanyBean> page = (ArrayList<CompanyBean>) msg.obj;
				// arg2 of 1 marks a fresh load, which swaps in a new list before adding the page;
				// 0 appends to the current list.
				if (msg.arg2 == 1) {
					mListData = new ArrayList<CompanyBean>();
				}
				mListData.addAll(page);
				lastId = msg.getData().getString("lastId");

				companysAdapter.setmData(mListData);
				companysAdapter.notifyDataSetChanged();
				// Pages hold 20 rows, so a total not divisible by 20 means the last page was
				// short: 40 rows keep the footer, while 45 or 0 hide it.
				if ((mListData.size() % 20) != 0 || mListData.size() == 0) {
					mListView.hideFooter();
				}
				onLoad();
				mListView.requestLayout();
				break;
			case LOAD_FAILED:// 无网络或者其它失败的情况都是走这个case
				mListView.hideFooter();
				Toast.makeText(ChooseCompanysActivity.this, msg.obj + "",
						Toast.LENGTH_SHORT).show();
				onLoad();
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Ends both pull states, stamps the refresh time and hides the first-load spinner; it runs
	 * after both success and failure.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(DateUtils.formatDate(new Date()));
		mLoading.setVisibility(View.GONE);
	}

	/**
	 * 开启一个线程请求网络
	 * @param flag 为空时重新加载,否则追加数据
	 */
	public synchronized void requestThread(final String flag) {
		// An empty flag starts a new generation, while "more" reuses the current one, so an append
		// stays valid only until the next fresh load. The method is synchronized, so concurrent
		// callers get distinct numbers.
		final int seq = "".equals(flag) ? ++requestSeq : requestSeq;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// LOAD_PRE shows the footer before the blocking request runs.
				mHandler.sendEmptyMessage(LOAD_PRE);
				Message msg = requestData(ChooseCompanysActivity.this, flag);
				msg.arg1 = seq;
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * 网络的请求
	 * post请求,在子线程中做的这个工作
	 */
	private Message requestData(Context context, String t) {
		Message msg = new Message();
		try {
			// A fresh load always starts from an empty cursor, while an append reads lastId at
			// this moment. The cursor is echoed back in the bundle so the handler can check
			// whether it is still current.
			String cursor = "".equals(t) ? "" : lastId;
			ArrayList<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("type", "company"));
			paramsList.add(new BasicNameValuePair("size", "20"));
			paramsList.add(new BasicNameValuePair("lastId", cursor));
			paramsList.add(new BasicNameValuePair("keyword", keyword));

			String s = CustomerHttpClient.post(context,
					"syncSalesErp", paramsList);
			Log.v("Tag", s);
			if (s != null && s.length() != 0) {
				JSONObject jsonObject = new JSONObject(s);
				JSONArray jsonArray = jsonObject.getJSONArray("list");
				// The page is built on the worker thread. The handler then merges it into the
				// adapter's list on the UI thread.
				ArrayList<CompanyBean> page = new ArrayList<CompanyBean>();
				// Stays equal to the cursor when the page is empty, so an empty page leaves lastId
				// where it was.
				String newLastId = cursor;
				if (jsonArray.length() > 0) {
					Log.d("Tag", "" + jsonArray.length());
					JSONObject json;
					for (int i = 0; i < jsonArray.length(); i++) {
						json = jsonArray.getJSONObject(i);
						CompanyBean companyBean = new CompanyBean();
						companyBean
								.setClassCode(json.getString("classCode"));
						companyBean.setName(json.getString("name"));
						page.add(companyBean);
						if (i == jsonArray.length() - 1) {// 获取最后一条数据的id
							newLastId = json.getString("id");
						}
					}
					msg.what = LOAD_SUCCEED;
					msg.obj = page;
				} else {
					msg.what = LOAD_SUCCEED;
					msg.obj = page;
				}
				Bundle data = new Bundle();
				data.putString("cursor", cursor);
				data.putString("lastId", newLastId);
				msg.setData(data);
				// Tells the handler whether to replace the list (1) or append to it (0).
				msg.arg2 = "".equals(t) ? 1 : 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including a JSON parse error, becomes LOAD_FAILED, and its message is
			// shown as a toast.
			msg.what = LOAD_FAILED;
			msg.obj = e.getMessage();
		}
		return msg;
	}

	//点击后将数据并返回到之前的activity上
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List positions are one ahead of mListData: position 1 selects index 0.
		CompanyBean cb = mListData.get(position - 1);
		// Reuses the starting intent and adds the chosen class code and name, returned under
		// result code 104.
		Intent intent = getIntent();
		intent.setClass(ChooseCompanysActivity.this,
				ReportYsSearchActivity.class);
		intent.putExtra("classCode", cb.getClassCode());
		intent.putExtra("companyName", cb.getName());
		setResult(104, intent);
		finish();
	}

	//刷新
	@Override
	public void onRefresh() {
		// A refresh behaves like a new search with the keyword already stored.
		lastId = "";
		requestThread("");
	}

	//加载更多
	@Override
	public void onLoadMore() {
		requestThread("more");
	}
}
