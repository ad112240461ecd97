/*
 * Sends the clientModule request through CustomerHttpClient off the main thread, flattens the
 * returned modules into one ViewBean per view, and hands the result to a Handler as a Message.
 * onPreExecute creates the result list, doInBackground posts and parses, and onPostExecute sends
 * the Message from the main thread. Success carries MODULE_SUCCEED with the list; failure carries
 * MODULE_FAILED with the server's desc, a no-data note or the exception message.
 */
package com.evroto.xiaohei.activity.client;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.obj.ViewBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetModuleAsyncTask extends AsyncTask<String, Void, Message> {
	private Context context;
	private Handler handler;

	private List<ViewBean> mModuleData;

	private final String TAG = "GetModuleAsyncTask";

	public GetModuleAsyncTask(Context context, Handler handler) {
		super();
		this.context = context;
		this.handler = handler;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The list is created here, before doInBackground runs, so the background loop always has
		// a list to fill.
		mModuleData = new ArrayList<ViewBean>();
	}

	@Override
	protected Message doInBackground(String... params) {
		Message msg = new Message();
		try {
			String str = CustomerHttpClient.post(context, "clientModule");
			Log.v(TAG, str);
			JSONObject js = new JSONObject(str);
			// Any code of zero or above counts as success; a code that is not a number throws and
			// ends in the catch as a failure.
			if (Integer.parseInt(js.getString("code")) > -1) {
				JSONArray jsArray = js.getJSONArray("moduleList");
				if (null != jsArray && jsArray.length() > 0) {
					mModuleData.clear();
					for (int i = 0; i < jsArray.length(); i++) {
						JSONObject moduleJs = jsArray.getJSONObject(i);
						String moduleID = moduleJs.getString("id");
						String module = moduleJs.getString("moduleName");
						JSONArray viewListArray = moduleJs
								.getJSONArray("viewList");
						// Each view copies its module's id and name, so a module with an empty
						// viewList adds no entry at all.
						for (int j = 0; j < viewListArray.length(); j++) {
							JSONObject viewJs = viewListArray.getJSONObject(j);
							ViewBean view = new ViewBean();
							view.setModuleID(moduleID);
							view.setModuleName(module);
							view.setViewID(viewJs.getString("id"));
							view.setViewName(viewJs.getString("viewName"));
							mModuleData.add(view);
						}
					}

					msg.what = MyClientActivity.MODULE_SUCCEED;
					msg.obj = mModuleData;
				} else {
					msg.what = MyClientActivity.MODULE_FAILED;
					msg.obj = "无数据返回";
				}
			} else {
				msg.what = MyClientActivity.MODULE_FAILED;
				msg.obj = js.getString("desc");
			}
		} catch (Exception e) {
			msg.what = MyClientActivity.MODULE_FAILED;
			msg.obj = e.getMessage();
		}
		return msg;
	}

	@Override
	protected void onPostExecute(Message result) {
		handler.sendMessage(result);
		super.onPostExecute(result);
	}

}
