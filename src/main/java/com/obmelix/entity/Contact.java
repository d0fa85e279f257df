/*
 * A contact record that is written through its setters and read out as JSON text. type, eMail and
 * telPhone have no getters, so the text built by toString is the only place their values show up
 * again.
 */
package com.obmelix.entity;

import com.obmelix.util.EntityUtil;

/**
 * A phone contact. toString returns the JSON text of the annotated fields, which is how a picked
 * contact is kept in Memory.tourists.
 */
public final class Contact {
	@FieldAnnotation(name = "id")
	private int id;
	@FieldAnnotation(name = "nickname")
	private String nickName = "";
	@FieldAnnotation(name = "pic_id")
	private int picId;
	@FieldAnnotation(name = "type")
	private String type = "";
	@FieldAnnotation(name = "email")
	private String eMail = "";
	@FieldAnnotation(name = "phone")
	private String telPhone = "";

	public Contact() {
		super();
	}

	@Override
	public String toString() {
		// A new text is built on every call, so it reflects the latest setter values. The string
		// fields start as "" and are never null unless a setter is given null.
		return EntityUtil.entityToJSON(this).toString();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public int getPicId() {
		return picId;
	}

	public void setPicId(int picId) {
		this.picId = picId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void seteMail(String eMail) {
		this.eMail = eMail;
	}

	public void setTelPhone(String telPhone) {
		this.telPhone = telPhone;
	}

}
