/*
 * Sends a workflow cancel request off the UI thread. onPreExecute shows a progress dialog, and
 * doInBackground calls HttpDataManager.cancelWorkflow and takes the "desc" field from the JSON
 * reply. onPostExecute then closes the dialog and shows that text as a toast. Callers pass host,
 * user id and workflow id to execute, in that order.
 */
package com.evroto.xiaohei.activity.workflow;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.evroto.xiaohei.data.HttpDataManager;
import com.evroto.xiaohei.utils.DialogUtil;
import com.evroto.xiaohei.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelWorkflowAsyncTask extends AsyncTask<String, Void, String> {
	private Context mContext;
	private Handler mHandler;
	
	public CancelWorkflowAsyncTask(Context context) {
		this.mContext = context;
	}
	public CancelWorkflowAsyncTask(Context context,Handler handler) {
		this.mContext = context;
		this.mHandler = handler;
	}

	/**
	 * Needs at least three arguments; with fewer, the worker thread throws
	 * ArrayIndexOutOfBoundsException. If the reply is not JSON or has no "desc", the exception is
	 * printed and null goes on to onPostExecute.
	 */
	@Override
	protected String doInBackground(String... args) {
		String host=args[0];
		String userid=args[1];
		String wid=args[2];
		HttpDataManager hdm=HttpDataManager.getInstance();
	    String remsg=hdm.cancelWorkflow(mContext,host,userid, wid);
	    
		String desc = null;
		try {
			JSONObject jsonObject = new JSONObject(remsg);
			desc = jsonObject.getString("desc");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return desc;
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs on the UI thread and closes the dialog opened in onPreExecute before the toast
		// appears.
		DialogUtil.cancelDialog();
		ToastUtil.show(mContext, result);
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		DialogUtil.showDialog(mContext, "请稍候，正在执行退回操作...");
		super.onPreExecute();
	}
}
