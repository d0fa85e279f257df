/*
 * Draws a round button at the bottom-left that fans five menu items out on a diagonal. Items slide
 * in with an elastic bounce and leave by sliding and fading with staggered delays. isVisibility
 * holds the expanded state, and both the start button's click and any press on the layout read it
 * to choose between expanding and collapsing. Picking an item fades the titles, enlarges the
 * chosen item, then stores a type code in Memory.submit_timeline_type and calls onItemClick. Only
 * the two-argument constructor builds the children; the one-argument constructor leaves the layout
 * empty.
 */
package com.obmelix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.dataaccess.Memory;

public final class BloomButton extends RelativeLayout {
	/**
	 * Sets how many items are built and animated. menuTitles and menuIcons each need at least this
	 * many entries.
	 */
	private static final int ITEM_COUNT = 5;
	private static final double angleUnit = 18.0;
	/**
	 * Read once when the class loads, so it uses Memory.screenWidth as it was at that moment.
	 */
	private static final int radius = Memory.screenWidth * 3 / 5;
	
	/**
	 * Entries pair by index with menuIcons, and the same index selects the type code in hideAnim.
	 */
	private static final int[] menuTitles
			= {R.string.menu_title1, R.string.menu_title5, R.string.menu_title6, R.string.menu_title2, R.string.menu_title4};
	private static final int[] menuIcons
			= {R.drawable.menu_m1, R.drawable.menu_m5, R.drawable.menu_m6, R.drawable.menu_m2, R.drawable.menu_m4};

	/**
	 * Milliseconds added per item to stagger start offsets. DURATION is the base length, in
	 * milliseconds, of every animation.
	 */
	private static final int DALAY_UNIT = 20;
	private static final int DURATION = 300;

	private OnBloomButtonCallback listener;

	private ImageButton startBtn;
	private AbsoluteLayout subLayout;
	private ViewGroup[] itemLayouts = new ViewGroup[ITEM_COUNT];
	/**
	 * True from expandAnim until collapseAnim or hideAnim. Those methods clear it when their
	 * animations start, not when they end.
	 */
	private boolean isVisibility = false;
	/**
	 * itemHeight1 and itemHeight2 are the heights of the small and large ball images.
	 * subLayoutHeight is derived from the small one.
	 */
	private int itemHeight1, itemHeight2, subLayoutHeight;
	private ElasticInterpolator inter;

	public interface OnBloomButtonCallback {
		public void onItemClick();
		public void onExpand();
		public void onCollapse();
	}

	public BloomButton(Context context) {
		super(context);
	}

	public BloomButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The bitmaps are decoded only to read their heights and are recycled right away.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_menu_sball);
		itemHeight1 = bitmap.getHeight();
		bitmap.recycle();
		
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_menu_lball);
		itemHeight2 = bitmap.getHeight();
		bitmap.recycle();

		subLayout = new AbsoluteLayout(context);
		subLayout.setVisibility(RelativeLayout.GONE);
		// With a 60 px small ball, this is (60 - 5) * 5 + 50 = 325.
		subLayoutHeight = (itemHeight1 - 5) * ITEM_COUNT + 50;
		inter = new ElasticInterpolator();

		for (int i = 0; i < ITEM_COUNT; i++) {
			final FrameLayout menuLayout = (FrameLayout) View.inflate(context, R.layout.bloom_item, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Each item steps right by three quarters of a ball and down by one ball. With a 60 px
			// ball, item 2 sits at x = 45 * 2 + 15 = 105 and y = 130.
			int marginLeft = itemHeight1 * 3 / 4 * i + 15;
			int y = i * itemHeight1 + 10;
			lp.setMargins(marginLeft, 0, 0, 0);
			menuLayout.setLayoutParams(lp);

			TextView titleView = (TextView) menuLayout.getChildAt(0);
			titleView.setText(menuTitles[i]);
			LinearLayout wrapper = (LinearLayout) menuLayout.getChildAt(1);
			ImageView iconView = (ImageView) wrapper.getChildAt(0);
			iconView.setImageResource(menuIcons[i]);
			AbsoluteLayout.LayoutParams alp = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT,
					 AbsoluteLayout.LayoutParams.WRAP_CONTENT, marginLeft, y);
			subLayout.addView(menuLayout, alp);
			itemLayouts[i] = menuLayout;
			// The tag carries the index, which the click handler parses back to pick the item.
			menuLayout.setTag(new Integer(i));
			menuLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					int position = Integer.parseInt(v.getTag().toString());
					hideAnim(position);
				}
			});
		}
		LayoutParams lp1 = new LayoutParams(LayoutParams.FILL_PARENT, subLayoutHeight);
		lp1.addRule(ALIGN_PARENT_BOTTOM);
		lp1.addRule(ALIGN_PARENT_LEFT);

		// The sub layout is added before the start button, so the button draws above the items.
		this.addView(subLayout, lp1);

		startBtn = new ImageButton(context);
		startBtn.setBackgroundResource(R.drawable.bg_menu_lball);
		startBtn.setImageResource(R.drawable.menu_add);
		startBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isVisibility)
					collapseAnim();
				else
					expandAnim();
			}
		});
		LayoutParams lp2 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		lp2.addRule(ALIGN_PARENT_BOTTOM);
		lp2.addRule(ALIGN_PARENT_LEFT);
		this.addView(startBtn, lp2);
	}

	
	public void setOnBloomButtonCallback(OnBloomButtonCallback listener) {
		this.listener = listener;
	}
	
	/**
	 * 展开动画
	 */
	private void expandAnim() {
		RotateAnimation rAnim1 = new RotateAnimation(0.0f, 720.0f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rAnim1.setDuration(DURATION);
		startBtn.startAnimation(rAnim1);//开始旋转动画

		for (int i = 0; i < ITEM_COUNT; i++) {
			final ViewGroup vg = itemLayouts[i];
			final View titleView = vg.getChildAt(0);
			// Staggers the items, so item 4 starts 80 ms after item 0.
			int offset = i * DALAY_UNIT;
			int marginLeft = itemHeight1 * 3 / 4 * i - 5;
			int y = subLayoutHeight - i * itemHeight1 - itemHeight2 - 5;
			// Each item starts displaced by (-marginLeft, y) and slides to its laid-out place.
			// With 60 and 80 px balls and a height of 325, item 0 starts 5 px right and 240 px
			// down.
			TranslateAnimation tAnim = new TranslateAnimation(-marginLeft, 0, y, 0);
			tAnim.setInterpolator(inter);
			tAnim.setDuration(DURATION + 150);
			tAnim.setStartOffset(offset);//延迟时间
			vg.startAnimation(tAnim);
			final AlphaAnimation tAnim3 = new AlphaAnimation(0, 1.0f);
			tAnim3.setDuration(DURATION);
			// Titles fade in only after their item finishes sliding.
			tAnim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					titleView.startAnimation(tAnim3);
					titleView.setVisibility(View.VISIBLE);
				}
			});
		}

		// The sub layout is shown at once so the delayed animations are visible. The flag and the
		// callback do not wait for the animations.
		subLayout.setVisibility(RelativeLayout.VISIBLE);
		isVisibility = true;
		if (listener != null)
			listener.onExpand();
	}

	/**
	 * 收缩动画
	 */
	private void collapseAnim() {
		RotateAnimation rAnim1 = new RotateAnimation(0.0f, -720.0f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rAnim1.setDuration(DURATION);
		// The button spin waits one DURATION so it follows the title fade.
		rAnim1.setStartOffset(DURATION);
		startBtn.startAnimation(rAnim1);

		for (int i = 0; i < ITEM_COUNT; i++) {
			final ViewGroup vg = itemLayouts[i];
			final View titleView = vg.getChildAt(0);
			// Offsets run in reverse: item 4 starts at (5 + 2 - 4) * 20 + 300 = 360 ms and item 0
			// at 440 ms, so the last item leaves first.
			int offset = (ITEM_COUNT + 2 - i) * DALAY_UNIT + DURATION;

			final AlphaAnimation tAnim = new AlphaAnimation(1, 0);
			tAnim.setDuration(DURATION);
			tAnim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					titleView.setVisibility(View.GONE);
				}
			});
			titleView.startAnimation(tAnim);

			// Each animation keeps its own interpolator, and the fade starts as the slide ends, at
			// offset + DURATION.
			AnimationSet set = new AnimationSet(false);
			int marginLeft = itemHeight1 * 3 / 4 * i - 5;
			int y = subLayoutHeight - i * itemHeight1 - itemHeight2 - 5;
			TranslateAnimation tAnim2 = new TranslateAnimation(0, -marginLeft, 0, y);
			tAnim2.setDuration(DURATION);
			tAnim2.setStartOffset(offset);
			AlphaAnimation aAnim = new AlphaAnimation(1.0f, 0);
			aAnim.setDuration(DURATION * 1);
			aAnim.setStartOffset(offset + DURATION);
			set.addAnimation(tAnim2);
			set.addAnimation(aAnim);
			vg.startAnimation(set);

			// Item 0 starts its slide latest, so the end of that slide hides the whole sub layout.
			if (i == 0) {
				tAnim2.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						subLayout.setVisibility(RelativeLayout.GONE);
					}
				});
			}
		}
		// The state and the callback change immediately, before the animations run.
		isVisibility = false;
		if (listener != null)
			listener.onCollapse();
	}

	/**
	 * 展开后选择后的动画
	 */
	private void hideAnim(final int poistion) {
		RotateAnimation rAnim1 = new RotateAnimation(0.0f, -720.0f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rAnim1.setDuration(DURATION);
		startBtn.startAnimation(rAnim1);

		// Every item fades its title over half a DURATION and spins its icon back. Only the chosen
		// item then grows threefold and fades.
		for (int i = 0; i < ITEM_COUNT; i++) {
			ViewGroup vg = itemLayouts[i];
			final View iconView = vg.getChildAt(1);
			final View titleView = vg.getChildAt(0);
			final AlphaAnimation tAnim = new AlphaAnimation(1, 0);
			tAnim.setDuration(DURATION / 2);
			tAnim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					titleView.setVisibility(View.GONE);
				}
			});
			titleView.startAnimation(tAnim);
			RotateAnimation rAnim = new RotateAnimation(720.0f, 0.0f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			rAnim.setDuration(DURATION);
			iconView.startAnimation(rAnim);
		}

		final ViewGroup vg = itemLayouts[poistion];

		AnimationSet set = new AnimationSet(false);
		// Scaling pivots at 30% of the item's width and height, near its top-left corner.
		ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 3.0f,
				1.0f, 3.0f, Animation.RELATIVE_TO_SELF, 0.3f,
				Animation.RELATIVE_TO_SELF, 0.3f);
		scaleAnim.setDuration(DURATION);
		AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
		alphaAnim.setDuration(DURATION);
		set.addAnimation(scaleAnim);
		set.addAnimation(alphaAnim);
		vg.startAnimation(set);
		set.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// The type code is written only when a listener is set. Positions 0 to 4 map to 1, 3,
			// 4, 5 and 6.
			public void onAnimationEnd(Animation animation) {
				subLayout.setVisibility(RelativeLayout.GONE);
				if (listener != null) {
					switch (poistion) {
					case 0:
						Memory.submit_timeline_type = 1;
						break;
					case 1:
						Memory.submit_timeline_type = 3;
						break;
					case 2:
						Memory.submit_timeline_type = 4;
						break;
					case 3:
						Memory.submit_timeline_type = 5;
						break;
					case 4:
						Memory.submit_timeline_type = 6;
						break;
					case 5:
						Memory.submit_timeline_type = 6;
						break;
					case 6:
						Memory.submit_timeline_type = 7;
						break;
					}
					listener.onItemClick();
				}
			}
		});
		// The flag is cleared before the animation ends, and onCollapse is not called on this
		// path.
		isVisibility = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		// While expanded, a press anywhere collapses the menu and consumes the event.
		if (MotionEvent.ACTION_DOWN == event.getAction() && isVisibility) {
			collapseAnim();
			ret = true;
		} else {
			ret = super.onTouchEvent(event);
		}
		return ret;
	}
	
	
	/**
	 * Elastic ease-out: the value overshoots 1 and oscillates around it, with the swing shrinking
	 * as 2^(-10t), and ends exactly at 1.
	 */
	class ElasticInterpolator implements Interpolator {
		private float amplitude = 1;
		private float period = 0.3f;

		public ElasticInterpolator() {
		}

		public float getInterpolation(float time) {
			return out(time, amplitude, period);
		}

		private float out(float t, float a, float p) {
			float s;
			if (t == 0)
				return 0;
			if (t >= 1)
				return 1;
			if (p == 0)
				p = 0.4f;
			// Amplitudes below 1 are raised to 1 with a phase shift of p/4. With the default a =
			// 1, the asin branch gives the same shift, since asin(1) * p / 2π = p/4. For t = 0.5
			// and p = 0.3, the result is 1 + 0.03125 * sin(5π/6) ≈ 1.016.
			if (a == 0 || a < 1) {
				a = 1;
				s = p / 4;
			} else {
				s = (float) (Math.asin(1 / a) * (p / (2 * Math.PI)));
			}
			return (float) (a * Math.pow(2, -10 * t) * Math.sin((t - s) * (2 * Math.PI) / p) + 1);
		}
	}
}
