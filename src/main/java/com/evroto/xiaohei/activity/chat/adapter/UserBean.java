/*
 * Holds one contacts entry: either a letter group with its users in arrayList, or one user's
 * fields. Only group, arrayList and NAME have getters, so the other user fields can be set but not
 * read here.
 */
package com.evroto.xiaohei.activity.chat.adapter;

import java.util.ArrayList;

/**
 * 通讯录 (T_AD_YH): a letter group (group + arrayList) or one user (ID, NAME, DEPTNAME, DUTY, PYJC).
 */
public class UserBean {

	private String group;
	/**
	 * Used only on group entries; it stays null unless set.
	 */
	private ArrayList<UserBean> arrayList;
	private String ID;
	private String DEPTNAME;
	private String NAME;
	private String DUTY;
	private String PYJC;

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public ArrayList<UserBean> getArrayList() {
		return arrayList;
	}

	public void setArrayList(ArrayList<UserBean> arrayList) {
		this.arrayList = arrayList;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	public void setDEPTNAME(String DEPTNAME) {
		this.DEPTNAME = DEPTNAME;
	}

	public String getNAME() {
		return NAME;
	}

	public void setNAME(String NAME) {
		this.NAME = NAME;
	}

	public void setDUTY(String DUTY) {
		this.DUTY = DUTY;
	}

	public void setPYJC(String PYJC) {
		this.PYJC = PYJC;
	}
}
