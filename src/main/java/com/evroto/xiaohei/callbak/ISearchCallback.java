/*
 * Search contract returning a JSONArray: one overload pages by last id, the other by a count.
 */
package com.evroto.xiaohei.callbak;

import android.content.Context;

import org.json.JSONArray;

public interface ISearchCallback {
	/**
	 * 回调方法,加载下一页
	 */
	public JSONArray search(Context con, String key, String lastId) throws Exception;
	
	/**
	 * 回调方法，搜索数据
	 */
	public JSONArray search(Context con, String key, int count) throws Exception;
}
