/*
 * Stacks two ImageViews in a FrameLayout so that they draw over each other. The first holds the
 * background and the head picture. The second holds the mask as its background and the shadow as
 * its image. setDefaultImg sets every layer at once and clears the head picture, while each single
 * setter changes one layer.
 */
package com.obmelix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 能够显示3层图像的ImageView，第一层为背景，第二层为当前图，第三层为蒙板
 */
public final class HeadView extends FrameLayout {

    private ImageView imgLayer1;
    private ImageView imgLayer2;

    public HeadView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	this.init(context);
    }

    public HeadView(Context context, AttributeSet attrs) {
	super(context, attrs);
	this.init(context);
    }

    public HeadView(Context context) {
	super(context);
	this.init(context);
    }

    /**
     * Clearing first keeps exactly two children, and layer 2 is added last so it draws on top of
     * layer 1.
     */
    private void init(Context context) {
	this.removeAllViews();
	this.imgLayer1 = new ImageView(context);
	this.addView(this.imgLayer1);
	this.imgLayer2 = new ImageView(context);
	this.addView(this.imgLayer2);
    }

    /** 设置图像资源 */
    public void setDefaultImg(int bgResId, int maskResId, int shadowResId) {
	imgLayer1.setBackgroundResource(bgResId);
	imgLayer1.setImageBitmap(null);
	imgLayer2.setBackgroundResource(maskResId);
	imgLayer2.setImageResource(shadowResId);
    }

    /** 设置背景图片资源 */
    public void setBg(int bgResId) {
	imgLayer1.setBackgroundResource(bgResId);
    }

    /** 设置蒙版资源 */
    public void setMask(int maskResId) {
	imgLayer2.setBackgroundResource(maskResId);
    }

    /** 设置阴影资源 */
    public void setShadow(int shadowResId) {
	imgLayer2.setImageResource(shadowResId);
    }

    public void setHeadImage(Bitmap head) {
	imgLayer1.setImageBitmap(head);
    }

    /**
     * Returns the layer that holds the head picture, so callers can load an image into it
     * directly.
     */
    public ImageView getHead() {
	return imgLayer1;
    }
}
