/*
 * Pairs a follow-up method's display label with the value submitted for it. Both start null until
 * set.
 */
package com.evroto.xiaohei.obj;

/**
 * 跟进方式：显示名和提交值
 */
public class FollowUpMethodBean {

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
