/*
 * Shows a pull-to-refresh list of goods fetched from the server's "syncSalesErp" operation, and
 * when a row is tapped it hands that entry's ClassCode and GoodsFullName back to the caller with
 * result code 200 and closes. GetRecentlyUser fetches on a background thread and replaces
 * mGoodsList, which the adapter reads, only when the reply holds at least one entry. A long press
 * opens a delete popup that runs DeleteChatMsgTask, and mHandler drops the row at mPos once the
 * server answers with code 0. While the activity is resumed, a static timer posts to handlerNotify
 * every minute to refetch, and the static notify method edits entries in place through self.
 */
package com.evroto.xiaohei.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.RelativeLayout;

import com.evroto.xiaohei.activity.Message.MessagesContentActivity;
import com.evroto.xiaohei.activity.reporter.ReportKcDetailActivity;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.ui.DeletePopupWindow;
import com.evroto.xiaohei.ui.data.GoodlistAdapter;
import com.evroto.xiaohei.utils.DateUtils;
import com.evroto.xiaohei.utils.DialogUtil;
import com.evroto.xiaohei.utils.ToastUtil;
import com.evroto.xiaohei.view.xlistview.XListView;
import com.evroto.xiaohei.view.xlistview.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ShowToast")
public class GoodslistActivity extends Activity implements IXListViewListener{

	private List<JSONObject> mGoodsList;
	private XListView mGoodsListView;
	private GoodlistAdapter mGoodsAdapter;
	private Context mContext;
	private DeletePopupWindow deletePopupWindow;
	/**
	 * Index into mGoodsList chosen by the last long press; the popup's click handler and mHandler
	 * both read it later, after the server replies.
	 */
	private int mPos;
 	private RelativeLayout mLoading;
 	private SharedPreferences sharedata;
	/**
	 * Set in onCreate and cleared in onDestroy, giving a static handle on the live instance.
	 */
	public static GoodslistActivity message = null;
	/**
	 * Static reference used by notify, startHeartbeat and stopHeartbeat; each of them does nothing
	 * when it is null, that is before onCreate ends or after onDestroy.
	 */
	private static GoodslistActivity self = null;
	

	/**
	 * Runs on the main thread and receives DeleteChatMsgTask's outcome: -1 shows a failure toast,
	 * 0 removes the entry at mPos and redraws.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
			case -1:
				ToastUtil.show(GoodslistActivity.this, "删除失败");
				break;
			case 0:
				mGoodsList.remove(mPos);
				mGoodsAdapter.notifyDataSetChanged();
 				ToastUtil.show(GoodslistActivity.this, "删除成功");
				break;
			}
		}
		
	};
	
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goodlist);
		mContext = this;
		message = this;
		initView();
		sharedata = Configmanage.getInstance().getSharedata(this);
		sharedata.getString("userid", null); 
		// First load; the loading overlay stays visible until this task's onPostExecute hides it.
		new GetRecentlyUser().execute("");
		mGoodsListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// List positions are one ahead of mGoodsList indexes, so pos-1 maps a row to
				// its entry. Long press uses the same offset.
				JSONObject json = mGoodsList.get(pos-1); 
				try {
					// Passes the negated unread count to MainActivity.setCount, then sets the
					// entry's count to "0" so a later refresh of this same object subtracts
					// nothing more.
					MainActivity.setCount(1,-Integer.parseInt(json.getString("count")));
					json.put("count", "0");
					//点击条目时，将所选商品返回给调用方
					Intent mIntent =new Intent();
					mIntent.setClass(GoodslistActivity.this, ReportKcDetailActivity.class);
					mIntent.putExtra("ID", json.getString("ClassCode"));  
					mIntent.putExtra("NAME",json.getString("GoodsFullName"));
					// The caller gets result code 200 with ID and NAME extras; finishing right
					// away returns control to it.
					GoodslistActivity.this.setResult(200,mIntent);
				  
					GoodslistActivity.this.finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		// Set after initView registered the activity itself as listener; the refresh work lives
		// here, while the activity's own onRefresh and onLoadMore are empty.
		mGoodsListView.setXListViewListener(new IXListViewListener() {
			@Override
			public void onRefresh() {
				Intent it = new Intent("com.evroto.erp.activity.ACTION_UPDATE_DATE");
				GoodslistActivity.this.sendBroadcast(it);
				new GetRecentlyUser().execute("");
			}
			@Override
			public void onLoadMore() {
				
			}
		});
		mGoodsListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
					int x1, y1;
					int[] locations1 = new int[2];
					view.getLocationOnScreen(locations1);
					x1 = locations1[0];
					y1 = locations1[1];
					Log.i("System.out", "x:" + x1 + "y:" + y1);
					
					mPos = pos-1;
					deletePopupWindow = new DeletePopupWindow((Activity) mContext, new OnClickListener() {
			
						@Override
						public void onClick(View v) {
							deletePopupWindow.dismiss();
							// The count is taken off MainActivity before the server confirms the
							// delete.
							JSONObject json = mGoodsList.get(mPos);
							try {
								MainActivity.setCount(1,-Integer.parseInt(json.getString("count")));
								String relationId = json.getString("id");
								String type = json.getString("type");
								// Deletes by the entry's type and id; the row leaves mGoodsList
								// only later, in mHandler, when the reply has code 0.
								new DeleteChatMsgTask().execute(type,relationId);
							 
							mGoodsAdapter.notifyDataSetChanged();
							
							} catch (JSONException e) {
								e.printStackTrace();
							}
						
						}
					},view.getHeight());
					// Lines the popup's right edge up with the row's right edge and moves it up by
					// the row height so it covers the row.
					deletePopupWindow.showAsDropDown(view,view.getWidth()-deletePopupWindow.getWidth(),-view.getHeight()); 
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
		
		
		self = this;
	}
	
	
	private void initView(){
		TiTleBar mTitleBar=new TiTleBar(this, "商品列表");
		mTitleBar.showLeftBtn(View.INVISIBLE);
		mGoodsListView = (XListView) findViewById(R.id.recently_user_listview);
		// Pull-up loading is off; only pull-down refresh is used.
		mGoodsListView.setPullLoadEnable(false);
		mGoodsList = new ArrayList<JSONObject>();
		mGoodsAdapter = new GoodlistAdapter(this, mGoodsList);
		mGoodsListView.setAdapter(mGoodsAdapter);
		mGoodsListView.setXListViewListener(this);
		mGoodsListView.setFooterDividersEnabled(false);
		mLoading = (RelativeLayout) findViewById(R.id.loading);
	}
	/**
	 * 通知ListView数据刷新完成
	 */
	private void onLoad() {
		// Ends the refresh spinner and stamps the current time; called after every fetch,
		// including empty or failed ones.
		mGoodsListView.stopRefresh();
		mGoodsListView.setRefreshTime(DateUtils.formatDate(new Date()));
	}
	/**
	 * Asks for up to 100 goods entries with an empty lastId; every failure ends in an empty list
	 * rather than an error.
	 */
	private class GetRecentlyUser extends AsyncTask<String,Void, List<JSONObject>>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Each fetch starts by calling MainActivity.resetCount on the main thread.
			MainActivity.resetCount();
		}
		@Override
		protected List<JSONObject> doInBackground(String...params) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			try {
				List<NameValuePair> params1 = new ArrayList<NameValuePair>(); 
				params1.add(new BasicNameValuePair("type","goods")); 
				params1.add(new BasicNameValuePair("size","100")); 
				params1.add(new BasicNameValuePair("lastId","")); 
				params1.add(new BasicNameValuePair("type","goods")); 
				// Any exception here (network, parsing, missing "code") is caught below and leaves
				// the list empty.
				String out =CustomerHttpClient.post(mContext,"syncSalesErp",params1);
				if(out != null && out.length()>0){
					JSONObject jsonObject = new JSONObject(out);
					// Read through toString, so a number or a numeric string both work; any value
					// other than 0 adds nothing.
					int code = Integer.parseInt(jsonObject.get("code").toString());
					if(code == 0){
						JSONArray jsonArray = jsonObject.getJSONArray("list");
						for(int i = 0; i < jsonArray.length();i++){
							
							jsonObject = jsonArray.getJSONObject(i); 
				 
				           
							list.add(jsonObject);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}
		@Override
		protected void onPostExecute(List<JSONObject> result) {
			super.onPostExecute(result);
			// An empty result keeps the rows already shown, so a failed refresh does not blank the
			// list.
			if(result.size()>0){
				mGoodsList.clear(); 
					mGoodsList.addAll(result);
					mGoodsAdapter.notifyDataSetChanged(); 
			}
			onLoad();
			mLoading.setVisibility(View.GONE);
		}

		
	}

	
	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The timer runs only while the activity is resumed; onPause stops it.
		startHeartbeat();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		message = null;
		// Must run before self is cleared, because stopHeartbeat does nothing when self is null.
		stopHeartbeat();
		self = null;
	}
	@Override
	protected void onPause() {
		super.onPause();
		stopHeartbeat();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is not passed to super, so this activity does not act on it.
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_MENU && getParent() != null) { // 只有实体菜单按键
			// The menu key is forwarded to the hosting parent activity when there is one.
			return getParent().onKeyDown(keyCode, event);
		}
		
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * params[0] is sent as "type" and params[1] as "receive" to "deleteMsg"; the outcome reaches
	 * the list only through mHandler.
	 */
	class DeleteChatMsgTask extends AsyncTask<String, Void, JSONObject>{
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			DialogUtil.cancelDialog();
			if(result != null){
				try {
					int mCode = result.getInt("code");
					if(mCode != 0){
						// A non-zero code is turned into an exception so it shares the -1 path
						// with parse errors.
						throw new JSONException("删除失败");
					}
					mHandler.sendEmptyMessage(0);
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(-1);
				}
			}else {
				// Null means the request or the JSON parsing failed in doInBackground.
				mHandler.sendEmptyMessage(-1);
			}
		}
		@Override
		protected void onPreExecute() {
 			DialogUtil.showDialog(GoodslistActivity.this, "正在删除...");
			super.onPreExecute();
		}
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject object = null;
			String op = "deleteMsg";
			NameValuePair mType = new BasicNameValuePair("type", params[0]);
			NameValuePair mRelationId = new BasicNameValuePair("receive", params[1]);
			try {
				// An empty or unparsable reply throws, is caught, and leaves object null.
				String out = CustomerHttpClient.post(mContext, op, mRelationId,mType);
				object = new JSONObject(out);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return object;
		}
		
	}
	/**
	 * Main-thread target for the timer; each message starts a new full fetch.
	 */
	public Handler handlerNotify = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			new GetRecentlyUser().execute("");
		}
	};
	
	/**
	 * Applies a pushed message (relationId, op, type, sendName, msg, time) to the list and returns
	 * false if there is no instance or the JSON is bad. For example, "add" for an unknown
	 * relationId builds an entry with count 0, raises it to 1 and moves it to the top; a second
	 * "add" makes 2 and leaves it in place. "refresh" takes the count off MainActivity and zeroes
	 * it; other ops change nothing here.
	 */
	public static boolean notify(String data){
		if(self == null){
			return false;
		}
		Log.i("notify", "MessageActivity handle~");
		try {
			JSONObject json = new JSONObject(data);
			JSONObject jsonTag = null;
			for (JSONObject j : self.mGoodsList) {
				// Stops at the first entry whose id matches; with no match a new entry is built
				// below.
				if(json.getString("relationId").equals(j.getString("id"))){
					jsonTag = j;
					break;
				}
			}
			String op = json.getString("op");
			if("add".equals(op) || "refresh".equals(op)){
				if(jsonTag == null){
					jsonTag = new JSONObject();
					jsonTag.put("type", json.getString("type"));
					jsonTag.put("id", json.getString("relationId"));
					jsonTag.put("count","0");	
					jsonTag.put("name", json.getString("sendName"));
				}
				int count = Integer.parseInt(jsonTag.getString("count"));
				if("add".equals(op)){
					count ++;
				}else {
					MainActivity.setCount(1,-count);
					count=0;
					
					
				}
				jsonTag.put("count", count+"");
				jsonTag.put("msg", json.getString("msg"));
				jsonTag.put("time", json.getString("time"));
				if(count<=1){
					// Removing and then inserting at 0 moves an existing entry to the top; for a
					// new entry the remove finds nothing.
					self.mGoodsList.remove(jsonTag);
					self.mGoodsList.add(0, jsonTag);
				}
				
				self.mGoodsAdapter.notifyDataSetChanged();
					
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("notify", "MessageActivity err!");
			return false;
		}
		// Reached for any op once parsing succeeded.
		MessagesContentActivity.notify(data);
		return true;
	}
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	/**
	 * Creates a timer only when none exists, so repeated onResume calls don't stack timers; the
	 * first tick comes after 60 s, then every 60 s.
	 */
	public static void startHeartbeat() {
		if(self != null){
			if(self.mTimer == null){
				Log.i("notify", "MessageActivity.startHeartbeat");
				self.mTimer =  new Timer();
				// A TimerTask can be scheduled only once, so stopHeartbeat clears it and a fresh
				// one is built here.
				if(self.mTimerTask == null) {
					self.mTimerTask = new TimerTask() {
						@Override
						public void run() {
							// Runs on the Timer thread, so it posts to handlerNotify and the fetch
							// starts on the main thread.
							self.handlerNotify.sendEmptyMessage(0);
							System.gc();
						}
					};
				}
				if(self.mTimer != null && self.mTimerTask != null) {
					self.mTimer.schedule(self.mTimerTask, 60 * 1000, 60 * 1000);
				}
			}
			// Called whether or not a new timer was made here.
			MessagesContentActivity.startHeartbeat();
		}
	}
	public static void stopHeartbeat() {
		if(self != null){
			if(self.mTimer != null){
				Log.i("notify", "MessageActivity.stopHeartbeat");
				// Queues one last refetch before the timer stops.
				self.handlerNotify.sendEmptyMessage(0);
				self.mTimer.cancel();
				// A cancelled Timer cannot be reused, hence null so startHeartbeat builds a new
				// one.
				self.mTimer = null;
			}
			if(self.mTimerTask != null) {
				self.mTimerTask.cancel();
				self.mTimerTask = null;
			}
			MessagesContentActivity.stopHeartbeat();
		}
	}
}
