/*
 * Holds one memo as plain strings. It is Serializable, so it can be passed whole between
 * components.
 */
package com.evroto.xiaohei.obj;

import java.io.Serializable;

/**
 * 备忘
 */
public class TodoBean implements Serializable {

	private String id;
	private String title;
	private String createTime;
	private String status;
	/**
	 * page can be set but has no getter, so it is not read back through this class.
	 */
	private String page;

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

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setPage(String page) {
		this.page = page;
	}
}
