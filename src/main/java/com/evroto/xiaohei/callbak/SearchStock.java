/*
 * Looks up stock records in the local database by name and returns them as JSON objects, at most
 * twenty rows per call.
 */
package com.evroto.xiaohei.callbak;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.evroto.xiaohei.database.util.DBManager;
import com.evroto.xiaohei.obj.StockBean;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchStock implements ISearchCallback {

	@Override
	public JSONArray search(Context con, String key, String lastId) throws Exception {
		// This overload returns null for any input.
		return null;
	}

	@Override
	public JSONArray search(Context con, String key, int count) throws Exception {
		JSONArray jarr = new JSONArray();
		DBManager dbm = DBManager.getInstance(con);
		try {
			dbm.open();
			StockBean gb = new StockBean();
			String sWhere = "";
			if (key != null && key.length() > 0) {
				// escape quotes so the keyword stays inside the SQL literal
				String safeKey = key.replace("'", "''");
				// A count of -1 selects an exact name match and any other count does a substring
				// match; a null or empty key leaves the where clause empty.
				if (-1 == count) {
					sWhere = "name = '" + safeKey + "'";
				} else {
					sWhere = "name LIKE '%" + safeKey + "%'";
				}
			}
			// count becomes the offset in SQLite's LIMIT offset, rows form, so a count of 40
			// returns rows 41 to 60.
			Cursor cursor = dbm.executeSelect(gb.getSelectSql(sWhere, "ORDER BY classCode LIMIT " + count + " , 20"));
			while(cursor!=null && !cursor.isClosed() && cursor.moveToNext()){
				StockBean bean = new StockBean();
				bean.parseBean(cursor);
				Gson gson = new Gson();
				JSONObject json = new JSONObject(gson.toJson(bean));
				jarr.put(json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs in finally so the database is closed on both the normal and the error path.
			dbm.close();
		}
		return jarr;
	}

}
