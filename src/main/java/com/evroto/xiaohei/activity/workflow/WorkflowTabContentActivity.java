/*
 * Shows one tab's workflows in a pull-to-refresh list filtered by the "type" extra. A refresh runs
 * on every resume and on every pull: it fetches the first page and replaces listData. Load-more
 * sends the last item's id as lastwid and appends the page it gets back. getData runs on the
 * AsyncTask's background thread and turns the JSON array into maps, changing each flag into a
 * drawable id. mHandler then switches the loading and no-data panels and tells the adapter the
 * data changed. Tapping a row opens WorkflowContentActivity.
 */
package com.evroto.xiaohei.activity.workflow;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.ui.data.WorkflowAdapter;
import com.evroto.xiaohei.utils.DateUtils;
import com.evroto.xiaohei.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**	
 * <p>
 *  工作审批tab页面
 * </p>
 * 
 */
public class WorkflowTabContentActivity extends FragmentActivity implements XListView.IXListViewListener {

	private RelativeLayout lo_no_data;
	private RelativeLayout lo_loading;
	private String type;
	private List<Map<String, Object>> listData;
	private WorkflowAdapter adapter;
	private XListView mListView;
	/**
	 * Message codes for mHandler, which switches the loading and no-data panels.
	 */
	private static final int LOADING = 0;
	private static final int LOAD_FAILURE = 1;
	private static final int LOAD_SUCCESS = 2;

	private static final String REFRESH = "refresh";
	private static final String LOAD_MORE = "load_more";
	private static final int requestCode = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_workflow_list);
		Bundle b = getIntent().getExtras();
		type = b.getString("type");
		mListView = (XListView) findViewById(R.id.lv_workflow);
		lo_loading = (RelativeLayout) findViewById(R.id.loading);
		lo_no_data = (RelativeLayout) findViewById(R.id.lo_no_data);
		listData = new ArrayList<Map<String, Object>>();
		mListView.setXListViewListener(this);
		mListView.setPullLoadEnable(true);
		adapter = new WorkflowAdapter(this,listData);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				openWorkflowDetail(parent, pos);
			}
		});
	}

	private void openWorkflowDetail(AdapterView<?> parent, int pos) {
		HashMap o = (HashMap) parent.getAdapter().getItem(pos);
		// The map holds the id string from getData; concatenating with "" turns a missing id into
		// "null".
		String awid = o.get("id") + "";
		// "flag" here holds the drawable resource id chosen in getData; the detail screen gets the
		// server flag back from it (0 = unread, which makes it mark the workflow read).
		int wflag = (int) o.get("flag") == R.drawable.unread ? 0 : 1;
		String title = o.get("title") + "";
		Intent it = new Intent(this, WorkflowContentActivity.class);
		it.putExtra("title", title);
		it.putExtra("wid", awid);
		it.putExtra("flag", wflag);
		startActivityForResult(it, requestCode);
	}

	@Override
	protected void onResume() {
		// This also runs on first display right after onCreate, and again when returning from the
		// detail screen, so the list is reloaded each time.
		onRefresh();
		super.onResume();
	}

	@Override
	public void onRefresh() {
		new LoadWorkflowListData(type, REFRESH).execute("");
	}

	@Override
	public void onLoadMore() {
		// An empty list has no last id to page from, so only the footer spinner is stopped.
		if (listData.isEmpty()) {
			mListView.stopLoadMore();
			return;
		}
		// The last row's id is the paging cursor; if the loaded ids run 105 down to 86, lastwid is
		// "86".
		Map<String, Object> m = listData.get(listData.size() - 1);
		String lastwid = m.get("id") + "";
		new LoadWorkflowListData(type, LOAD_MORE).execute(lastwid);
	}

	class LoadWorkflowListData extends AsyncTask<String, Void, List<Map<String, Object>>> {

		String approval_type = "";
		String loadMode = "";

		public LoadWorkflowListData(String approval_type, String loadMode) {
			this.approval_type = approval_type;
			this.loadMode = loadMode;
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			super.onPostExecute(result);

			// Both refresh and load-more indicators stop before the result is checked, so they
			// stop on failure too.
			onLoad();

			// Null (an error in getData) and an empty page are handled the same way. Load-more
			// only hides the footer, while refresh shows the no-data panel. listData itself is
			// left unchanged in both cases.
			if (result == null || result.size() == 0) {
				if (loadMode.equals(LOAD_MORE)) {
					mListView.hideFooter();
				} else {
					mHandler.sendEmptyMessage(LOAD_FAILURE);
				}
			} else {
				// A non-empty result replaces the list on refresh and is appended on load-more.
				if (loadMode.equals(REFRESH)) {
					listData.clear();
				}
				listData.addAll(result);
				mHandler.sendEmptyMessage(LOAD_SUCCESS);
			}

		}

		@Override
		protected List<Map<String, Object>> doInBackground(String... params) {
			// params[0] is "" for a refresh or the last id for load-more.
			return getData(params[0],approval_type);
		}

		@Override
		protected void onPreExecute() {
			// The full-screen loading panel appears only when a refresh starts with nothing shown;
			// later refreshes rely on the list's pull header.
			if (loadMode.equals(REFRESH) && listData.size() == 0) {
				mHandler.sendEmptyMessage(LOADING);
			}

			super.onPreExecute();
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOADING:
				lo_loading.setVisibility(View.VISIBLE);
				lo_no_data.setVisibility(View.GONE);
				break;

			case LOAD_FAILURE:
				lo_loading.setVisibility(View.GONE);
				lo_no_data.setVisibility(View.VISIBLE);
				mListView.hideFooter();
				break;
			case LOAD_SUCCESS:
				lo_loading.setVisibility(View.GONE);
				lo_no_data.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				break;
			}
		};
	};

	/**
	 * Also stamps the list's refresh time with the current time.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(DateUtils.formatDate(new Date()));
	}

	
	/**
	 * Runs on the background thread. It returns an empty list when no uid is stored, null when the
	 * request or parsing throws, and otherwise one map per array item in server order.
	 */
	public List<Map<String, Object>> getData(String lastwid,String sp_type) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// 当前用户信息
		String userid = Configmanage.getInstance().getUid();
		if ( userid != null) {// 已登录
			String out = "";
			NameValuePair param1;
			NameValuePair param2 = null;
			try {
				// A non-empty lastwid posts to "listWorkflows" with lastwid and type; otherwise
				// the first page comes from "listWorkFlow" with type only.
				if (!"".equals(lastwid) && lastwid.length() > 0) {
					param1 = new BasicNameValuePair("lastwid", lastwid);
					param2 = new BasicNameValuePair("type",sp_type);
					Log.d("获取下20条工作审批", "op=listWorkflows&sid=" + userid
							+ "&lastwid=" + lastwid);
					out = CustomerHttpClient.post(this, "listWorkflows",param1,param2);

				} else {
					Log.d("刷新获取工作审批", "op=listWorkflows&sid=" + userid);
					param2 = new BasicNameValuePair("type",sp_type);
					out = CustomerHttpClient.post(this, "listWorkFlow",param2);
				}
			} catch (Exception e) {
				list = null;
			}

			try {
				// Any item with a missing key or a wrong-typed value throws here, which discards
				// the items already parsed and returns null.
				JSONArray jsonArray = new JSONArray(out);
				Map<String, Object> map = new HashMap<String, Object>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String id = jsonObject.getString("id");
					String creator = jsonObject.getString("creator");
					String createBy = jsonObject.getString("createBy");
					String currentNode = jsonObject.getString("currentNode");
					String title = jsonObject.getString("title");
					String type = jsonObject.getString("type");
					int flag = jsonObject.getInt("flag");
					String createTime = jsonObject.getString("createTime");
					boolean cancelEnabled = jsonObject.getBoolean("cancelEnabled");

					map = new HashMap<String, Object>();
					map.put("id", id);
					map.put("creator", creator);
					map.put("createBy", createBy);
					map.put("currentNode", currentNode);
					map.put("title", title);
					map.put("type", type);
					// Server flags 0, 1, 2 and 3 each get their own icon, and any other value gets
					// the read icon.
					if (flag == 0) {
						map.put("flag", R.drawable.unread);
					} else if (flag == 1){
						map.put("flag", R.drawable.dshenpi);
					} else if(flag == 2){
						map.put("flag", R.drawable.wread);
					} else if(flag == 3){
						map.put("flag", R.drawable.wover);
					}	
					
					else {
						map.put("flag", R.drawable.read);
					}

					// The reformatted string from DateUtils.formatDate with the "yyyy-MM-dd
					// HH:mm:ss" pattern is what gets stored, not the raw server value.
					createTime = DateUtils.formatDate(createTime,
							"yyyy-MM-dd HH:mm:ss");
					map.put("createTime", createTime);
					map.put("cancelEnabled", cancelEnabled);
					list.add(map);
				}
			} catch (Exception e) {
				list = null;
			}
		}
		return list;
	}

}
