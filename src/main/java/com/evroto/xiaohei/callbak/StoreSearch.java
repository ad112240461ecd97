/*
 * Searches stock on the server: posts the keyword and the last seen id to the selectStock action
 * and returns the response's list array.
 */
package com.evroto.xiaohei.callbak;

import android.content.Context;

import com.evroto.xiaohei.data.CustomerHttpClient;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class StoreSearch implements ISearchCallback {

	@Override
	public JSONArray search(Context con, String key, String lastId) throws Exception {
		NameValuePair pKey = new BasicNameValuePair("keyword", key);
		NameValuePair pLastId = new BasicNameValuePair("lastId", lastId);
		String result = CustomerHttpClient.post(con, "selectStock", pKey, pLastId);
		JSONArray jsonArray = null;
		// An empty response gives null, and a negative code raises the server's desc text as a
		// RuntimeException.
		if(result.length() > 0){
			JSONObject json = new JSONObject(result);
			if (json.getInt("code") < 0) {
				throw new RuntimeException(json.getString("desc"));
			}
			jsonArray = json.getJSONArray("list");
		}
		return jsonArray;
	}

	@Override
	public JSONArray search(Context con, String key, int count) throws Exception {
		// The count overload returns null here.
		return null;
	}

}
