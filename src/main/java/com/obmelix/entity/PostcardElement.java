/*
 * Holds the focus style, content type, level, allowed operations and nested property of one
 * element. The annotations give the JSON keys, and toString serializes the element through
 * EntityUtil.
 */
package com.obmelix.entity;

import com.obmelix.util.EntityUtil;

public final class PostcardElement {
	@FieldAnnotation(name = "focus_style")
	private int focusStyle;
	/**
	 * The JSON key content_type maps to the field named type, so getType and setType read and
	 * write that key.
	 */
	@FieldAnnotation(name = "content_type")
	private int type;
	@FieldAnnotation(name = "level")
	private int level;
	@FieldAnnotation(name = "allow_oper")
	private int allowOper;
	@FieldAnnotation(name = "property")
	private PostcartPorperty property;
	
	public PostcardElement() {
		super();
	}
	
	@Override
	public String toString() {
		return EntityUtil.entityToJSON(this).toString();
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getFocusStyle() {
		return focusStyle;
	}

	public void setFocusStyle(int focusStyle) {
		this.focusStyle = focusStyle;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getAllowOper() {
		return allowOper;
	}

	public void setAllowOper(int allowOper) {
		this.allowOper = allowOper;
	}

	public PostcartPorperty getProperty() {
		return property;
	}

	public void setProperty(PostcartPorperty property) {
		this.property = property;
	}

}
