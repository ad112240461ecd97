/*
 * Fetches a list of work logs from the server off the main thread and reports progress and outcome
 * to a Handler as integer message codes. onPreExecute sends code 1 before the request,
 * doInBackground posts the "listWorkLog" operation with four positional arguments and builds the
 * result Message, and onPostExecute delivers that Message on the UI thread. Code 3 carries a List
 * of JSONObject entries, and code 2 carries a String to show the user.
 */
package com.evroto.xiaohei.activity.worklog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.evroto.xiaohei.data.CustomerHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetWorkLogAsyncTask extends AsyncTask<String, Void, Message> {

	private Context mContext;
	private Handler mHandler;

	public GetWorkLogAsyncTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected void onPreExecute() {
		mHandler.sendEmptyMessage(1);
	}

	@Override
	protected Message doInBackground(String... args) {
		Message msg = new Message();
		List<JSONObject> list = new ArrayList<JSONObject>();
		try {
			String op = "listWorkLog";
			// args must hold at least four strings in the order type, logType, beginTime, endTime;
			// fewer throws inside the try and ends as a code-2 message.
			NameValuePair mType = new BasicNameValuePair("type", args[0]);
			NameValuePair mLogType = new BasicNameValuePair("logType", args[1]);
			NameValuePair beginTime = new BasicNameValuePair("beginTime", args[2]);
			NameValuePair endTime = new BasicNameValuePair("endTime", args[3]);

			// do http post
			String out = CustomerHttpClient.post(mContext, op, mType, mLogType, beginTime, endTime);
			// {"code":0,"desc":"","info":[{},{}]}
			JSONObject json = new JSONObject(out);
			// A negative code is turned into an exception whose text is the server's desc, so it
			// reaches the UI through the catch block as code 2.
			if (json.getInt("code") < 0) {
				throw new Exception(json.getString("desc"));
			}
			JSONArray jarr = json.getJSONArray("info");
			for (int i = 0; i < jarr.length(); i++) {
				JSONObject jsonData = jarr.getJSONObject(i);
				list.add(jsonData);
			}
			// An empty info array is reported as code 2 with the empty-week notice rather than as
			// code 3 with an empty list.
			if (list.size() > 0) {
				msg.what = 3;
				msg.obj = list;
			} else {
				msg.what = 2;
				msg.obj = "本周还未添加日志哦~！";
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg.what = 2;
			// getMessage() can be null for some exceptions, so obj may be null here.
			msg.obj = e.getMessage();
		}
		return msg;
	}

	@Override
	protected void onPostExecute(Message message) {
		mHandler.sendMessage(message);
	}

}
