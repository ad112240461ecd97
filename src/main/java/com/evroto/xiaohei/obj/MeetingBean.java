/*
 * Serializable meeting record that builds SQL for its own Meeting table through DBbean. Nine
 * columns, from id to affix, appear in the same order in create, insert, select and the positional
 * reads of parseBean. Updates rewrite every column except id and match on id unless the caller
 * supplies a condition. Field values are escaped by doubling single quotes before being embedded,
 * while caller-supplied conditions are inserted as given.
 */
package com.evroto.xiaohei.obj;

import android.database.Cursor;

import com.evroto.xiaohei.database.util.DBbean;

import java.io.Serializable;

public class MeetingBean implements Serializable, DBbean {

	/**
	 * Table name used by every statement, read through getTABLE_NAME().
	 */
	private final String TABLE_NAME = "Meeting";
	/**
	 * Persisted fields default to empty strings, so inserting a new bean stores '' rather than the
	 * text null.
	 */
	private String id = "";
	private String title = "";
	private String createTime = "";
	private String sponsor = "";
	private String meetingContent = "";
	private String meetingRoom = "";
	private String meetingTime = "";
	private String participant = "";
	private String affix = "";
	/**
	 * logCount and lastUpdateTime default to null and have no column. No SQL built here writes or
	 * reads them, so they exist only in memory and in serialized copies.
	 */
	private String logCount;
	private String lastUpdateTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getSponsor() {
		return sponsor;
	}

	public void setSponsor(String sponsor) {
		this.sponsor = sponsor;
	}

	public String getMeetingContent() {
		return meetingContent;
	}

	public void setMeetingContent(String meetingContent) {
		this.meetingContent = meetingContent;
	}

	public String getMeetingRoom() {
		return meetingRoom;
	}

	public void setMeetingRoom(String meetingRoom) {
		this.meetingRoom = meetingRoom;
	}

	public String getMeetingTime() {
		return meetingTime;
	}

	public void setMeetingTime(String meetingTime) {
		this.meetingTime = meetingTime;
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

	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public String getTABLE_NAME() {
		return TABLE_NAME;
	}

	@Override
	public String getCreateSql() {

		// IF NOT EXISTS lets repeated calls succeed; id is the primary key, so inserting an
		// existing id fails.
		return "CREATE TABLE IF NOT EXISTS " + getTABLE_NAME() + " (" + "id"
				+ " TEXT PRIMARY KEY, " + "title" + " TEXT, " + "createTime"
				+ " TEXT, " + "sponsor" + " TEXT, " + "meetingContent"
				+ " TEXT, " + "meetingRoom" + " TEXT, " + "meetingTime"
				+ " TEXT, " + "participant" + " TEXT, " + "affix" + " TEXT ) ";
	}

	@Override
	public String getDropSql() {
		return "DROP TABLE " + getTABLE_NAME();
	}

	@Override
	public String getInsertSql() {

		// Values follow the same nine-column order as the column list, each escaped by quote and
		// wrapped in single quotes.
		String sql = "INSERT INTO " + getTABLE_NAME() + "(" + "id" + ","
				+ "title" + "," + "createTime" + "," + "sponsor" + ","
				+ "meetingContent" + "," + "meetingRoom" + "," + "meetingTime"
				+ "," + "participant" + "," + "affix" + " ) "
				+

				"VALUES (" + "'" + quote(getId()) + "','" + quote(getTitle()) + "','"
				+ quote(getCreateTime()) + "','" + quote(getSponsor()) + "','"
				+ quote(getMeetingContent()) + "','" + quote(getMeetingRoom()) + "','"
				+ quote(getMeetingTime()) + "','" + quote(getParticipant()) + "','"
				+ quote(getAffix()) + "') "

		;

		return sql;
	}

	@Override
	public String getDeleteSql(String sWhrere) {
		// A null or empty condition leaves out WHERE and deletes every meeting.
		String sql = "DELETE FROM " + getTABLE_NAME() + " ";
		if (sWhrere != null && sWhrere.length() > 0) {
			sql += "WHERE " + sWhrere;
		}
		return sql;
	}

	@Override
	public String getSelectSql(String sWhrere, String additional) {
		// Uses the column order parseBean reads; the condition and the extra clause are appended
		// without escaping.
		String sql = "SELECT " + "id" + "," + "title" + "," + "createTime"
				+ "," + "sponsor" + "," + "meetingContent" + "," + "meetingRoom"
				+ "," + "meetingTime" + "," + "participant" + "," + "affix"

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
		// Reads indexes 0 to 8 by position, so it only fits cursors from getSelectSql.
		int i = 0;
		setId(cursor.getString(i++));
		setTitle(cursor.getString(i++));
		setCreateTime(cursor.getString(i++));
		setSponsor(cursor.getString(i++));
		setMeetingContent(cursor.getString(i++));
		setMeetingRoom(cursor.getString(i++));
		setMeetingTime(cursor.getString(i++));
		setParticipant(cursor.getString(i++));
		setAffix(cursor.getString(i++));

	}

	@Override
	public String getUpdateSql(String sWhrere) {
		// Writes title through affix, while id is used only to find the row.
		String sql = "UPDATE " + getTABLE_NAME() + " SET ";

		sql = sql + "title = '" + quote(getTitle()) + "'" + ",";

		sql = sql + "createTime = '" + quote(getCreateTime()) + "'" + ",";

		sql = sql + "sponsor = '" + quote(getSponsor()) + "'" + ",";

		sql = sql + "meetingContent = '" + quote(getMeetingContent()) + "'" + ",";

		sql = sql + "meetingRoom = '" + quote(getMeetingRoom()) + "'" + ",";

		sql = sql + "meetingTime = '" + quote(getMeetingTime()) + "'" + ",";

		sql = sql + "participant = '" + quote(getParticipant()) + "'" + ",";

		sql = sql + "affix = '" + quote(getAffix()) + "'" + " ";

		// The default match uses this bean's id; for example, id a1 gives WHERE id = 'a1'.
		if (sWhrere != null && sWhrere.length() > 0) {
			sql += "WHERE " + sWhrere + " ";
		} else {
			sql = sql + "WHERE " + "id" + " = '" + quote(getId()) + "' ";
		}

		return sql;
	}

	/**
	 * For example, it's becomes it''s, so the literal closes only at the intended quote.
	 */
	private static String quote(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
