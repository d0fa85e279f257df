/*
 * Holds one postcard template: a numeric id, an integer type, a thumbnail string and a JSON array
 * of elements, each field tagged with the key named in its annotation; toString renders the object
 * through EntityUtil.entityToJSON.
 */
package com.obmelix.entity;

import com.obmelix.util.EntityUtil;

import org.json.JSONArray;

public final class PostcardModel {
	/**
	 * 则是数据库的key
	 */
	@FieldAnnotation(name = "id")
	private Long id;

	/**
	 * 模板类型
	 */
	@FieldAnnotation(name = "type")
	private int type;

	/**
	 * 模板缩略图
	 */
	@FieldAnnotation(name = "thumb_pic")
	private String thumbPic;

	/**
	 * elements的键值对
	 */
	@FieldAnnotation(name = "elements")
	private JSONArray elements;

	@Override
	public String toString() {
		return EntityUtil.entityToJSON(this).toString();
	}

	/**
	 * Unboxes the Long field, so calling this before any id is set throws NullPointerException.
	 */
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getThumbPic() {
		return thumbPic;
	}

	public void setThumbPic(String thumbPic) {
		this.thumbPic = thumbPic;
	}

	public JSONArray getElements() {
		return elements;
	}

	public void setElements(JSONArray elements) {
		this.elements = elements;
	}

}
