/*
 * Holds one comment and its replies as plain string data. Every field has a setter, but only some
 * have getters: commentId and replyId can be written here and are not read back through this
 * class. The reply list starts empty rather than null, so a caller can add to getaReplyBeans() at
 * once.
 */
package com.evroto.xiaohei.bean;

import java.util.ArrayList;

/**
 * 知识评论，含其回复
 */
public class CommentBean {

	private String id;
	private String content;
	private String createBy;
	private String createTime;
	private String commentId;
	private String replyId;
	private String createName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreateBy() {
		return createBy;
	}

	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public void setReplyId(String replyId) {
		this.replyId = replyId;
	}

	public String getCreateName() {
		return createName;
	}

	public void setCreateName(String createName) {
		this.createName = createName;
	}

	/**
	 * Starts as an empty list. setaReplyBeans swaps in the caller's own list object in its place.
	 */
	private ArrayList<ReplyBean> aReplyBeans = new ArrayList<ReplyBean>();

	public ArrayList<ReplyBean> getaReplyBeans() {
		return aReplyBeans;
	}

	public void setaReplyBeans(ArrayList<ReplyBean> aReplyBeans) {
		this.aReplyBeans = aReplyBeans;
	}

}
