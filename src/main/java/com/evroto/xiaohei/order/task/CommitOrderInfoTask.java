package com.evroto.xiaohei.order.task;

import android.content.Context;
import android.util.Log;

import com.evroto.xiaohei.data.CustomerHttpClient;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 提交订单: op addSalesOrder with the order date (yyyy-MM-dd), the company's classCode, the remark
 * and the goods lines as a JSON array. Runs on the caller's worker thread.
 */
public class CommitOrderInfoTask {

	/**
	 * @return the server's reply, or {code:-1,desc:...} when the request failed; never null
	 */
	public static String post(String date, String companyCode, String remark,
			String goodsJson, Context context) {
		String out = "";
		try {
			Log.d("CommitOrderInfoTask", "op=addSalesOrder&goods=" + goodsJson);
			out = CustomerHttpClient.post(context, "addSalesOrder",
					new BasicNameValuePair("date", date),
					new BasicNameValuePair("companyCode", companyCode),
					new BasicNameValuePair("remark", remark),
					new BasicNameValuePair("goods", goodsJson));
		} catch (Exception e) {
			e.printStackTrace();
			out = "{code:-1,desc:" + JSONObject.quote(e.getMessage()) + "}";
		}
		return out;
	}
}
