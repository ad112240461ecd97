/*
 * Carries one message-list row as plain data, set by the caller.
 */
package com.evroto.xiaohei.bean;

/**
 * One row of the home screen's message list: label, tip category, unread count, icon drawable id.
 */
public class TaskBean {

	private String name;
	private String type;
	/**
	 * count is kept as text, so it is shown as given and is not checked as a number.
	 */
	private String count;
	/**
	 * Despite its name, imageUrl holds an int drawable resource id.
	 */
	private int imageUrl;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public int getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(int imageUrl) {
		this.imageUrl = imageUrl;
	}
}
