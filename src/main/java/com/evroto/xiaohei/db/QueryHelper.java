/*
 * Runs SQL against one of the DatabaseHelper databases and returns rows as JSON. An instance holds
 * a database name, one statement and an ordered list of string parameters bound to its ?
 * placeholders. The query methods each open a fresh helper and close the database when done.
 * saveData reads the table's columns through getTableField, checks for an existing row with
 * isDataItemExist, then runs an update or insert built by SQLHelper. These methods overwrite sql
 * and parameters, so state set before calling them is lost.
 */
package com.evroto.xiaohei.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evroto.xiaohei.utils.BeanUtils;
import com.evroto.xiaohei.utils.JsonUtils;
import com.evroto.xiaohei.utils.PlatformException;
import com.evroto.xiaohei.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据操作帮助类
 * 
 *
 */
public class QueryHelper {
	private String dbName;
	private String sql;
	private Context mContext;
	private List<String> parameters = new ArrayList<String>();

	public QueryHelper(Context context) {
		this.mContext = context;
	}
	
	public QueryHelper(Context context,String dbName) {
		this.mContext = context;
		this.dbName = dbName;
	}

	public QueryHelper(Context context,String dbName, String sql) {
		this.mContext = context;
		this.dbName = dbName;
		this.sql = sql;
	}

	public QueryHelper(Context context,String dbName, String sql, String[] args) {
		this.mContext = context;
		this.dbName = dbName;
		this.sql = sql;
		if (!BeanUtils.emptyArray(args)) {
			this.parameters.addAll(Arrays.asList(args));
		}
	}

	public void clear() {
		this.dbName = "";
		this.sql = "";
		this.parameters.clear();
	}

	public void clearParameters() {
		this.parameters.clear();
	}

	public String getDatabase() {
		return dbName;
	}

	public void setDatabase(String database) {
		this.dbName = database;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void addParameters(List<String> args) {
		if (!BeanUtils.emptyCollection(args)) {
			this.parameters.addAll(args);
		}
	}

	public void addParameters(String[] args) {
		if (!BeanUtils.emptyArray(args)) {
			this.parameters.addAll(Arrays.asList(args));
		}
	}

	public void addParameter(String args) {
		this.parameters.add(args);
	}

	/**
	 * 获取表结构信息
	 * 
	 * @param tableName
	 * @return
	 */
	public JSONArray getTableField(String tableName) {
		// This replaces the stored sql; parameters already added are set aside for this query and
		// kept afterwards. The table name is concatenated into the statement, not bound.
		this.sql = "PRAGMA TABLE_INFO('" + tableName + "')";
		List<String> savedParameters = new ArrayList<String>(this.parameters);
		this.parameters.clear();
		try {
			return getListValue();
		} finally {
			this.parameters.addAll(savedParameters);
		}
	}

	/**
	 * 获取表主键
	 * 
	 * @param tableName
	 * @return
	 */
	public String getPrimaryKey(String tableName) {
		String result = "";
		try {
			JSONArray tableFieldInfo = getTableField(tableName);
			if (tableFieldInfo != null && tableFieldInfo.length() > 0) {
				for (int i = 0; i < tableFieldInfo.length(); i++) {
					JSONObject jsonItem = tableFieldInfo.getJSONObject(i);
					String fieldName = JsonUtils.getJsonString(jsonItem, "NAME");
					String pkValue = JsonUtils.getJsonString(jsonItem, "PK");
					if ("1".equals(pkValue)) {
						result = fieldName;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 执行SQL语句（同步方式）
	 * 典型的使用用于无返回结果的更新，插入，删除等动作
	 * 
	 */
	public synchronized void executeSQL() {
		// Each call opens a new helper and closes the database in finally; failures, including an
		// unset sql, are printed, not thrown.
		SQLiteDatabase sdb = DatabaseHelper.getInstance(mContext,dbName).getReadableDatabase();
		try {
			if (StringUtils.isEmpty(sql)) {
				throw new PlatformException("not set the sql sentence!");
			}
			String[] args = new String[0];
			if (!BeanUtils.emptyCollection(parameters)) {
				args = parameters.toArray(new String[parameters
						.size()]);
			}
			sdb.execSQL(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			sdb.close();
		}
	}

	/**
	 * Unlike the no-argument form, this one neither opens nor closes the database, leaving that to
	 * the caller, and rethrows any failure as PlatformException.
	 */
	public void executeSQL(SQLiteDatabase sdb) {
		try {
			if (StringUtils.isEmpty(sql)) {
				throw new PlatformException("not set the sql sentence!");
			}
			String[] args = new String[0];
			if (!BeanUtils.emptyCollection(parameters)) {
				args = parameters.toArray(new String[parameters
						.size()]);
			}
			sdb.execSQL(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PlatformException("execute failure");
		}
	}
	/**
	 * 执行SQL语句
	 * 返回类型为多行数据
	 * 
	 * @return
	 */
	public JSONArray getListValue() {
		JSONArray obj = null;
		Cursor cursor = null;
		// Returns null if sql is unset or the query fails; the cursor and database are closed in
		// both cases.
		SQLiteDatabase sdb = DatabaseHelper.getInstance(mContext,dbName).getReadableDatabase();
		try {
			if (StringUtils.isEmpty(sql)) {
				throw new PlatformException("not set the sql sentence!");
			}
			String[] args = new String[0];
			if (!BeanUtils.emptyCollection(parameters)) {
				args = parameters.toArray(new String[parameters
						.size()]);
			}
			cursor = sdb.rawQuery(sql, args);
			obj = BeanUtils.convertCusorJsonArray(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.close(cursor);
			sdb.close();
		}
		return obj;
	}
	/**
	 * 执行SQL语句
	 * 返回类型为单行数据
	 * 
	 * @return
	 */
	public JSONObject getSingleValue() {
		JSONObject obj = null;
		SQLiteDatabase sdb = DatabaseHelper.getInstance(mContext,dbName).getReadableDatabase();
		Cursor cursor = null;
		try {
			if (StringUtils.isEmpty(sql)) {
				throw new PlatformException("not set the sql sentence!");
			}
			String[] args = new String[0];
			if (!BeanUtils.emptyCollection(parameters)) {
				args = parameters.toArray(new String[parameters
						.size()]);
			}
			cursor = sdb.rawQuery(sql, args);
			// Returns null both on failure and when the query has no rows, so null alone does not
			// say which happened.
			if (cursor.getCount() > 0) {
				obj = BeanUtils.convertCusorJsonObj(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.close(cursor);
			sdb.close();
		}
		return obj;
	}

	/**
	 * 保存数据到指定表中（表数据存在则更新，不存在插入）
	 * （Map）形式数据需要保存所有表结构字段（主键字段自带默认值），主键字段为空则报异常
	 * 
	 * @param tableName
	 * @param data
	 * @return
	 */
	public synchronized boolean saveData(String tableName,
			Map<String, Object> data) {
		boolean result = true;
		List<String> primaryKeys = new ArrayList<String>();
		try {
			JSONArray tableFieldInfo = getTableField(tableName);
			// An empty column list is taken to mean the table does not exist; the exception is
			// caught below and turns into false.
			if (tableFieldInfo == null || tableFieldInfo.length() <= 0) {
				throw new PlatformException("save data to table " + tableName
						+ " error: the table not exist!");
			}
			JSONObject saveDataJson = new JSONObject();
			for (int i = 0; i < tableFieldInfo.length(); i++) {
				JSONObject jsonItem = tableFieldInfo.getJSONObject(i);
				String fieldName = JsonUtils.getJsonString(jsonItem, "NAME");
				String pkValue = JsonUtils.getJsonString(jsonItem, "PK");
				String value = "";
				// Missing and null map entries both become "", and every column gets an entry:
				// with columns id (pk 1) and name (pk 0) and data {id: 5}, saveDataJson is {id:
				// "5", name: ""} and primaryKeys is [id].
				if (data.get(fieldName) == null) {
					value = "";
				} else {
					value = data.get(fieldName).toString();
				}
				// Every column whose PK is non-zero must have a value and forms the match condition.
				if (!StringUtils.isEmpty(pkValue) && !"0".equals(pkValue)) {
					if (StringUtils.isEmpty(value)) {
						throw new PlatformException("column " + fieldName
								+ " is primary key, it's value should be not null or empty");
					}
					primaryKeys.add(fieldName);
				}
				saveDataJson.put(fieldName, value);
			}
			String exeSql = "";
			SQLHelper sqlHelper = new SQLHelper(mContext,tableName);
			sqlHelper.addJsonObject(saveDataJson);
			sqlHelper.addWhereColumns(primaryKeys);
			// A table with no key columns leaves primaryKeys empty; isDataItemExist then throws on
			// get(0), which the catch below turns into false. isDataItemExist also empties
			// parameters, so the generated statement runs with no bound values.
			if (isDataItemExist(tableName, saveDataJson, primaryKeys)) {
				exeSql = sqlHelper.createUpdateSQL(true);
			} else {
				exeSql = sqlHelper.createInsertSQL(true);
			}
			this.sql = exeSql;
			// The database opened here is handed to executeSQL(SQLiteDatabase), which does not
			// close it, so this finally does; a failure there is rethrown and becomes false.
			SQLiteDatabase sdb = DatabaseHelper.getInstance(mContext,dbName).getReadableDatabase();
			try {
				this.executeSQL(sdb);
			} finally {
				sdb.close();
			}
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 数据是否存在表中
	 * 
	 * @param tableName
	 * @param dataItem
	 * @param primaryKeys
	 *            作为查询条件(用于判断哪些字段是主键需要根据该数据判断记录是否存在)
	 * @return
	 */
	public synchronized boolean isDataItemExist(String tableName,
			JSONObject dataItem, List<String> primaryKeys) {
		boolean isExist = false;
		this.parameters.clear();
		String primaryKey = primaryKeys.get(0);
		// For keys [a, b] on table t this builds SELECT a FROM t WHERE 1=1 AND a = ? AND b = ?,
		// with values bound in the same key order; WHERE 1=1 lets each condition begin with AND.
		// Table and column names are concatenated, not bound.
		String sql = "SELECT " + primaryKey + " FROM " + tableName + " WHERE 1=1";
		for (String whereCol : primaryKeys) {
			sql += " AND " + whereCol + " = ?";
		}
		this.setSql(sql);
		for (String whereCol : primaryKeys) {
			this.addParameter(JsonUtils.getJsonString(dataItem,whereCol));
		}
		// A null result from a failed query counts as not existing, which leads saveData to
		// insert.
		JSONArray queryResult = getListValue();
		if (queryResult != null && queryResult.length() > 0) {
			isExist = true;
		}
		this.parameters.clear();
		return isExist;
	}
}
