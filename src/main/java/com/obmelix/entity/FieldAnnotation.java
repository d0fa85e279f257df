/*
 * Runtime retention lets reflection read each field's JSON key name while the app runs.
 */
package com.obmelix.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface FieldAnnotation {
	
	String name() default "";//与json对象键值对的名字相同
	
}
