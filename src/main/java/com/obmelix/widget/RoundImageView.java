/*
 * Clips the ImageView's drawing to a rounded rectangle of its content area, rebuilt on every draw
 * so that size and padding changes are followed.
 */
package com.obmelix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image with rounded corners.
 */
public final class RoundImageView extends ImageView {

	/** Corner radius in dp. */
	private static final float RADIUS = 5;

	private final Path clip = new Path();
	private final RectF rect = new RectF();
	private final float radius;

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The radius is converted once from dp to pixels: for example, 5 dp at a density of 2
		// gives 10 px corners.
		radius = RADIUS * context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		rect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		clip.reset();
		clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
		// The saved state is restored after drawing, so the clip does not carry over to later
		// drawing on the same canvas.
		int saveCount = canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
