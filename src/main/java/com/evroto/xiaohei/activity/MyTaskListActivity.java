/*
 * Shows a pull-to-refresh list of tasks of one chosen type, filtered by an optional keyword and
 * loaded in pages by a background task. Every reload goes through Load, triggered by the title-bar
 * dialog, the search box or button, a pull gesture, or a return from the add screen. Load builds
 * the request parameters in keylist and bumps loadSeq; the task copies both when it is created, so
 * Load must fill keylist before starting it. Results are appended to mNewList, which is the list
 * the adapter shows, and the last row's id is kept in lastmid for the next page.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.ui.data.JsonDataFactory;
import com.evroto.xiaohei.ui.data.TaskListViewAdapter;
import com.evroto.xiaohei.utils.DateUtils;
import com.evroto.xiaohei.view.DeleteEditText;
import com.evroto.xiaohei.view.xlistview.XListView;
import com.evroto.xiaohei.view.xlistview.XListView.IXListViewListener;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class MyTaskListActivity extends Activity {

	private TaskListViewAdapter      mAdapter;
	private XListView      mListview;
	private LinearLayout   mLoading;
	private List<Map<String, Object>> mNewList=null;
	private SharedPreferences sharedata;
	private DeleteEditText mDeleteEditText;
	private List<NameValuePair> keylist= new ArrayList<NameValuePair>();
	private int loadSeq;

	@ViewInject(R.id.tv_top_title)
	private TextView mTitle;
	private  String mStatus="";
	private String mType = "1";
	
	//获取下一页时从lastmid开始获取
	private String lastmid ="";

	// 收到的任务类型与当前状态一致（或为空）时插入列表顶部
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.obj must be a map with a non-null "type" entry, because equals is called on that
			// value directly.
			Map<String, Object> map = (Map) msg.obj;
			if (map.get("type").equals(mStatus) || map.get("type").equals("")) {
				mNewList.add(0, map);
				mAdapter.notifyDataSetChanged();
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mytasklist);
		ViewUtils.inject(this);
		new TiTleBar(this, "我负责的任务", R.drawable.icon_add, new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						AddMissionActivity.class);
				startActivityForResult(intent, 12);
			}
		});
		// The adapter keeps this same list object, so later clears and appends to mNewList show up
		// after notifyDataSetChanged.
		mNewList = new ArrayList<Map<String, Object>>();
		mAdapter = new TaskListViewAdapter(getApplicationContext(), mNewList);
		sharedata = Configmanage.getInstance().getSharedata(this);
	
		mListview = (XListView) findViewById(R.id.news_listview);
		mListview.setPullLoadEnable(true);
		mListview.setAdapter(mAdapter);
		mLoading = (LinearLayout) findViewById(R.id.news_loading);
		mListview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) { 
				Intent intent = new Intent(MyTaskListActivity.this,
						MissionDetailActivity.class);
				// arg2 counts the list's header row, so one is subtracted to index the adapter.
				intent.putExtra("id", mAdapter.getItem(arg2-1).get("id")+"");
				intent.putExtra("isMyItems", false);
				startActivity(intent);

			}
		});
		mListview.setXListViewListener(new IXListViewListener() {

			@Override
			public void onRefresh() {

				mListview.showHeader();
				 // Reloads with whatever the search box holds, including an empty keyword.
				 String  mKeyWord = mDeleteEditText.getText().toString();
				Load(mKeyWord);
			}

			@Override
			public void onLoadMore() {
				// Paging is turned off for type "1", which the background task also treats as a
				// single-page result.
				if(!"1".equals(mType))
				Load("more");
			}
		});
		
		initSearch();
		Load("");
	}

	private void initSearch() {

		mDeleteEditText = (DeleteEditText) findViewById(R.id.addContats_edittext_search);

		mDeleteEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {

							InputMethodManager imm = (InputMethodManager) mDeleteEditText
									.getContext().getSystemService(
											Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getCurrentFocus()
									.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);

							// An empty box shows a toast and returns false, so no load starts. The
							// keyboard has already been hidden at that point.
							if (mDeleteEditText.getText().toString()
									.equals("")) {

								Toast.makeText(MyTaskListActivity.this,
										"请输入关键字", Toast.LENGTH_LONG).show();
								return false;
							} else {
								String  mKeyWord = mDeleteEditText.getText()
										.toString();
								Load(mKeyWord);
							}
							return true;
						}
						return false;
					}
				});

		findViewById(R.id.ivsearch).setOnClickListener(new OnClickListener() {

			private String mKeyWord;

			public void onClick(View v) {
				if (mDeleteEditText.getText().toString().equals("")) {

					Toast.makeText(MyTaskListActivity.this, "请输入关键字", Toast.LENGTH_LONG)
							.show();
				} else {
				  mKeyWord = mDeleteEditText.getText().toString();
					Load(mKeyWord);
				}
			}
		});
	}

	@OnClick(R.id.client_title_lay)
	private void viewClick(View v) {
		switch (v.getId()) {
		case R.id.client_title_lay:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请选择类型");
			final String[] taskTypeTitles = { "我负责的任务", "我发起的任务","我参与的任务","已完成的任务"};
			// Maps dialog positions to type codes, e.g. "我参与的任务" at index 2 becomes type "3".
			final HashMap<Integer, String> values=new HashMap<Integer, String>(){{put(0, "1");put(1, "2");put(2, "3");put(3, "4");}};
			builder.setItems(taskTypeTitles, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mTitle.setText(taskTypeTitles[which]);
					// mType must be set before Load, because Load reads it when building the type
					// parameter.
					mType=values.get(which);
				 	String mKeyWord = mDeleteEditText.getText().toString();
					Load(mKeyWord);
				}
			});
			builder.show();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request 12 is the add-task screen opened from the title bar. The list reloads whatever
		// resultCode comes back.
		case 12:
			String mKeyWord = mDeleteEditText.getText().toString();
			Load(mKeyWord);
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	

	public void Load(String load) {
		
		// keylist is rebuilt on each load and each task takes its own copy. It carries type and the
		// keyword, and lastmid when paging. A load replaces any earlier one still running.
		loadSeq++;
		keylist.clear();
		NameValuePair type = new BasicNameValuePair("type", mType);
		NameValuePair empty = new BasicNameValuePair("", "");
		NameValuePair  key= null;
		// For paging, e.g. mType "2", the list becomes [keyword=box text, type=2, lastmid=last
		// id]. Any other value gives [type=2, keyword=value].
		if("more".equals(load)){
			key = new BasicNameValuePair("lastmid",lastmid);
			keylist.add(new BasicNameValuePair("keyword", mDeleteEditText.getText().toString()));
		}else{
			key = new BasicNameValuePair("keyword", load);
		}
	
		keylist.add(type);
		keylist.add(key);
		
		// A fresh search empties the list at once, while a page load keeps the rows so new ones
		// are appended.
		if(!"more".equals(load)){
			mNewList.clear();
		}
		
		new GetNewsTask().execute("");

	}
	/**
	 * Ends both the refresh and the load-more animations, stamps the refresh time, and hides the
	 * first-load overlay.
	 */
	private void onLoad() {
		mListview.stopRefresh();
		mListview.stopLoadMore();
		mListview.setRefreshTime(DateUtils.formatDate(new Date()));
		mLoading.setVisibility(View.GONE);
	}

	// new XlistView 上拉 下拉
	private class GetNewsTask extends
			AsyncTask<String, Void, List<Map<String, Object>>> {
		/**
		 * These initializers run in Load on the UI thread, fixing this task's parameters and
		 * sequence number before keylist can change again.
		 */
		private final List<NameValuePair> params = new ArrayList<NameValuePair>(keylist);
		private final int seq = loadSeq;

		protected void onPreExecute() {
			mListview.showFooter();
		}

		protected List<Map<String, Object>> doInBackground(String... param) {
			List<Map<String, Object>> NewModelList = new ArrayList<Map<String, Object>>();
			try {

				NewModelList = JsonDataFactory.getInstance().getTasksList(
						MyTaskListActivity.this, params);
				
				if (NewModelList!=null&&NewModelList.size() > 0) {
					
					// Records the id of the last returned row, so the next "more" load starts
					// after it.
					lastmid =String.valueOf(NewModelList.get(NewModelList.size()-1).get("id"))+"";
			 		
				}
				
				
				
				// A page of fewer than 20 rows, or any type "1" load, ends the list. For example,
				// 12 rows hides the footer, but 20 rows leaves it for another page.
				if((NewModelList!=null&&(NewModelList.size() < 20))||"1".equals(mType)) {

				MyTaskListActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							onLoad();
							mListview.hideFooter();
						}
					});
				}

			} catch (JSONException e1) {

				// After a parse failure the task returns the empty list it started with, so
				// onPostExecute hides the footer and ends the loading state.
				e1.printStackTrace();
			}

			return NewModelList;

		}

		protected void onPostExecute(List<Map<String, Object>> list) {
			// On a null result, or one that a newer load replaced, nothing changes and the loading
			// state is not cleared. An empty result only hides the footer.
			if (list != null && seq == loadSeq) {
				if (list.size() == 0) {
					mListview.hideFooter();
				} else {
					// setData is given the same mNewList the adapter already holds, so the refresh
					// relies on notifyDataSetChanged.
					mNewList.addAll(list);
					mAdapter.setData(mNewList);
					mAdapter.notifyDataSetChanged();
				}
				onLoad();
			}
		}
	}

}
