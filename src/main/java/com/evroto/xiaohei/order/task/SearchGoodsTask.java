/*
 * Queries goods on the server in one blocking request and returns the raw reply text.
 */
package com.evroto.xiaohei.order.task;

import android.content.Context;

import com.evroto.xiaohei.data.CustomerHttpClient;

import org.apache.http.message.BasicNameValuePair;

/**
 * 搜索商品: op syncSalesErp with type goods, by keyword or, for a scanned code, by barcode. Runs on
 * the caller's worker thread.
 */
public class SearchGoodsTask {

	/**
	 * @return the server's reply ({"code":0,"list":[...]}), or null when the request failed
	 */
	public static String post(boolean barCode, String input, Context context) {
		try {
			// Exactly one of keyword and barcode carries the input, and the other is sent empty.
			// size and lastId are fixed, so every call asks for the same window regardless of
			// earlier results.
			return CustomerHttpClient.post(context, "syncSalesErp",
					new BasicNameValuePair("type", "goods"),
					new BasicNameValuePair("size", "100"),
					new BasicNameValuePair("lastId", ""),
					new BasicNameValuePair("keyword", barCode ? "" : input),
					new BasicNameValuePair("barcode", barCode ? input : ""));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
