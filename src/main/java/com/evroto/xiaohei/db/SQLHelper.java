/*
 * Collects one row's columns from JSON objects and builds an INSERT, or an UPDATE keyed on chosen
 * columns. autoUpdate runs whichever of the two fits. Add all objects and key columns before
 * building, because each statement reads the row and key list as they are at that moment.
 */
package com.evroto.xiaohei.db;

import android.content.Context;

import com.evroto.xiaohei.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 为一张表生成一行数据的 INSERT / UPDATE 语句，值写成带引号的字面量（调用方都传 inline 为 true，
 * 语句不带绑定参数执行）。
 */
public class SQLHelper {

	private Context mContext;
	private String tableName;
	/**
	 * Merged row of all added objects. Its key iteration order decides the column order in the
	 * generated statements.
	 */
	private JSONObject row = new JSONObject();
	/**
	 * Columns used to find an existing row. A duplicate simply repeats the same AND condition.
	 */
	private List<String> whereColumns = new ArrayList<String>();

	public SQLHelper(Context context, String tableName) {
		this.mContext = context;
		this.tableName = tableName;
	}

	public void addJsonObject(JSONObject obj) {
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			JsonUtils.put(row, key, obj.opt(key));
		}
	}

	public void addJsonOjbect(JSONObject obj, String keyColumn) {
		addJsonObject(obj);
		// WHERE values are read from the row itself, so the key column should be one of obj's
		// keys.
		whereColumns.add(keyColumn);
	}

	public void addWhereColumns(List<String> columns) {
		whereColumns.addAll(columns);
	}

	public String createInsertSQL(boolean inline) {
		StringBuilder cols = new StringBuilder(), vals = new StringBuilder();
		Iterator<String> keys = row.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			cols.append(cols.length() == 0 ? "" : ",").append(key);
			// Every value goes through value(), so each column is written as a quoted text
			// literal, even for numeric columns.
			vals.append(vals.length() == 0 ? "" : ",").append(value(key));
		}
		return "INSERT INTO " + tableName + " (" + cols + ") VALUES (" + vals + ")";
	}

	/** 更新所有列，按 whereColumns 的值定位行 */
	public String createUpdateSQL(boolean inline) {
		// WHERE starts with 1=1 so each key column can be appended with AND. With no key columns,
		// the UPDATE touches every row of the table.
		StringBuilder sets = new StringBuilder(), where = new StringBuilder(" WHERE 1=1");
		Iterator<String> keys = row.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Key columns appear in the SET list too, rewritten with the same values they are
			// matched on.
			sets.append(sets.length() == 0 ? "" : ",").append(key).append(" = ").append(value(key));
		}
		for (String col : whereColumns) {
			where.append(" AND ").append(col).append(" = ").append(value(col));
		}
		return "UPDATE " + tableName + " SET " + sets + where;
	}

	/** 按主键存在与否更新或插入到数据库 dbName */
	public void autoUpdate(String dbName, boolean inline) {
		QueryHelper query = new QueryHelper(mContext, dbName);
		// Existence is checked against the same row and key columns that the UPDATE would match
		// on.
		boolean exist = query.isDataItemExist(tableName, row, whereColumns);
		query.setSql(exist ? createUpdateSQL(inline) : createInsertSQL(inline));
		query.executeSQL();
	}

	private String value(String key) {
		// Doubling single quotes keeps a quote inside a value from ending the literal. For
		// example, it's becomes 'it''s'.
		return "'" + JsonUtils.getJsonString(row, key).replace("'", "''") + "'";
	}
}
