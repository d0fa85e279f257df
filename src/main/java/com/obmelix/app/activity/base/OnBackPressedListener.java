/*
 * Lets an activity answer whether it handled a back press itself.
 */
package com.obmelix.app.activity.base;

public interface OnBackPressedListener {
	boolean backPressed();
}
