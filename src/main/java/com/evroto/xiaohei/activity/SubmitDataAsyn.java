/*
 * Posts a map of form fields to a server operation off the main thread and reports the outcome to
 * a Handler. The caller passes the operation as the first execute argument. onPreExecute shows a
 * progress dialog, and doInBackground turns the map into name/value pairs and calls
 * CustomerHttpClient.post. onPostExecute closes the dialog, reads the JSON reply and sends a
 * single Message whose what is the success or failure constant.
 */
package com.evroto.xiaohei.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.utils.DialogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitDataAsyn extends AsyncTask<String, Void, String> {

	private Context mContext;
	private Handler mHandler;
	private HashMap<String, String> mParams;

	public SubmitDataAsyn(Context context, Handler handler, HashMap<String, String> params) {
		mContext = context;
		mHandler = handler;
		mParams = params;
	}

	@Override
	protected String doInBackground(String... params) {
		// Only the first execute argument is read; it names the server operation handed to post.
		String _op = params[0];
		List<String> paramsName = new ArrayList<String>(mParams.keySet());
		List<String> paramsValue = new ArrayList<String>(mParams.values());
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		// Builds one form pair per map entry by taking the key and value at the same index of the
		// two lists.
		for (int i = 0; i < paramsName.size(); i++) {
			NameValuePair valuePair = new BasicNameValuePair(paramsName.get(i), paramsValue.get(i));
			paramsList.add(valuePair);
		}

		String result = "";
		try {
			result = CustomerHttpClient.post(mContext, _op, paramsList);
		} catch (Exception e) {
			e.printStackTrace();
			// A failed post yields the exception message as the result, so onPostExecute reports
			// it as non-JSON text, or as an empty reply when the message is null.
			result = e.getMessage();
		}
		return result;
	}

	@Override
	protected void onPreExecute() {
		DialogUtil.showDialog(mContext, "正在保存数据...");
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(String result) {
		DialogUtil.cancelDialog();
		Message msg = Message.obtain();
		// A reply code of "0" gives success, with the reply's id in the Message data bundle (an
		// empty string when absent). A code of "-1" gives failure carrying desc. Any other code, a
		// missing code or non-JSON text gives failure carrying the raw reply.
		if((result != null) && (result.length() > 0)){
			try {
				JSONObject jsonObject = new JSONObject(result);
				if("0".equals(jsonObject.getString("code"))){
					msg.what = AppConstant.Submit.SUBMIT_SUCCESS;
					msg.obj = "添加成功";
					msg.getData().putString("id", jsonObject.optString("id"));
				}else if("-1".equals(jsonObject.getString("code"))){
					msg.what = AppConstant.Submit.SUBMIT_FAILURE;
					msg.obj = jsonObject.get("desc");
				}else{
					msg.what = AppConstant.Submit.SUBMIT_FAILURE;
					msg.obj = result;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				msg.what = AppConstant.Submit.SUBMIT_FAILURE;
				msg.obj = result;
			}
		}else{
			msg.what = AppConstant.Submit.SUBMIT_FAILURE;
			msg.obj = "添加失败";
		}
		mHandler.sendMessage(msg);
		super.onPostExecute(result);
	}

}
