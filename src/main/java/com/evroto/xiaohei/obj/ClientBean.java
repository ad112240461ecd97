/*
 * Holds one client as plain strings, each with a getter and a setter. No field is checked or
 * converted, so values stay exactly as the caller set them.
 */
package com.evroto.xiaohei.obj;

/**
 * One client row of customer_info: contact name (userName), phones, client id and name (company), status.
 */
public class ClientBean {

	/**
	 * All fields start null until set. An unfilled bean therefore yields null, unlike
	 * EmployeesBean, whose fields default to empty strings.
	 */
	private String id;
	private String name;
	private String mobileNo;
	private String telephoneNo;
	private String clientId;
	private String company;
	private String status;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobileNo() {
		return mobileNo;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public String getTelephoneNo() {
		return telephoneNo;
	}

	public void setTelephoneNo(String telephoneNo) {
		this.telephoneNo = telephoneNo;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
