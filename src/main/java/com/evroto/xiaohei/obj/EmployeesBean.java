/*
 * Maps one contact between server JSON, SQL text and database rows. DBManager creates the table
 * from getCreateSql, and the insert and update builders write values() in COLUMNS order. parseBean
 * reads a cursor back in that same order. Every column is written as a quoted text literal with
 * single quotes doubled, statusId and empNumber included. parseBean reads by position, not by
 * name, so it needs cursors built from getSelectSql.
 */
package com.evroto.xiaohei.obj;

import android.database.Cursor;

import com.evroto.xiaohei.database.util.DBbean;

import java.io.Serializable;

/**
 * 员工（通讯录）: one entry of op chatUser (field names are its JSON keys) and one row of table
 * Employees. online/onlineType are not stored.
 */
public class EmployeesBean implements Serializable, DBbean {

	/**
	 * Adding a column means changing COLUMNS, values(), getCreateSql and parseBean together, or
	 * positions fall out of step.
	 */
	private static final String TABLE_NAME = "Employees";
	private static final String COLUMNS = "id,name,department,title,telephone,mobile,email,gender,icon,sign,statusId,empNumber,lastUpdateTime,alpha,fullAlpha";
	/**
	 * Fields default to empty strings rather than null, so a bean built in code yields ''
	 * literals.
	 */
	private String id = "";
	private String name = "";
	private String department = "";
	private String title = "";
	private String telephone = "";
	private String mobile = "";
	private String email = "";
	private String gender = "";
	private String icon = "";
	private String sign = "";
	private String statusId = "";
	private String empNumber = "";
	private String lastUpdateTime = "";
	private String alpha = "";
	private String fullAlpha = "";
	/**
	 * online defaults to "4" and, like onlineType, is neither in COLUMNS nor parsed. A bean loaded
	 * from the database therefore always carries the default.
	 */
	private String online = "4";
	private String onlineType = "";

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDepartment() {
		return department;
	}

	public String getTitle() {
		return title;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getMobile() {
		return mobile;
	}

	public String getEmail() {
		return email;
	}

	public String getGender() {
		return gender;
	}

	public String getIcon() {
		return icon;
	}

	public String getSign() {
		return sign;
	}

	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setAlpha(String alpha) {
		this.alpha = alpha;
	}

	public String getFullAlpha() {
		return fullAlpha;
	}

	public void setFullAlpha(String fullAlpha) {
		this.fullAlpha = fullAlpha;
	}

	public String getOnline() {
		return online;
	}

	public void setOnline(String online) {
		this.online = online;
	}

	public String getOnlineType() {
		return onlineType;
	}

	@Override
	public String getCreateSql() {
		// id is the primary key, so inserting an id that is already present fails and existing
		// rows go through getUpdateSql. statusId and empNumber have INTEGER affinity: SQLite
		// stores quoted digits as integers, and getString reads them back as text.
		return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (id TEXT PRIMARY KEY, name TEXT, department TEXT, "
				+ "title TEXT, telephone TEXT, mobile TEXT, email TEXT, gender TEXT, icon TEXT, sign TEXT, "
				+ "statusId INTEGER, empNumber INTEGER, lastUpdateTime TEXT, alpha TEXT, fullAlpha TEXT)";
	}

	@Override
	public String getDropSql() {
		// There is no IF EXISTS, so dropping a missing table raises an SQL error.
		return "DROP TABLE " + TABLE_NAME;
	}

	// Column order of COLUMNS and values() is the order parseBean reads.
	private String[] values() {
		return new String[] { id, name, department, title, telephone, mobile, email, gender, icon,
				sign, statusId, empNumber, lastUpdateTime, alpha, fullAlpha };
	}

	@Override
	public String getInsertSql() {
		StringBuilder sb = new StringBuilder();
		for (String v : values()) {
			// The first value gets no leading comma. For example, id a'b and name x produce
			// ('a''b','x',...).
			sb.append(sb.length() == 0 ? "'" : ",'").append(quote(v)).append("'");
		}
		return "INSERT INTO " + TABLE_NAME + " (" + COLUMNS + ") VALUES (" + sb + ")";
	}

	@Override
	public String getUpdateSql(String sWhrere) {
		String[] cols = COLUMNS.split(",");
		String[] vals = values();
		String sql = "UPDATE " + TABLE_NAME + " SET ";
		// The loop starts at 1 to leave id (column 0) out of SET, so an update never changes the
		// key.
		for (int i = 1; i < cols.length; i++) {
			sql += (i > 1 ? "," : "") + cols[i] + " = '" + quote(vals[i]) + "'";
		}
		// A non-empty caller clause replaces the default match on id and is inserted as raw SQL.
		if (sWhrere != null && sWhrere.length() > 0) {
			return sql + " WHERE " + sWhrere;
		}
		return sql + " WHERE id = '" + quote(id) + "'";
	}

	@Override
	public String getDeleteSql(String sWhrere) {
		// With no clause, the statement deletes every employee row.
		String sql = "DELETE FROM " + TABLE_NAME + " ";
		if (sWhrere != null && sWhrere.length() > 0) {
			sql += "WHERE " + sWhrere;
		}
		return sql;
	}

	@Override
	public String getSelectSql(String sWhrere, String additional) {
		// Always selects COLUMNS in order, which parseBean depends on. additional is appended
		// after the WHERE clause, for example an ORDER BY.
		String sql = "SELECT " + COLUMNS + " FROM " + TABLE_NAME + " ";
		if (sWhrere != null && sWhrere.length() > 0) {
			sql += "WHERE " + sWhrere + " ";
		}
		if (additional != null && additional.length() > 0) {
			sql += additional + " ";
		}
		return sql;
	}

	@Override
	public void parseBean(Cursor cursor) {
		// Reads columns 0 to 14 by position. A cursor with fewer columns throws, and NULL columns
		// come back as null.
		int i = 0;
		id = cursor.getString(i++);
		name = cursor.getString(i++);
		department = cursor.getString(i++);
		title = cursor.getString(i++);
		telephone = cursor.getString(i++);
		mobile = cursor.getString(i++);
		email = cursor.getString(i++);
		gender = cursor.getString(i++);
		icon = cursor.getString(i++);
		sign = cursor.getString(i++);
		statusId = cursor.getString(i++);
		empNumber = cursor.getString(i++);
		lastUpdateTime = cursor.getString(i++);
		alpha = cursor.getString(i++);
		fullAlpha = cursor.getString(i++);
	}

	// Gson may leave a field null (JSON null); it is stored as ''.
	private static String quote(String value) {
		return value == null ? "" : value.replace("'", "''");
	}
}
