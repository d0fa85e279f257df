/*
 * Animates a row of dots with a timer. Every delay ms a background task posts a message and
 * advances currentIndex, wrapping to 0 after count - 1. The handler then paints the dot at
 * currentIndex with the second resource and the rest with the first. setPointResources should come
 * before startLoading, since the dots get no image until the first tick.
 */
package com.obmelix.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 加载中效果
 */
public final class LoadingPoints extends LinearLayout {

	private final ArrayList<ImageView> points = new ArrayList<ImageView>();
	/** Made by startLoading, as a cancelled timer cannot schedule again; its thread ends at stopLoading. */
	private Timer timer;
	private int delay = 800;
	private int count = 4;

	/** 点的资源 */
	private int imgResId1, imgResId2;
	/** 当前点的索引值 */
	private volatile int currentIndex;

	/**
	 * Built on the thread that creates the view, so handleMessage runs there and can change the
	 * ImageViews, which the timer thread does not touch.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int i = 0;
			for (ImageView v : points) {
				v.setImageResource(i != currentIndex ? imgResId1 : imgResId2);
				i++;
			}
		}
	};

	private static final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	public LoadingPoints(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context);
	}

	public LoadingPoints(Context context) {
		super(context);
		setupView(context);
	}

	private void setupView(Context context) {
		lp.weight = 1;
		lp.leftMargin = 5;
		lp.rightMargin = 5;

		removeAllViews();
		points.clear();
		// With count 4, four dots are added, each taking an equal share of the width.
		for (int i = 0; i < count; i++) {
			ImageView v = new ImageView(context);
			addView(v, lp);
			points.add(v);
		}
	}

	/** 设置组件资源 */
	public void setPointResources(int ig1, int img2) {
		this.imgResId1 = ig1;
		this.imgResId2 = img2;
	}

	/** 设置点数 */
	public void setPointCount(int count) {
		this.count = count;
		setupView(getContext());
	}

	/** 开始加载 */
	public void startLoading() {
		currentIndex = 0;
		// With count 0 no task is scheduled, so the dots stay as they are.
		if (count > 0) {
			if (timer == null)
				timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(0);
					currentIndex++;
					if (currentIndex >= count)
						currentIndex = 0;
				}
			}, delay, delay);
		}
	}

	/** 停止加载 */
	public void stopLoading() {
		if (timer != null)
			timer.cancel();
		timer = null;
	}
}
