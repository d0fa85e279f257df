/*
 * A property object with no fields. Its toString builds a new JSON text through
 * EntityUtil.entityToJSON on every call.
 */
package com.obmelix.entity;

import com.obmelix.util.EntityUtil;

/**
 * The property of a PostcardElement. No field is read yet; toString gives the JSON text that
 * PostcardElement nests.
 */
public final class PostcartPorperty {

	public PostcartPorperty() {
		super();
	}

	@Override
	public String toString() {
		return EntityUtil.entityToJSON(this).toString();
	}

}
