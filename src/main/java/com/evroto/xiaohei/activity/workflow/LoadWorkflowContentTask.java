/*
 * Loads one workflow's details and reports progress to the given Handler as message codes.
 * onPreExecute sends 1. doInBackground may mark the item read, then posts "getWorkflow" with the
 * wid. onPostExecute sends 3 with the parsed JSON when it has an "id", otherwise 2. The handler
 * must not be null, because onPreExecute uses it at once.
 */
package com.evroto.xiaohei.activity.workflow;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.ui.data.JsonDataFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 加载工作流详情
 */
public class LoadWorkflowContentTask extends AsyncTask<String, Void, JSONObject> {
	private Context mContext;
	private Handler mHandler;
	
	public LoadWorkflowContentTask(Context context, Handler handler) {
		this.mContext = context;
		this.mHandler = handler;
	}

	@Override
	protected void onPreExecute() {
		mHandler.sendEmptyMessage(1);
	}
	
	@Override
	protected JSONObject doInBackground(String... args) {
		// Arguments are wid, userid and the flag as a decimal string; args[2] must parse as an int
		// or NumberFormatException ends the task.
		String wid = args[0], userid = args[1];
		int wflag = Integer.parseInt(args[2]);
		//刷新工作流标志状态
		if(!wid.equals("") && wflag == 0){
			JsonDataFactory.getInstance().updateFlag(mContext, "approval",wid,"", "1");
		}
		
		NameValuePair widParam = new BasicNameValuePair("wid", wid);
		// Starts as an empty object, so a failed post or parse still returns non-null; having no
		// "id", it is then reported as code 2.
		JSONObject jsonObject = new JSONObject();
		try {
			String out = CustomerHttpClient.post(mContext, "getWorkflow", widParam);
			// userid is used only in this log line.
			Log.d("获取工作审批详细记录:", "op=getWorkflow&sid="+userid+"&wid="+wid);
			jsonObject = new JSONObject(out);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		Message msg = new Message();
		if (result != null && result.has("id")) {
			msg.what = 3;
			msg.obj = result;
		} else {
			msg.what = 2;
		}
		mHandler.sendMessage(msg);
	}
}
