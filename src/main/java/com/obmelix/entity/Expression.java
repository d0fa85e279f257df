/*
 * A placeholder entity with no fields and only a no-argument constructor.
 */
package com.obmelix.entity;

/**
 * One entry of /izy/attitude/get_all. No field is read yet.
 */
public final class Expression {

	public Expression() {
		super();
	}

}
