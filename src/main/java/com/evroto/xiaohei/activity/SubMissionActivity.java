/*
 * Shows the sub-tasks of the task passed in as the "bean" extra, with a percentage of how many are
 * done. initView starts LoadSonTask, which fetches the list on a background thread. It then puts
 * the unfinished items first into the shared jarrCheckItem array that backs the adapter. It sends
 * the two counts to handler, which updates the percent text and the progress bar. Pressing the
 * title-bar back button returns the finished and total counts to the caller with result code 3.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.obj.ItemsBean;
import com.evroto.xiaohei.ui.data.MyItemsTaskAdapter;
import com.evroto.xiaohei.utils.DialogUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubMissionActivity extends Activity{

	private ListView lvCheckItems;
	private TextView tvPercent;
	private ProgressBar pbrPercent;
	/**
	 * The same array instance is held by the adapter, so items are appended to it in place rather
	 * than replaced, and then notifyDataSetChanged is called.
	 */
	private JSONArray jarrCheckItem;
	private MyItemsTaskAdapter adapterTask;
	/**
	 * Set only by handler, and read by the back button to report results to the caller.
	 */
	private int finishedItem = 0;
	private int notFinishedItem = 0;
	private int totalItem = 0;
	private ItemsBean bean;
	private RelativeLayout noData;
	private LinearLayout lyAddCheckItems;
	private EditText etSonTaskName;
	private Button btnAddSonTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_checkitems);
		this.initView();

		lvCheckItems.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ItemsBean bean = new ItemsBean();
				Gson gson = new Gson();
				try {
					// The list position is used directly as an index into jarrCheckItem, which
					// works because the adapter shows that array in the same order. If parsing
					// fails, an empty ItemsBean is passed on.
					bean = gson.fromJson(jarrCheckItem.get(position).toString(), ItemsBean.class);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(SubMissionActivity.this,MissionDetailActivity.class);
				intent.putExtra("ItemBean", bean);
				startActivity(intent);
			}
		});
		
		btnAddSonTask.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	private void initView() {
		Intent intent = this.getIntent();
		// The caller must supply a serializable ItemsBean under "bean"; its id and executor are
		// used once the load has run.
		bean = (ItemsBean) intent.getExtras().getSerializable("bean");
		
		OnClickListener clLeft = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				intent.putExtra("finishedItem", finishedItem);
				intent.putExtra("totalItem", totalItem);
				// The caller receives finishedItem and totalItem. Both are 0 if the load has not
				// completed yet.
				setResult(3, intent);
				finish();
			}
		};
		new TiTleBar(this, "子任务", R.drawable.btn_back, clLeft, 0, null);

		lvCheckItems = (ListView) this.findViewById(R.id.checkitems_listview);

		tvPercent = (TextView) this.findViewById(R.id.checkitems_tv_precent);
		pbrPercent = (ProgressBar) this
				.findViewById(R.id.checkitems_pbr_precent);
		noData = (RelativeLayout) this
				.findViewById(R.id.checkitems_activity_lo_no_data);
		
		lyAddCheckItems = (LinearLayout) this.findViewById(R.id.checkitems_ly_add_checkitems);
		etSonTaskName = (EditText) this.findViewById(R.id.checkitems_et_input_checkitems);
		btnAddSonTask = (Button) this.findViewById(R.id.checkitems_btn_add_checkitems);
		
		jarrCheckItem = new JSONArray();
		adapterTask = new MyItemsTaskAdapter(this, jarrCheckItem);
		lvCheckItems.setAdapter(adapterTask);
		lvCheckItems.setEmptyView(noData);

		new LoadSonTask().execute();
	}
	
	private class AddSonTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	private class LoadSonTask extends AsyncTask<Void, Void, JSONArray> {
		@Override
		protected void onPreExecute() {
			DialogUtil.showDialog(SubMissionActivity.this, "数据加载中...");
			noData.setVisibility(View.GONE);
		}

		@Override
		protected JSONArray doInBackground(Void... args) {
			JSONArray jsonArray = null;
			try {
				// The task id is sent as a string form field, and the reply is expected to hold a
				// "list" array.
				NameValuePair pTaskId = new BasicNameValuePair("taskId",	"" + bean.getId());
				String strReturn = CustomerHttpClient.post(SubMissionActivity.this, "listMyTaskSonTask", pTaskId);
				JSONObject jReturn = new JSONObject(strReturn);
				jsonArray = jReturn.getJSONArray("list");
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.obj = "出错了..." + e.getMessage();
				// A failure returns null, which onPostExecute shows as empty. The error text goes
				// through toastHandler so the toast is shown on the main thread.
				toastHandler.sendMessage(msg);
			}
			return jsonArray;
		}

		@Override
		protected void onPostExecute(JSONArray jarr) {
			DialogUtil.cancelDialog();
			// Only the task's executor, compared with the logged-in user id, gets an editable
			// adapter. The add-item row is hidden in both cases.
			if(bean.getExecutor().equals(CustomerHttpClient.mUserId)){
				adapterTask.setCanEdit(true);
				lyAddCheckItems.setVisibility(View.GONE);
			}else{
				lyAddCheckItems.setVisibility(View.GONE);
			}
			// 加载失败时按无数据处理
			if (jarr == null || jarr.length() == 0) {
				noData.setVisibility(View.VISIBLE);
				// 跟新任务完成进度
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = 0;
				msg.arg2 = 0;
				handler.sendMessage(msg);
			} else {
				JSONArray jarr1 = new JSONArray();
				JSONArray jarr2 = new JSONArray();
				try {
					// 分组
					for (int i = 0; i < jarr.length(); i++) {
						JSONObject j = (JSONObject) jarr.get(i);
						if ("2".equals(j.getString("status"))) {
							jarr2.put(j);
						} else {
							jarr1.put(j);
						}
					}
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = jarr1.length();
					// 未完成的放在前
					for (int i = 0; i < jarr1.length(); i++) {
						jarrCheckItem.put(jarr1.get(i));
					}
					msg.arg2 = jarr2.length();
					handler.sendMessage(msg);
					for (int i = 0; i < jarr2.length(); i++) {
						jarrCheckItem.put(jarr2.get(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adapterTask.notifyDataSetChanged();
			}
		}
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 更新任务完成进度
				finishedItem = msg.arg2;
				notFinishedItem = msg.arg1;
				// The percent uses integer division, so 1 finished out of 3 shows 33%. The
				// totalItem == 0 branch prevents division by zero when the list is empty.
				totalItem = finishedItem + notFinishedItem;
				pbrPercent.setMax(totalItem);
				if (totalItem == 0) {
					tvPercent.setText("0%");
					pbrPercent.setProgress(0);
				} else {
					int percent = finishedItem
							* 100
							/ (finishedItem + notFinishedItem);
					tvPercent.setText(String.valueOf(percent) + "%");
					pbrPercent.setProgress(finishedItem);
				}
				break;
			}
		}
	};

	private Handler toastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(SubMissionActivity.this, msg.obj + "",
					Toast.LENGTH_SHORT).show();
			super.handleMessage(msg);
		}
	};
}
