/*
 * Wraps org.json access so callers get empty or null results instead of checked exceptions.
 */
package com.evroto.xiaohei.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 读写工具（不抛出受检异常）
 */
public class JsonUtils {

	/**
	 * 取字符串值，键不存在或为 null 时返回 ""
	 */
	public static String getJsonString(JSONObject obj, String key) {
		return obj == null || obj.isNull(key) ? "" : obj.optString(key);
	}

	public static void put(JSONObject obj, String key, Object value) {
		try {
			obj.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static Object getJsonFromArray(JSONArray array, int index) {
		// opt returns null when the index is out of range.
		return array.opt(index);
	}
}
