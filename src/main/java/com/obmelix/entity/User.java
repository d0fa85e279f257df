/*
 * A profile of one user that moves in two forms: JSON text keyed by the annotation names, through
 * toString and the JSON filler, and Java serialization through Serializable. Only id, vyou and
 * follows lack setters; the other fields can be changed on a held object before it is written out
 * again with toString. After Java deserialization attitude is null, because it is transient.
 */
package com.obmelix.entity;

import com.obmelix.util.EntityUtil;

import java.io.Serializable;

/**
 * Each field is filled from and written to the JSON key named in its FieldAnnotation. toString
 * returns that JSON text, which is how the signed-in user is saved under my_self.
 */
public final class User implements Serializable {
	@FieldAnnotation(name = "id")
	private long id;
	/**
	 * The string fields start as "", so their getters return an empty string rather than null
	 * until the record is filled or a setter is given null.
	 */
	@FieldAnnotation(name = "nickname")
	private String nickName = "";
	/**
	 * 1-based index of entities_gender.
	 */
	@FieldAnnotation(name = "gender")
	private int gender;
	@FieldAnnotation(name = "face_s")
	private String faceS = "";
	@FieldAnnotation(name = "face_m")
	private String faceM = "";
	/**
	 * 游记数
	 */
	@FieldAnnotation(name = "vyou")
	private int vyou;
	@FieldAnnotation(name = "follows")
	private int follows;
	@FieldAnnotation(name = "fans")
	private int fans;
	/**
	 * 1 or 3 means the signed-in user follows this user, 3 that both follow each other.
	 */
	@FieldAnnotation(name = "friendship")
	private int friendShip;
	/**
	 * Background image URL.
	 */
	@FieldAnnotation(name = "izy_background")
	private String izyBackground = "";
	/**
	 * Transient because Attitude is not Serializable; it still goes into the JSON text.
	 */
	@FieldAnnotation(name = "attitude")
	private transient Attitude attitude;

	public User() {
		super();
	}

	@Override
	public String toString() {
		// A new text is built on each call, so changes made through setNickName, setFaceS and the
		// other setters appear in whatever is saved afterwards.
		return EntityUtil.entityToJSON(this).toString();
	}

	public long getId() {
		return id;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getFaceS() {
		return faceS;
	}

	public void setFaceS(String faceS) {
		this.faceS = faceS;
	}

	public String getFaceM() {
		return faceM;
	}

	public void setFaceM(String faceM) {
		this.faceM = faceM;
	}

	public int getVyou() {
		return vyou;
	}

	public int getFollows() {
		return follows;
	}

	public int getFans() {
		return fans;
	}

	public void setFans(int fans) {
		this.fans = fans;
	}

	public int getFriendShip() {
		return friendShip;
	}

	public void setFriendShip(int friendShip) {
		this.friendShip = friendShip;
	}

	public String getIzyBackground() {
		return izyBackground;
	}

	public void setIzyBackground(String izyBackground) {
		this.izyBackground = izyBackground;
	}

	public Attitude getAttitude() {
		// This can be null, for example on a copy restored by Java deserialization.
		return attitude;
	}

	public void setAttitude(Attitude attitude) {
		this.attitude = attitude;
	}

}
