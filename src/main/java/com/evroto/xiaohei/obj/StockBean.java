/*
 * Serializable category record with classCode and name that builds SQL for the stock table through
 * DBbean, with classCode as the primary key. Statements embed values escaped by quote, and
 * parseBean reads both columns by position in select order.
 */
package com.evroto.xiaohei.obj;

import android.database.Cursor;

import com.evroto.xiaohei.database.util.DBbean;

import java.io.Serializable;

public class StockBean implements Serializable, DBbean {

	private final String TABLE_NAME = "stock";
	private String classCode;
	private String name;

	public String getClassCode() {
		return classCode;
	}

	public void setClassCode(String classCode) {
		this.classCode = classCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTABLE_NAME() {
		return TABLE_NAME;
	}

	@Override
	public String getCreateSql() {

		// classCode is the key, so inserting an existing code fails with a constraint error.
		return "CREATE TABLE IF NOT EXISTS " + getTABLE_NAME() + " ("

				+ "classCode" + " TEXT PRIMARY KEY," + "name" + " TEXT) ";
	}

	@Override
	public String getDropSql() {
		return "DROP TABLE " + getTABLE_NAME();
	}

	@Override
	public String getInsertSql() {

		String sql = "INSERT INTO "
				+ getTABLE_NAME()
				+ "("
				+ "classCode"
				+ ","
				+ "name"
				+ ") "
				+

				"VALUES (" + "'" + quote(getClassCode()) + "','" + quote(getName()) + "') "

		;

		return sql;
	}

	@Override
	public String getDeleteSql(String sWhrere) {
		// An empty or null condition deletes every row.
		String sql = "DELETE FROM " + getTABLE_NAME() + " ";
		if (sWhrere != null && sWhrere.length() > 0) {
			sql += "WHERE " + sWhrere;
		}
		return sql;
	}

	@Override
	public String getSelectSql(String sWhrere, String additional) {
		// The order classCode, name matches the index reads in parseBean.
		String sql = "SELECT " + "classCode" + "," + "name"

		+ " FROM " + getTABLE_NAME() + " ";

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
		// Index 0 is classCode and index 1 is name.
		int i = 0;
		setClassCode(cursor.getString(i++));
		setName(cursor.getString(i++));
	}

	@Override
	public String getUpdateSql(String sWhrere) {
		String sql = "UPDATE " + getTABLE_NAME() + " SET ";

		// classCode is rewritten too, so a key can be renamed by passing a condition on the old
		// value, for example "classCode = 'A1'" with classCode set to A2.
		sql = sql + "classCode = '" + quote(getClassCode()) + "'" + ",";

		sql = sql + "name = '" + quote(getName()) + "'" + " ";

		if (sWhrere != null && sWhrere.length() > 0) {
			sql += "WHERE " + sWhrere + " ";
		} else {
			// The default match uses the current classCode. After setClassCode("A2") this targets
			// the row already keyed A2, not the old A1 row.
			sql = sql + "WHERE " + "classCode" + " = '" + quote(getClassCode()) + "' ";
		}

		return sql;
	}

	private static String quote(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
