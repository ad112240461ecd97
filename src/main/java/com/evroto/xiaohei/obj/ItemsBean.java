/*
 * Serializable item record that also builds SQLite statements for its own OAItems table through
 * the DBbean interface. getCreateSql defines sixteen columns, from id to isMyItems. getInsertSql
 * and getUpdateSql embed the current field values as quoted literals. getSelectSql lists the same
 * columns in the order in which parseBean reads them back by index. The class only returns SQL
 * text for callers to run, and caller-supplied conditions go in as raw SQL, so the column order in
 * create, insert, select and parseBean must stay aligned.
 */
package com.evroto.xiaohei.obj;

import android.database.Cursor;

import com.evroto.xiaohei.database.util.DBbean;

import java.io.Serializable;

public class ItemsBean implements Serializable, DBbean {

	/**
	 * Instance field rather than static, so the table name is read through getTABLE_NAME() on an
	 * object.
	 */
	private final String TABLE_NAME = "OAItems";
	/**
	 * Fields start as empty strings, so inserting a fresh bean writes '' into each text column
	 * instead of the text null.
	 */
	private String id = "";
	private String executor = "";
	private String surveyor = "";
	private String status = "";
	private String title = "";
	private String remark = "";
	private String beginTime = "";
	private String endTime = "";
	private String lastUpdateTime = "";
	private String participant = "";
	private String affix = "";
	/**
	 * Counters are strings that default to "0"; they are stored in TEXT columns, and no numeric
	 * parsing happens here.
	 */
	private String logCount = "0";
	private String taskCount = "0";
	private String taskId = "";
	private String itemId = "";

	/**
	 * Stored in an INT column: true is written as 1 and false as 0, and parseBean treats any value
	 * above 0 as true.
	 */
	private boolean isMyItems;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getExecutor() {
		return executor;
	}

	public void setExecutor(String executor) {
		this.executor = executor;
	}

	public String getSurveyor() {
		return surveyor;
	}

	public void setSurveyor(String surveyor) {
		this.surveyor = surveyor;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public String getParticipant() {
		return participant;
	}

	public void setParticipant(String participant) {
		this.participant = participant;
	}

	public String getAffix() {
		return affix;
	}

	public void setAffix(String affix) {
		this.affix = affix;
	}

	public String getLogCount() {
		return logCount;
	}

	public void setLogCount(String logCount) {
		this.logCount = logCount;
	}

	public String getTaskCount() {
		return taskCount;
	}

	public void setTaskCount(String taskCount) {
		this.taskCount = taskCount;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public boolean isMyItems() {
		return isMyItems;
	}

	public void setMyItems(boolean isMyItems) {
		this.isMyItems = isMyItems;
	}

	public String getTABLE_NAME() {
		return TABLE_NAME;
	}

	@Override
	public String getCreateSql() {

		// This column order is also used by insert, select and parseBean. IF NOT EXISTS lets
		// repeated calls succeed, and SQLite accepts the type name Text the same as TEXT.
		return "CREATE TABLE IF NOT EXISTS " + getTABLE_NAME() + " (" + "id"
				+ " TEXT PRIMARY KEY, " + "executor" + " TEXT, " + "surveyor"
				+ " TEXT, " + "title" + " TEXT, " + "remark" + " TEXT, "
				+ "status" + " TEXT, " + "beginTime" + " TEXT, " + "endTime"
				+ " TEXT, " + "lastUpdateTime" + " TEXT, " + "participant"
				+ " TEXT, " + "affix" + " TEXT, " + "logCount" + " TEXT, "
				+ "taskCount" + " TEXT, " + "taskId" + " TEXT, " + "itemId"
				+ " Text, " + "isMyItems" + " INT) ";
	}

	@Override
	public String getDropSql() {
		// There is no IF EXISTS, so SQLite reports an error when the table is absent.
		return "DROP TABLE " + getTABLE_NAME();
	}

	@Override
	public String getInsertSql() {

		// Each value goes through quote and is wrapped in single quotes, for example title Bob's
		// becomes 'Bob''s'. A null field renders as the text null inside quotes. Because id is the
		// primary key, inserting an existing id fails.
		String sql = "INSERT INTO "
				+ getTABLE_NAME()
				+ "("
				+ "id"
				+ ","
				+ "executor"
				+ ","
				+ "surveyor"
				+ ","
				+ "title"
				+ ","
				+ "remark"
				+ ","
				+ "status"
				+ ","
				+ "beginTime"
				+ ","
				+ "endTime"
				+ ","
				+ "lastUpdateTime"
				+ ","
				+ "participant"
				+ ","
				+ "affix"
				+ ","
				+ "logCount"
				+ ","
				+ "taskCount"
				+ ","
				+ "taskId"
				+ ","
				+ "itemId"
				+ ","
				+ "isMyItems"
				+ ") "
				+

				"VALUES (" + "'" + quote(getId()) + "','" + quote(getExecutor()) + "','"
				+ quote(getSurveyor()) + "','" + quote(getTitle()) + "','" + quote(getRemark())
				+ "','" + quote(getStatus()) + "','" + quote(getBeginTime()) + "','"
				+ quote(getEndTime()) + "','" + quote(getLastUpdateTime()) + "','"
				+ quote(getParticipant()) + "','" + quote(getAffix()) + "','" + quote(getLogCount())
				+ "','" + quote(getTaskCount()) + "','" + quote(getTaskId()) + "','"
				+ quote(getItemId()) + "','" + (isMyItems() ? 1 : 0) + "') "

		;

		return sql;
	}

	@Override
	public String getDeleteSql(String sWhrere) {
		// With a null or empty condition no WHERE is added, so every row is deleted. For example,
		// "id = 'a1'" gives DELETE FROM OAItems WHERE id = 'a1'.
		String sql = "DELETE FROM " + getTABLE_NAME() + " ";
		if (sWhrere != null && sWhrere.length() > 0) {
			sql += "WHERE " + sWhrere;
		}
		return sql;
	}

	@Override
	public String getSelectSql(String sWhrere, String additional) {
		// Columns appear in the order parseBean consumes them, so parseBean is only valid on
		// cursors from this query.
		String sql = "SELECT " + "id" + "," + "executor" + "," + "surveyor"
				+ "," + "title" + "," + "remark" + "," + "status" + ","
				+ "beginTime" + "," + "endTime" + "," + "lastUpdateTime" + ","
				+ "participant" + "," + "affix" + "," + "logCount" + ","
				+ "taskCount" + "," + "taskId" + "," + "itemId" + ","
				+ "isMyItems"

				+ " FROM " + getTABLE_NAME() + " ";

		// The condition is inserted verbatim, so any values inside it must already be quoted and
		// escaped by the caller.
		if (sWhrere != null && sWhrere.length() > 0) {
			sql += "WHERE " + sWhrere + " ";
		}

		// Extra text follows the WHERE part; for example ("status = '1'", "ORDER BY lastUpdateTime
		// DESC") yields ... WHERE status = '1' ORDER BY lastUpdateTime DESC.
		if (additional != null && additional.length() > 0) {
			sql += additional + " ";
		}

		return sql;
	}

	@Override
	public void parseBean(Cursor cursor) {
		// Reads columns by position from index 0, matching getSelectSql, so adding a column means
		// changing both in step.
		int i = 0;
		setId(cursor.getString(i++));
		setExecutor(cursor.getString(i++));
		setSurveyor(cursor.getString(i++));
		setTitle(cursor.getString(i++));
		setRemark(cursor.getString(i++));
		setStatus(cursor.getString(i++));
		setBeginTime(cursor.getString(i++));
		setEndTime(cursor.getString(i++));
		setLastUpdateTime(cursor.getString(i++));
		setParticipant(cursor.getString(i++));
		setAffix(cursor.getString(i++));
		setLogCount(cursor.getString(i++));
		setTaskCount(cursor.getString(i++));
		setTaskId(cursor.getString(i++));
		setItemId(cursor.getString(i++));
		setMyItems(cursor.getInt(i++) > 0);
	}

	@Override
	public String getUpdateSql(String sWhrere) {
		// Every column except id is rewritten, so this statement never changes the key.
		String sql = "UPDATE " + getTABLE_NAME() + " SET ";

		sql = sql + "executor = '" + quote(getExecutor()) + "'" + ",";

		sql = sql + "surveyor = '" + quote(getSurveyor()) + "'" + ",";

		sql = sql + "title = '" + quote(getTitle()) + "'" + ",";

		sql = sql + "remark = '" + quote(getRemark()) + "'" + ",";

		sql = sql + "status = '" + quote(getStatus()) + "'" + ",";

		sql = sql + "beginTime = '" + quote(getBeginTime()) + "'" + ",";

		sql = sql + "endTime = '" + quote(getEndTime()) + "'" + ",";

		sql = sql + "lastUpdateTime = '" + quote(getLastUpdateTime()) + "'" + ",";

		sql = sql + "participant = '" + quote(getParticipant()) + "'" + ",";

		sql = sql + "affix = '" + quote(getAffix()) + "'" + ",";

		sql = sql + "logCount = '" + quote(getLogCount()) + "'" + ",";

		sql = sql + "taskCount = '" + quote(getTaskCount()) + "'" + ",";

		sql = sql + "taskId = '" + quote(getTaskId()) + "'" + ",";

		sql = sql + "itemId = '" + quote(getItemId()) + "'" + ",";

		// The last assignment ends with a space instead of a comma, so the WHERE clause can follow
		// directly.
		sql = sql + "isMyItems = '" + (isMyItems() ? 1 : 0) + "'" + " ";

		if (sWhrere != null && sWhrere.length() > 0) {
			sql += "WHERE " + sWhrere + " ";
		} else {
			// Without a caller condition the row is matched by this bean's own id, for example
			// WHERE id = 'a1'.
			sql = sql + "WHERE " + "id" + " = '" + quote(getId()) + "' ";
		}

		return sql;
	}

	/**
	 * Doubles each single quote so the value fits inside a SQL string literal: O'Neil becomes
	 * O''Neil, and null is returned as null.
	 */
	private static String quote(String value) {
		return value == null ? null : value.replace("'", "''");
	}

}
