/*
 * A read-only record of one comment, with getters only and no setters. content starts as "" rather
 * than null until it is filled, while id and createTime stay 0 if their keys are never set.
 */
package com.obmelix.entity;

import java.io.Serializable;

/**
 * Each field is filled from the JSON key named in its FieldAnnotation.
 */
public final class Comment implements Serializable {
	@FieldAnnotation(name = "id")
	private long id;
	@FieldAnnotation(name = "user")
	private User user;
	/**
	 * The user replied to; null for a plain comment.
	 */
	@FieldAnnotation(name = "to_user")
	private User toUser;
	@FieldAnnotation(name = "content")
	private String content = "";
	/**
	 * Unix seconds.
	 */
	@FieldAnnotation(name = "create_time")
	private long createTime;

	public Comment() {
		super();
	}

	public long getId() {
		return id;
	}

	public User getUser() {
		return user;
	}

	public User getToUser() {
		return toUser;
	}

	public String getContent() {
		return content;
	}

	public long getCreateTime() {
		return createTime;
	}

}
