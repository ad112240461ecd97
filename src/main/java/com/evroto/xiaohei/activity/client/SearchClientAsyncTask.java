/*
 * Looks up the user's clients in one module whose name contains the search text, querying the
 * local customer_info table off the main thread. doInBackground builds and runs the query and
 * wraps the rows in a Message. onPostExecute then refills the list shared with MyClientActivity's
 * adapter and hands the message straight to the activity's handler.
 */
package com.evroto.xiaohei.activity.client;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.evroto.xiaohei.database.util.DBManager;
import com.evroto.xiaohei.obj.ClientBean;

import java.util.ArrayList;

/**
 * 根据客户名称查找客户
 * 
 */

public class SearchClientAsyncTask extends AsyncTask<String, Void, Message> {

	private Context context;

	private Handler handler;

	/**
	 * This is the activity's own list object; it is cleared and refilled in onPostExecute.
	 */
	private ArrayList<ClientBean> mListData;

	public SearchClientAsyncTask(Context context, Handler handler,
			ArrayList<ClientBean> mlistData) {
		this.context = context;
		this.handler = handler;
		this.mListData = mlistData;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Message doInBackground(String... params) {
		Message msg = new Message();
		// The parameter order is search text, user id, module id, matching the call in
		// MyClientActivity.
		String content = params[0];
		String mUserId = params[1];
		String mModuleID = params[2];

		// 转义单引号，避免破坏 SQL 语句
		if (content != null) {
			// Doubling each quote keeps the value inside its SQL literal; for example, O'Brien
			// becomes O''Brien.
			content = content.replace("'", "''");
		}
		if (mUserId != null) {
			mUserId = mUserId.replace("'", "''");
		}
		if (mModuleID != null) {
			mModuleID = mModuleID.replace("'", "''");
		}

		DBManager mDbManager = DBManager.getInstance(context);
		mDbManager.open();
		ArrayList<ClientBean> data = new ArrayList<ClientBean>();

		// 根据Id group by，查找时间最新的
		String sql = "SELECT clientId, id, userName, mobile, telephone, clientName,status FROM customer_info WHERE clientName like '%"
				+ content
				+ "%' AND userId = '"
				+ mUserId
				+ "' AND moduleId = '"
				+ mModuleID
				+ "'"
				+ " AND id IN (SELECT MAX(id) FROM customer_info GROUP BY clientId) ORDER BY lastContractTime desc";

		Cursor cursor = mDbManager.executeSelect(sql);
		if (null != cursor) {
			while (cursor.moveToNext()) {

				ClientBean entity = new ClientBean();
				// Column indexes follow the SELECT order: 0 clientId, 1 id, 2 userName, 3 mobile,
				// 4 telephone, 5 clientName, 6 status.
				String id = cursor.getString(1);
				String name = cursor.getString(2);
				String mobile = cursor.getString(3);
				String telephone = cursor.getString(4);
				String company = cursor.getString(5);
				String clientId = cursor.getString(0);
				String status = cursor.getString(6);

				entity.setId(id);
				entity.setName(name);
				entity.setMobileNo(mobile);
				entity.setTelephoneNo(telephone);
				entity.setClientId(clientId);
				entity.setCompany(company);
				entity.setStatus(status);
				data.add(entity);
			}

			msg.what = MyClientActivity.SEARCH_SUCCEED;
			msg.obj = data;

			cursor.close();
		} else {
			// A null cursor is reported as LOAD_FAILED, and the activity toasts the text in
			// msg.obj.
			msg.what = MyClientActivity.LOAD_FAILED;
			msg.obj = "无结果";
		}
		mDbManager.close();

		return msg;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onPostExecute(Message msg) {
		// Runs on the main thread: the list the ListView shows is emptied and refilled here, and the
		// handler's notify follows at once.
		mListData.clear();
		if (msg.what == MyClientActivity.SEARCH_SUCCEED) {
			// On failure the list stays cleared. On success the message then carries the shared
			// list rather than the new one, which is what the handler assigns back to its field.
			mListData.addAll((ArrayList<ClientBean>) msg.obj);
			msg.obj = mListData;
		}
		// dispatchMessage runs handleMessage at once on this thread instead of queuing the
		// message.
		handler.dispatchMessage(msg);
		super.onPostExecute(msg);
	}

}
