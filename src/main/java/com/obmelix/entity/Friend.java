/*
 * A read-only record of another user, with getters only. The string fields start as "" and the
 * numbers as 0 until the record is filled.
 */
package com.obmelix.entity;

/**
 * A user found near a position or by shaking. Each field is filled from the JSON key named in its
 * FieldAnnotation.
 */
public final class Friend {
	/**
	 * The JSON key is id, while the field is named uid.
	 */
	@FieldAnnotation(name = "id")
	private long uid;
	@FieldAnnotation(name = "nickname")
	private String nickName = "";
	@FieldAnnotation(name = "face_m")
	private String face = "";
	@FieldAnnotation(name = "lat")
	private double la;
	@FieldAnnotation(name = "lng")
	private double lo;
	/**
	 * Unix seconds.
	 */
	@FieldAnnotation(name = "create_time")
	private long createTime;
	@FieldAnnotation(name = "friendship")
	private int friendShip;

	public Friend() {
		super();
	}

	public long getUid() {
		return uid;
	}

	public String getNickName() {
		return nickName;
	}

	public String getFace() {
		return face;
	}

	public double getLa() {
		return la;
	}

	public double getLo() {
		return lo;
	}

	public long getCreateTime() {
		return createTime;
	}

	public int getFriendShip() {
		return friendShip;
	}

}
