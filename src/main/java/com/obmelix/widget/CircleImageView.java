/*
 * Clips the normal ImageView drawing with a circular path that is rebuilt in every onDraw, so
 * changes in size or padding need no extra handling.
 */
package com.obmelix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image clipped to the largest circle centred in its content area.
 */
public final class CircleImageView extends ImageView {

	private final Path clip = new Path();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		clip.reset();
		// For example, a 100x60 view with no padding gets a circle of radius 30 centred at (50,
		// 30).
		clip.addCircle(getPaddingLeft() + w / 2, getPaddingTop() + h / 2, Math.min(w, h) / 2, Path.Direction.CW);
		// Save and restore keep the clip to this view's own drawing.
		int saveCount = canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
