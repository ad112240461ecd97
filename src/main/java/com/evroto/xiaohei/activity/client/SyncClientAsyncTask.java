/*
 * Downloads the user's client list from the server in the background and rebuilds the local
 * customer_info table from it, with a loading dialog shown while it runs. onPreExecute shows the
 * dialog, doInBackground posts to the clientDet endpoint, parses the JSON reply and writes rows
 * through DBManager, and onPostExecute passes the resulting Message to the handler on the UI
 * thread. The caller passes the user id as the first execute argument, and it is stored in each
 * row's userId column.
 */
package com.evroto.xiaohei.activity.client;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.database.util.DBManager;
import com.evroto.xiaohei.utils.DialogUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SyncClientAsyncTask extends AsyncTask<String, Void, Message> {

	/**
	 * Used for the loading dialog, for the DBManager instance and for the HTTP request.
	 */
	private Context context;
	/**
	 * Receives the result Message once the background work finishes.
	 */
	private Handler handler;
	private final String TAG = "SyncClientAsyncTask";

	public SyncClientAsyncTask(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	protected void onPreExecute() {
		DialogUtil.showDialog(this.context, "正在加载...");
		super.onPreExecute();
	}

	// Quotes a value as an SQL string literal, escaping embedded quotes
	private static String quote(String value) {
		// String.valueOf turns null into the four letters null, so a null value is stored as the
		// text 'null' rather than SQL NULL; a value such as O'Neil becomes 'O''Neil'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	@Override
	protected Message doInBackground(String... params) {
		Message msg = new Message();
		// execute must get at least one argument; params[0] is read before the try block, so an
		// empty call throws here instead of reporting SYN_FAILED.
		String sql = "", mUserId = params[0];
		DBManager mDbManager = DBManager.getInstance(context);
		mDbManager.open();
		// The table is emptied only after a successful response, so it stays empty if the list
		// is empty.
		// This value is always empty, so every row takes the insert branch below.
		NameValuePair lastUpdateTime = new BasicNameValuePair("lastUpdateTime",
				"");
		try {
			String res = CustomerHttpClient.post(this.context, "clientDet",
					lastUpdateTime);
			Log.i(TAG, res);
			JSONObject jsonObject = new JSONObject(res);
			// A reply without a code field throws, which the catch below turns into SYN_FAILED
			// carrying the exception message.
			String code = jsonObject.getString("code");
			if ("0".equals(code)) {
				JSONArray jsonArray = jsonObject.getJSONArray("telList");
				if (jsonArray.length() > 0) {
					Log.d(TAG, "" + jsonArray.length());
					// The delete and all rows go in one transaction, so marking it successful
					// commits them together.
					mDbManager.getDB().beginTransaction();
					mDbManager.deleteAll("customer_info");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject job = jsonArray.getJSONObject(i);
						String id = job.getString("id");
						String userName = job.getString("userName");
						String clientId = job.getString("clientId");
						String clientName = job.getString("clientName");
						String mobile = MyClientActivity.replace(job
								.getString("mobile"));
						String telephone = MyClientActivity.replace(job
								.getString("telephone"));
						String lastUpdateTimeStr = job
								.getString("lastUpdateTime");
						String lastContractTime = job
								.getString("lastContractTime");
						String moduleId = job.getString("moduleId");
						String status = job.getString("status");
						if ("".equals(lastUpdateTime.getValue())) {
							sql = "INSERT INTO customer_info (id, userName, mobile, telephone, clientName, clientId, lastUpdateTime, lastContractTime, moduleId, userId, status) VALUES ("
									+ quote(id)
									+ ","
									+ quote(userName)
									+ ","
									+ quote(mobile)
									+ ","
									+ quote(telephone)
									+ ","
									+ quote(clientName)
									+ ","
									+ quote(clientId)
									+ ","
									+ quote(lastUpdateTimeStr)
									+ ","
									+ quote(lastContractTime)
									+ ","
									+ quote(moduleId)
									+ ","
									+ quote(mUserId)
									+ ","
									+ quote(status) + ")";
						}
						mDbManager.executeSql(sql);
					}
					// Marking the transaction successful before endTransaction is what commits the
					// delete and the inserts; ending it without this mark rolls all of them back.
					mDbManager.getDB().setTransactionSuccessful();
					mDbManager.getDB().endTransaction();
					msg.what = MyClientActivity.SYN_SUCCEED;
					msg.obj = "加载成功";
				} else {
					// This delete runs outside any transaction, so it takes effect at once.
					mDbManager.deleteAll("customer_info");
					msg.what = MyClientActivity.SYN_SUCCEED;
					msg.obj = "沒有新数据";
				}
			} else {
				msg.what = MyClientActivity.SYN_FAILED;
				msg.obj = jsonObject.getString("desc");
			}

		} catch (Exception e) {
			// An exception partway through the rows ends the transaction without the success mark,
			// so the delete and earlier inserts are rolled back and the previous rows remain.
			if (mDbManager.getDB().inTransaction()) {
				mDbManager.getDB().endTransaction();
			}
			msg.what = MyClientActivity.SYN_FAILED;
			msg.obj = e.getMessage();
		}
		// Reached on both success and failure because the catch does not rethrow.
		mDbManager.close();

		return msg;
	}

	@Override
	protected void onPostExecute(Message result) {
		super.onPostExecute(result);
		// what is SYN_SUCCEED or SYN_FAILED and obj is a display string or the exception message.
		handler.sendMessage(result);
	}

}
