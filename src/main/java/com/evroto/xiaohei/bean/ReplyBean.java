/*
 * Holds one reply as plain string data, set field by field. Only content, createName and replyName
 * have getters, so only those three are read back through this class.
 */
package com.evroto.xiaohei.bean;

/**
 * 知识评论的一条回复
 */
public class ReplyBean {

	private String id;
	/**
	 * Ties the reply to its comment. CommentBean keeps its replies in a separate list, so this
	 * value and that list are set independently.
	 */
	private String commentId;
	private String content;
	private String createBy;
	private String createName;
	private String createTime;
	private String replyId;
	private String replyName;

	public void setId(String id) {
		this.id = id;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}

	public String getCreateName() {
		return createName;
	}

	public void setCreateName(String createName) {
		this.createName = createName;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setReplyId(String replyId) {
		this.replyId = replyId;
	}

	public String getReplyName() {
		return replyName;
	}

	public void setReplyName(String replyName) {
		this.replyName = replyName;
	}
}
