/*
 * Holds one trading partner's code and name. It is Serializable, so it can be passed whole between
 * components.
 */
package com.evroto.xiaohei.obj;

import java.io.Serializable;

/**
 * 往来单位; field names are the server's JSON keys (Gson).
 */
public class CompanyBean implements Serializable {

	/**
	 * This is the value sent as companyCode when an order is submitted.
	 */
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
}
