/*
 * A companion record that TouristsParser builds from each JSON object it keeps. uid and nickName
 * also have setters, while profileImg is only read and stays "" until filled.
 */
package com.obmelix.entity;

/**
 * One companion of a post, as an entry of users_at or Memory.tourists. Each field is filled from
 * the JSON key named in its FieldAnnotation.
 */
public final class Tourist {
	/**
	 * This is keyed uid, where User and Friend use the key id.
	 */
	@FieldAnnotation(name = "uid")
	private long uid;
	@FieldAnnotation(name = "nickname")
	private String nickName = "";
	@FieldAnnotation(name = "profile_img")
	private String profileImg = "";

	public Tourist() {
		super();
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getProfileImg() {
		return profileImg;
	}

}
