/*
 * One message or feed item. Each annotated field names its JSON key, sender is a nested User and
 * fans stays a raw JSONArray. toString serializes the item through EntityUtil.
 */
package com.obmelix.entity;

import com.obmelix.util.EntityUtil;

import org.json.JSONArray;

public final class Msg {
	@FieldAnnotation(name = "name")
	protected String name;// 消息类型名字
	@FieldAnnotation(name = "create_time")
	protected Long createTime;
	@FieldAnnotation(name = "data")
	protected String data;
	@FieldAnnotation(name = "sender")
	protected User sender;
	/**
	 * isNew is a primitive, so it reads false when absent, while the Long create time stays null.
	 */
	@FieldAnnotation(name = "isNew")
	protected boolean isNew;
	@FieldAnnotation(name = "fans")
	protected JSONArray fans;
	
	public Msg() {
		super();
	}
	
	@Override
	public String toString() {
		return EntityUtil.entityToJSON(this).toString();
	}
	
	public String getName() {
		return name;
	}
	
	public Long getCreateTime() {
		return createTime;
	}
	
	public String getData() {
		return data;
	}
	
	public void setData(String data) {
		this.data = data;
	}
	
	public User getSender() {
		return sender;
	}
	
	public boolean isNew() {
		return isNew;
	}
	
	public JSONArray getFans() {
		return fans;
	}
	
	public void setFans(JSONArray fans) {
		this.fans = fans;
	}

}
