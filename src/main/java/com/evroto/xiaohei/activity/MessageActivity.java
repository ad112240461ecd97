/*
 * Shows the user's recent private-message conversations and keeps that list current. Loading runs
 * through GetRecentlyUser on the "chatHis" request. Deleting runs through DeleteChatMsgTask, whose
 * result reaches mHandler. Pushed notifications enter through the static notify, which edits the
 * list in place. A Timer started in onResume and stopped in onPause asks handlerNotify for a full
 * reload every minute. The static self reference lets the static methods reach the live instance,
 * so they do nothing before onCreate finishes or after onDestroy.
 */
package com.evroto.xiaohei.activity;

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
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.evroto.xiaohei.activity.Message.MessagesContentActivity;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.ui.DeletePopupWindow;
import com.evroto.xiaohei.ui.data.MessageRecentlyUserAdapter;
import com.evroto.xiaohei.utils.DateUtils;
import com.evroto.xiaohei.utils.DialogUtil;
import com.evroto.xiaohei.utils.ToastUtil;
import com.evroto.xiaohei.view.xlistview.XListView;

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

public class MessageActivity extends Activity implements XListView.IXListViewListener {
	private Context mContext;
	private XListView mRecentlyListview;
	private List<JSONObject> mRecentlyList;
	private SharedPreferences sharedata;// 获取登录userid的类
	private RelativeLayout mLoading;
	//用于本类存储 New MessageActivity()时的对象 来调用对应的重写过的方法  比如mHandler的hanleMessage
	private static MessageActivity self = null;
	private DeletePopupWindow deletePopupWindow;
	/**
	 * Index into mRecentlyList of the row being deleted; set on long click and read again by
	 * mHandler when the delete request succeeds.
	 */
	private int mPos;
	/**
	 * Points at the running instance from onCreate until onDestroy.
	 */
	public static MessageActivity message= null;
	/**
	 * Gets the delete outcome from DeleteChatMsgTask: what 0 removes the mPos entry and refreshes
	 * the adapter, what -1 only shows a failure toast.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				mRecentlyList.remove(mPos);
				mRecentlyAdapter.notifyDataSetChanged();
				ToastUtil.show(MessageActivity.this, "删除成功");
				break;
			case -1:
				ToastUtil.show(MessageActivity.this, "删除失败");
				break;
			default:
				break;
			}
		}
	};

	private MessageRecentlyUserAdapter mRecentlyAdapter;
	/**
	 * Any message reloads the whole list; the Timer thread posts here so the AsyncTask is started
	 * from the thread that created this handler, the UI thread.
	 */
	public Handler handlerNotify = new Handler() {
		public void handleMessage(android.os.Message msg) {
			new GetRecentlyUser().execute("");
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagemain);
		mContext = this;
		message = this;

		initView();
		
		sharedata = Configmanage.getInstance().getSharedata(this);
		sharedata.getString("userid", null);

		new GetRecentlyUser().execute("");

		mRecentlyListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Adapter positions are one ahead of mRecentlyList, so pos - 1 selects the entry.
				JSONObject json = mRecentlyList.get(pos - 1);
				try {
					// Opening a conversation takes its unread count off badge slot 1 and zeroes it
					// locally, so a row with count "3" lowers the badge by 3.
					MainActivity.setCount(1, -Integer.parseInt(json.getString("count")));
					json.put("count", "0");
					Intent mIntent = new Intent();
					mIntent.setClass(MessageActivity.this, MessagesContentActivity.class);
					mIntent.putExtra("sendID", json.getString("id"));
					mIntent.putExtra("name", json.getString("name"));
					mIntent.putExtra("type", json.getString("type"));
					startActivity(mIntent);
					mRecentlyAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		mRecentlyListview.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				Intent it = new Intent("com.evroto.erp.activity.ACTION_UPDATE_DATE");
				sendBroadcast(it);
				
				new GetRecentlyUser().execute("");
			}

			@Override
			public void onLoadMore() {
			}
		});
		
		mRecentlyListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				int[] locations1 = new int[2];
				view.getLocationOnScreen(locations1);
				int x1 = locations1[0];
				int y1 = locations1[1];
				Log.i("System.out", "x:" + x1 + "y:" + y1);

				// Saved here because the delete click and the server reply both happen after this
				// listener returns.
				mPos = pos - 1;

				deletePopupWindow = new DeletePopupWindow(
						MessageActivity.this, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								deletePopupWindow.dismiss();

								JSONObject json = mRecentlyList.get(mPos);
								try {
									// Takes the row's unread count off the badge before the server
									// confirms; the row itself is removed only when mHandler gets
									// what 0.
									MainActivity.setCount(1, -Integer.parseInt(json.getString("count")));
									String relationId = json
											.getString("id");
									String type = json.getString("type");
									new DeleteChatMsgTask().execute(type,
											relationId);
									mRecentlyAdapter.notifyDataSetChanged();
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						}, view.getHeight());
				// The x offset of row width minus popup width aligns the popup's right edge with
				// the row. The y offset of minus the row height lifts it over the row.
				deletePopupWindow.showAsDropDown(view, view.getWidth()
						- deletePopupWindow.getWidth(), -view.getHeight());
				return true;
			}
		});
		
		self = this;
	}

	private void initView() {
		new TiTleBar(this, "私信").showLeftBtn(View.INVISIBLE);
		mRecentlyListview = (XListView) findViewById(R.id.recently_user_listview);
		mRecentlyListview.setPullLoadEnable(false);
		mRecentlyList = new ArrayList<JSONObject>();
		mRecentlyAdapter = new MessageRecentlyUserAdapter(this, mRecentlyList);
		mRecentlyListview.setAdapter(mRecentlyAdapter);
		mRecentlyListview.setXListViewListener(this);
		mRecentlyListview.setFooterDividersEnabled(false);
		mLoading = (RelativeLayout) findViewById(R.id.loading);
	}

	/** task for getting the recent chat users **/
	private class GetRecentlyUser extends
			AsyncTask<String, Void, List<JSONObject>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			MainActivity.resetCount();
		}

		@Override
		protected List<JSONObject> doInBackground(String... params) {
			// Any network or parse error leaves this list empty rather than failing the task.
			List<JSONObject> list = new ArrayList<JSONObject>();
			try {
				String out = CustomerHttpClient.post(mContext,
						"chatHis");
				if (out != null && out.length() > 0) {
					JSONObject jsonObject = new JSONObject(out);
					int code = Integer.parseInt(jsonObject.get("code")
							.toString());
					if (code == 0) {
						JSONArray jsonArray = jsonObject.getJSONArray("list");
						for (int i = 0; i < jsonArray.length(); i++) {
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
			// An empty result keeps the current entries, so a failed reload does not clear the
			// screen; the refresh header is still stopped below.
			if (result.size() > 0) {
				mRecentlyList.clear();
				mRecentlyList.addAll(result);
				mRecentlyAdapter.notifyDataSetChanged();
			}
			
			onLoad();
			mLoading.setVisibility(View.GONE);
		}
	}

	private void onLoad() {
		mRecentlyListview.stopRefresh();
		mRecentlyListview.setRefreshTime(DateUtils.formatDate(new Date()));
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
		startHeartbeat();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		message = null;
		// Must run before self is cleared, because stopHeartbeat does nothing once self is null.
		stopHeartbeat();
		self = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		stopHeartbeat();
	}

	/**
	 * 移除返回键
	 * 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false skips Activity's own back handling, so the back key does not close this
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Menu presses go to the hosting parent activity.
			return getParent().onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/* 删除聊天记录 */
	class DeleteChatMsgTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			DialogUtil.cancelDialog();
			if (null != result) {
				try {
					int mCode = result.getInt("code");
					if (mCode == 0) {
						mHandler.sendEmptyMessage(0);
					} else {
						throw new JSONException("删除失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(-1);
				}
			} else {
				mHandler.sendEmptyMessage(-1);
			}
		}

		@Override
		protected void onPreExecute() {
			DialogUtil.showDialog(MessageActivity.this, "正在删除...");
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			String op = "deleteMsg";
			// params[0] is the conversation type and params[1] its id, sent as "receive"; a null
			// or malformed reply leaves object null, which onPostExecute reports as failure.
			NameValuePair mType = new BasicNameValuePair("type", params[0]);
			NameValuePair mRelationId = new BasicNameValuePair("receive",
					params[1]);
			JSONObject object = null;
			try {
				String out = CustomerHttpClient.post(mContext, op, mRelationId,
						mType);
				object = new JSONObject(out);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return object;
		}

	}
	//处理推送的消息通知，更新最近会话列表
	static public boolean notify(String data) {
		boolean isExecute = false;
		if(self != null) {
			Log.i("notify", "MessageActivity handle~");
			try {
				JSONObject json = new JSONObject(data);
				JSONObject jsonTag = null;
				// Matches the push's relationId against each entry's id; no match means a new
				// conversation entry is built below.
				for(JSONObject j: self.mRecentlyList) {
					if(json.getString("relationId").equals(j.getString("id"))) {
						jsonTag = j;
						break;
					}
				}
				String op = json.getString("op");
				if("add".equals(op) || "refresh".equals(op)) {
					if(jsonTag == null) {
						jsonTag = new JSONObject();
						jsonTag.put("type", json.getString("type"));
						jsonTag.put("id", json.getString("relationId"));
						jsonTag.put("count", "0");
						jsonTag.put("name", json.getString("sendName"));
					}
					
					int count = Integer.parseInt(jsonTag.getString("count"));

					// "add" counts one more unread message; "refresh" subtracts the current count
					// from badge slot 1 and resets it to 0.
					if("add".equals(op)) {
						++count;
					} else {
						MainActivity.setCount(1, -count);
						count = 0;
					}
					
					jsonTag.put("count", "" + count);
					jsonTag.put("msg", json.getString("msg"));
					jsonTag.put("time", json.getString("time"));
					// 新信息
					if(count <= 1) {
						self.mRecentlyList.remove(jsonTag);
						self.mRecentlyList.add(0, jsonTag);
					}
					
					self.mRecentlyAdapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("notify","MessageActivity err!");
				return isExecute;
			}
			MessagesContentActivity.notify(data);
			isExecute = true;
		}
		return isExecute;
	}

	//定时刷新最近会话列表
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	/**
	 * The null check on mTimer keeps repeated calls from scheduling twice; the first reload fires
	 * 60000 ms after scheduling and then every 60000 ms.
	 */
	static public void startHeartbeat() {
		if(self != null) {
			if(self.mTimer == null) {
				Log.i("notify", "MessageActivity.startHeartbeat");
				self.mTimer = new Timer();
				
				if(self.mTimerTask == null) {
					self.mTimerTask = new TimerTask() {
						@Override
						public void run() {
							self.handlerNotify.sendEmptyMessage(0);
							System.gc();
						}
					};
				}
				
				if(self.mTimer != null && self.mTimerTask != null) {
					self.mTimer.schedule(self.mTimerTask, 60000L, 
							60000L);
				}
			}
			
			// Runs whether or not a timer was created here.
			MessagesContentActivity.startHeartbeat();
		}
	}
	
	/**
	 * Sends one last reload before stopping. The Timer and TimerTask are cancelled and set to null
	 * because a cancelled TimerTask cannot be scheduled again, so startHeartbeat must build new
	 * ones.
	 */
	static public void stopHeartbeat() {
		if(self != null) {
			if(self.mTimer != null) {
				Log.i("notify", "MessageActivity.stopHeartbeat");
				self.handlerNotify.sendEmptyMessage(0);
				self.mTimer.cancel();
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
