package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.obj.TodoBean;
import com.evroto.xiaohei.ui.DeletePopupWindow;
import com.evroto.xiaohei.ui.data.ReminderAdapter;
import com.evroto.xiaohei.utils.DateUtils;
import com.evroto.xiaohei.utils.ToastUtil;
import com.evroto.xiaohei.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderActivity extends Activity implements
		XListView.IXListViewListener {
	/**
	 * Next page number for load-more: set to 2 after a full first page and incremented after each
	 * further full page. Because it is static, every instance of this activity shares it.
	 */
	private static int current;
	private XListView xlvReminder;
	private ReminderAdapter reminderAdapter;
	/**
	 * Backing list shared with reminderAdapter, and each change is followed by
	 * notifyDataSetChanged. Row positions from the list view are one higher than indexes here, so
	 * the handlers subtract one before indexing.
	 */
	private List<TodoBean> list;
	private RelativeLayout loading;

	protected DeletePopupWindow deletePopupWindow;
	/**
	 * List position of the last long-pressed row. The delete click reads it, and mHandler reads it
	 * again when the server reply arrives, so it must still hold the deleted row's position then.
	 */
	protected int mPos;
	protected View.OnClickListener deleteListener;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reminder);
		initView();
		xlvReminder.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ReminderActivity.this,
						TodoEditActivity.class);
				Bundle bundle = new Bundle();
				// The raw position is also put in the bundle so that an edit result can find and
				// replace the same entry.
				bundle.putSerializable("bean", list.get(position - 1));
				bundle.putInt("position", position);
				bundle.putString("flag", "Edit");
				intent.putExtras(bundle);
				startActivityForResult(intent, AppConstant.RequestCode.TODOEDIT_REQUEST);
			}
		});
		xlvReminder.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				int[] locations = new int[2];
				view.getLocationOnScreen(locations);
				int x = locations[0];
				int y = locations[1];
				Log.i("System.out", "x:" + x + "y:" + y);

				// Stored in a field rather than captured, because mHandler needs it after
				// DeleteToDoTask finishes.
				mPos = position;
				// 点击删除
				deleteListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deletePopupWindow.dismiss();
						TodoBean bean = list.get(mPos - 1);
						try {
							String todoId = bean.getId();
							new DeleteToDoTask().execute(todoId);
							// The entry is only removed from list once mHandler receives message 0
							// from DeleteToDoTask.
							reminderAdapter.notifyDataSetChanged();

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					

				};
				deletePopupWindow = new DeletePopupWindow(ReminderActivity.this,deleteListener,
						view.getHeight());
				// The x offset lines up the popup's right edge with the row's right edge. Lifting
				// it by the row height makes it overlap the pressed row instead of dropping below
				// it.
				deletePopupWindow.showAsDropDown(view, view.getWidth()
						- deletePopupWindow.getWidth(), -view.getHeight());
				return true;
			}

		});

	}

	private void initView() {
		new TiTleBar(this, "备忘", R.drawable.icon_add, new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), TodoEditActivity.class);
				intent.putExtra("flag", "Add");
				startActivityForResult(intent, AppConstant.RequestCode.TODOADD_REQUEST);
			}
		});

		loading = (RelativeLayout) findViewById(R.id.loading);
		// The loading overlay stays visible until onLoad hides it at the end of the first load
		// task.
		loading.setVisibility(View.VISIBLE);
		list = new ArrayList<TodoBean>();
		xlvReminder = (XListView) findViewById(R.id.reminder_listview);
		xlvReminder.setPullLoadEnable(true);
		xlvReminder.setPullRefreshEnable(true);
		xlvReminder.setXListViewListener(this);
		reminderAdapter = new ReminderAdapter(ReminderActivity.this, list);
		xlvReminder.setAdapter(reminderAdapter);
		// The first page is requested only after the adapter is attached, so the result shows up
		// through reminderAdapter.
		new LoadReminderTask().execute();

	}

	/**
	 * Both load tasks end here: the pull animations stop, the refresh time is stamped and the
	 * loading overlay is hidden.
	 */
	private void onLoad() {
		xlvReminder.stopRefresh();
		xlvReminder.stopLoadMore();
		xlvReminder.setRefreshTime(DateUtils.formatDate(new Date()));
		loading.setVisibility(View.GONE);
	}

	@Override
	public void onRefresh() {
		new LoadReminderTask().execute();

	}

	@Override
	public void onLoadMore() {
		new LoadMoreReminderTask().execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 5 returns an edited bean with its original row position. For example,
		// position 3 removes index 2 and inserts the bean at index 0, moving it to the top. Result
		// code 6 returns a newly added bean, which is placed at the top.
		if (resultCode == 5) {
			if (data == null) {
				return;
			}
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				TodoBean bean = new TodoBean();
				bean = (TodoBean) bundle.getSerializable("bean");
				int position = bundle.getInt("position");
				list.remove(position - 1);
				list.add(0, bean);
				reminderAdapter.notifyDataSetChanged();
			}
		} else if (resultCode == 6) {
			if (data == null) {
				return;
			}
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				TodoBean bean = new TodoBean();
				bean = (TodoBean) bundle.getSerializable("bean");
				list.add(0, bean);
				reminderAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public class LoadReminderTask extends AsyncTask<Void, Void, JSONArray> {
		/**
		 * Refresh always requests page 1, which is sent as the "count" parameter.
		 */
		String page = "1";

		@Override
		protected void onPreExecute() {
			xlvReminder.showFooter();
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			// Any network or parse failure returns null, and onPostExecute treats that like an
			// empty page.
			NameValuePair count = new BasicNameValuePair("count", page);
			try {
				String result = CustomerHttpClient.post(ReminderActivity.this,
						"listMyTodo", count);
				Log.e("tag", result);
				JSONObject json = new JSONObject(result);
				return json.getJSONArray("list");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONArray jsonArray) {
			// The list is cleared before parsing, so a failed refresh leaves it empty. If a later
			// object lacks a field, the entries already parsed are kept.
			list.clear();
			if (jsonArray == null || jsonArray.length() == 0) {
			} else {
				try {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject object = jsonArray.getJSONObject(i);
						TodoBean bean = new TodoBean();
						String title = object.getString("title");
						String createTime = object.getString("createTime");
						String status = object.getString("status");
						String id = object.getString("id");
						bean.setPage(String.valueOf(page));
						bean.setId(id);
						bean.setCreateTime(createTime);
						bean.setTitle(title);
						bean.setStatus(status);
						list.add(bean);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			reminderAdapter.notifyDataSetChanged();
			// Fewer than 20 entries means there are no further pages, so the load-more footer is
			// hidden. A full page makes page 2 the next one to load.
			if (list.size() < 20) {
				xlvReminder.hideFooter();
			} else {
				current = 2;
			}
			onLoad();
			super.onPostExecute(jsonArray);
		}
	}

	public class LoadMoreReminderTask extends
			AsyncTask<Void, Void, JSONArray> {

		@Override
		protected JSONArray doInBackground(Void... params) {
			NameValuePair count = new BasicNameValuePair("count", String.valueOf(current));
			try {
				String result = CustomerHttpClient.post(ReminderActivity.this,
						"listMyTodo", count);
				Log.e("tag", result);
				JSONObject jsonObject = new JSONObject(result);
				return jsonObject.getJSONArray("list");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONArray jsonArray) {
			// Entries are appended to what is already shown, and a null or empty page adds
			// nothing.
			if (jsonArray != null && jsonArray.length() != 0) {
				try {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject object = jsonArray.getJSONObject(i);
						TodoBean bean = new TodoBean();
						String title = object.getString("title");
						String createTime = object.getString("createTime");
						String status = object.getString("status");
						String id = object.getString("id");
						bean.setPage(String.valueOf(current));
						bean.setId(id);
						bean.setCreateTime(createTime);
						bean.setTitle(title);
						bean.setStatus(status);
						list.add(bean);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			reminderAdapter.notifyDataSetChanged();
			// A page holds 20 items. If page 2 returns 20 items, current becomes 3. If page 2
			// returns only 15, the footer hides and current stays 2.
			if (jsonArray == null || jsonArray.length() < 20) {
				xlvReminder.hideFooter();
			} else
				current++;
			onLoad();
			super.onPostExecute(jsonArray);
		}
	}

	//删除备忘
	class DeleteToDoTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected void onPostExecute(JSONObject obj) {
			super.onPostExecute(obj);
			// A null reply and any non-zero "code" both become message -1; only code 0 becomes
			// message 0.
			if (obj == null) {
				mHandler.sendEmptyMessage(-1);
				return;
			}
			try {
				int mCode = obj.getInt("code");
				if(mCode != 0) throw new JSONException("删除失败");
				mHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(-1);
			}
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			String op = "delMyTodo";
			JSONObject obj = null;
			NameValuePair todoId = new BasicNameValuePair("id", params[0]);
			try {
				String result = CustomerHttpClient.post(ReminderActivity.this, op, todoId);
				obj = new JSONObject(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return obj;
		}

	}
	/**
	 * Created on the main thread, so list changes happen there. Message 0 removes the row recorded
	 * in mPos and reports success, while message -1 only reports failure.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				list.remove(mPos - 1);
				reminderAdapter.notifyDataSetChanged();
				ToastUtil.show(ReminderActivity.this, "删除成功");
				break;
			case -1:
				ToastUtil.show(ReminderActivity.this, "删除失败");
				break;
			}
		};
	};
}
