/*
 * Watches its own height changes and tells one listener when the soft keyboard appears or goes
 * away, judged against Memory.screenHeight; no call is made until a listener is set.
 */
package com.obmelix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.obmelix.dataaccess.Memory;

/**
 * 根据布局高度变化判断输入法的显示状态
 */
public final class CustomFrameLayout extends LinearLayout {

    private SoftKeyStateChangeListener listener;

    public CustomFrameLayout(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    public void setOnSoftKeyStateChangeListener(SoftKeyStateChangeListener tListener) {
	this.listener = tListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	super.onSizeChanged(w, h, oldw, oldh);
	// 键盘显示
	if (h != Memory.screenHeight && Math.abs(oldh - Memory.screenHeight) < 80 && listener != null) {
	    listener.onSoftKeyStateChange(SoftKeyState.SHOW);
	}
	// 键盘隐藏
	if (Math.abs(h - Memory.screenHeight) < 80 && oldh != Memory.screenHeight && listener != null) {
	    listener.onSoftKeyStateChange(SoftKeyState.HIDE);
	}
    }

    public enum SoftKeyState {
	SHOW /* 显示 */, HIDE /* 隐藏 */
    }

    public interface SoftKeyStateChangeListener {
	public void onSoftKeyStateChange(SoftKeyState state);
    }
}
