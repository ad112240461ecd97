package com.evroto.xiaohei.activity.client;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evroto.xiaohei.database.util.DBManager;
import com.evroto.xiaohei.obj.ClientBean;

import java.util.ArrayList;

/**
 * Loads one page of 20 clients from the local customer_info table. params are userId, moduleId and
 * a 1-based page number.
 */
public class LoadMoreAsyncTask extends AsyncTask<Object, Void, Message> {

	private Context context;
	private Handler handler;
	private ArrayList<ClientBean> mListData;
	private String type;

	private final String TAG = "LoadMoreAsyncTask";

	private int total;

	public LoadMoreAsyncTask(Context context, Handler handler,
			ArrayList<ClientBean> mListData, String type) {
		super();
		this.context = context;
		this.handler = handler;
		this.mListData = mListData;
		this.type = type;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Message doInBackground(Object... params) {
		Message msg = new Message();
		String mUserId = (String) params[0];
		String mModuleID = (String) params[1];
		// Pages start at 1. Page 3 gives offset (3 - 1) * 20 = 40.
		int pageId = (Integer) params[2];

		DBManager mDbManager = DBManager.getInstance(context);
		ArrayList<ClientBean> data = new ArrayList<ClientBean>();

		// escape quotes before placing the ids into the SQL literals
		String safeModuleId = String.valueOf(mModuleID).replace("'", "''");
		String safeUserId = String.valueOf(mUserId).replace("'", "''");

		// Same filter without limit and offset, run only to count every match. MAX(id) per
		// clientId keeps just the newest row for each client.
		String totalSql = "SELECT clientId , id , userName, mobile, telephone, clientName,status FROM customer_info WHERE moduleId = '"
				+ safeModuleId
				+ "' "
				+ "AND userId = '"
				+ safeUserId
				+ "'"
				+ "AND id IN (SELECT MAX(id) FROM customer_info GROUP BY clientId) "
				+ "ORDER BY lastContractTime desc";

		String sql = "SELECT clientId , id , userName, mobile, telephone, clientName,status FROM customer_info WHERE moduleId = '"
				+ safeModuleId
				+ "' "
				+ "AND userId = '"
				+ safeUserId
				+ "'"
				+ "AND id IN (SELECT MAX(id) FROM customer_info GROUP BY clientId) "
				+ "ORDER BY lastContractTime desc "
				+ "limit 20 "
				+ "offset " + String.valueOf((pageId - 1) * 20) + "";

		// Must be open before both queries. It is closed at the end on either path.
		mDbManager.open();

		total = mDbManager.executeSelect(totalSql).getCount();
		Cursor cursor = mDbManager.executeSelect(sql);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ClientBean entity = new ClientBean();
				String id = cursor.getString(1);
				String name = cursor.getString(2);
				String mobile = cursor.getString(3);
				String telephone = cursor.getString(4);
				String company = cursor.getString(5);
				// Columns are read by position, so they must match the SELECT order: 0 clientId, 1
				// id, 2 userName, 3 mobile, 4 telephone, 5 clientName, 6 status.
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
			// The page is appended to the caller's list (in onPostExecute), and that same list is
			// sent as obj, with the full match count in arg1.
			msg.what = MyClientActivity.LOAD_SUCCEED;
			msg.obj = data;
			msg.arg1 = total;
			cursor.close();
		} else {
			// A null cursor is reported as what 2, and the list is left as cleared or unchanged.
			msg.what = MyClientActivity.LOAD_FAILED;
			msg.obj = "加载失败";
		}
		Log.v(TAG, "" + data.size());
		mDbManager.close();
		return msg;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onPostExecute(Message msg) {
		// The list the ListView shows changes on the main thread, and the handler's notify follows
		// at once. Any type other than "more" clears the caller's list first, so the new page
		// replaces the list instead of being appended.
		if (!type.equals("more")) {
			mListData.clear();
		}
		if (msg.what == MyClientActivity.LOAD_SUCCEED) {
			mListData.addAll((ArrayList<ClientBean>) msg.obj);
			msg.obj = mListData;
		}
		handler.dispatchMessage(msg);
		super.onPostExecute(msg);

	}
}
