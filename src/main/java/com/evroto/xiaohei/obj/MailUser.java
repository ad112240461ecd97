/*
 * Holds one recipient's display name, uid and keyword. uid can be set here but has no getter.
 */
package com.evroto.xiaohei.obj;

/**
 * 邮件地址簿中的一个收件人
 */
public class MailUser {

	private String name;
	private String uid;
	private String keyword;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
}
