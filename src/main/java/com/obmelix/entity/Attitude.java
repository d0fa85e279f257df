/*
 * Holds one attitude record (tid, sub type, user id and creation time). Each field's annotation
 * names its JSON key, and toString serializes the object through EntityUtil.entityToJSON.
 */
package com.obmelix.entity;

import com.obmelix.util.EntityUtil;

public final class Attitude {
	@FieldAnnotation(name = "tid")
	protected Long tid;
	/**
	 * Unlike the Long fields, which stay null when unset, subType is a primitive and defaults to
	 * 0.
	 */
	@FieldAnnotation(name = "sub_type")
	protected int subType;
	@FieldAnnotation(name = "uid")
	protected Long uid;
	@FieldAnnotation(name = "create_time")
	protected Long createTime;
	
	public Attitude() {
		super();
	}
	
	@Override
	public String toString() {
		return EntityUtil.entityToJSON(this).toString();
	}
	
	public Long getTid() {
		return tid;
	}
	
	public int getSubType() {
		return subType;
	}
	
	public Long getUid() {
		return uid;
	}
	
	public Long getCreateTime() {
		return createTime;
	}

	public void setTid(Long tid) {
		this.tid = tid;
	}
	
	public void setSubType(int subType) {
		this.subType = subType;
	}
	
	public void setUid(Long uid) {
		this.uid = uid;
	}
	
	public void setCreateTime(Long createTime) {
		this.createTime = createTime;
	}
	
}
