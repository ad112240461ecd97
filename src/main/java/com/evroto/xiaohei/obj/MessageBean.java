/*
 * Serializable chat message that builds SQL for its own Message table through DBbean. The columns
 * id, send, sendName, type, msg, msgType, affix and time are kept in one order across create,
 * insert, select and parseBean, which reads by position. The TYPE_ and MSGTYPE_ constants give
 * string values for type and msgType, but nothing here checks that the fields hold one of them.
 */
package com.evroto.xiaohei.obj;

import android.database.Cursor;

import com.evroto.xiaohei.database.util.DBbean;

import java.io.Serializable;

public class MessageBean implements Serializable, DBbean {

	/**
	 * A fixed serialVersionUID keeps serialized messages readable while the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 6566856502154056808L;

	private final String TABLE_NAME = "Message";
	/**
	 * Fields start as null, so inserting an unset field stores the text null in quotes, not SQL
	 * NULL.
	 */
	private String id;
	private String send;
	private String sendName;
	/**
	 * relationId has no table column: insert, select and parseBean all skip it, so it lives only
	 * in memory and in serialized copies.
	 */
	private String relationId;
	private String type;
	private String msg;
	private String msgType;
	private String affix;
	private String time;

	/**
	 * String values for the type field.
	 */
	public static final String TYPE_PERSON = "person";
	public static final String TYPE_GROUP = "group";
	public static final String TYPE_DEPT = "dept";

	/**
	 * String values for the msgType field.
	 */
	public static final String MSGTYPE_CONTENT = "content";
	public static final String MSGTYPE_AFFIX = "affix";
	public static final String MSGTYPE_IMAGE = "image";
	public static final String MSGTYPE_SOUNDS = "sounds";
	public static final String MSGTYPE_LOCATION = "location";

	/**
	 * Sets every field, including relationId, which is never persisted to the table.
	 */
	public MessageBean(String id, String send, String sendName,
			String relationId, String type, String msg, String msgType,
			String affix, String time) {
		super();
		this.id = id;
		this.send = send;
		this.sendName = sendName;
		this.relationId = relationId;
		this.type = type;
		this.msg = msg;
		this.msgType = msgType;
		this.affix = affix;
		this.time = time;
	}

	/**
	 * Leaves every field null; fill it through the setters or parseBean.
	 */
	public MessageBean() {
		super();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSend() {
		return send;
	}

	public void setSend(String send) {
		this.send = send;
	}

	public String getSendName() {
		return sendName;
	}

	public void setSendName(String sendName) {
		this.sendName = sendName;
	}

	public String getRelationId() {
		return relationId;
	}

	public void setRelationId(String relationId) {
		this.relationId = relationId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getAffix() {
		return affix;
	}

	public void setAffix(String affix) {
		this.affix = affix;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public String getCreateSql() {
		// IF NOT EXISTS lets repeated calls succeed; id is the primary key, so inserting a
		// duplicate id fails.
		return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + "id"
				+ " TEXT PRIMARY KEY, " + "send" + " TEXT, " + "sendName"
				+ "  TEXT, " + "type" + "  TEXT," + "msg" + "  TEXT, "
				+ "msgType" + "  TEXT, " + "affix" + "  TEXT, " + "time"
				+ " TEXT) ";
	}

	@Override
	public String getDropSql() {
		return "DROP TABLE " + TABLE_NAME;
	}

	@Override
	public String getInsertSql() {

		// Values are listed in column order, each escaped by quote and wrapped in single quotes.
		String sql = "INSERT INTO " + TABLE_NAME + "(" + "id" + ","
				+ "send" + "," + "sendName" + "," + "type" + "," + "msg" + ","
				+ "msgType" + "," + "affix" + "," + "time" + " ) " +

				"VALUES (" + "'" + quote(getId()) + "','" + quote(getSend()) + "','"
				+ quote(getSendName()) + "','" + quote(getType()) + "','" + quote(getMsg()) + "','"
				+ quote(getMsgType()) + "','" + quote(getAffix()) + "','" + quote(getTime())
				+ "') "

		;

		return sql;
	}

	@Override
	public String getDeleteSql(String sWhrere) {
		// A null or empty condition removes every message.
		String sql = "DELETE FROM " + TABLE_NAME + " ";
		if (sWhrere != null && sWhrere.length() > 0) {
			sql += "WHERE " + sWhrere;
		}
		return sql;
	}

	@Override
	public String getSelectSql(String sWhrere, String additional) {
		// The column order matches parseBean; the condition and the extra clause, such as ORDER BY
		// time, go in unescaped.
		String sql = "SELECT " + "id" + "," + "send" + "," + "sendName" + ","
				+ "type" + "," + "msg" + "," + "msgType" + "," + "affix" + ","
				+ "time" + " FROM " + TABLE_NAME + " ";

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
		// Reads indexes 0 to 7 in select order and leaves relationId unchanged.
		int i = 0;
		setId(cursor.getString(i++));
		setSend(cursor.getString(i++));
		setSendName(cursor.getString(i++));
		setType(cursor.getString(i++));
		setMsg(cursor.getString(i++));
		setMsgType(cursor.getString(i++));
		setAffix(cursor.getString(i++));
		setTime(cursor.getString(i++));
	}

	@Override
	public String getUpdateSql(String sWhrere) {
		return "";

	}

	/**
	 * Doubles single quotes, so don't becomes don''t.
	 */
	private static String quote(String value) {
		return value == null ? null : value.replace("'", "''");
	}

}
