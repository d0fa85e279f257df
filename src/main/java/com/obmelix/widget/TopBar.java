/*
 * Builds a toolbar on a RelativeLayout whose title and two buttons are created only when a setter
 * first needs them. Each public setter calls a private add method, which builds, styles and adds
 * the child if its field is still null, and then the setter applies the value. Every constructor
 * first runs buildChild, which caches the shadow colours that the add methods read later. The
 * visibility setters never create a child, so they do nothing until another setter for that button
 * has run.
 */
package com.obmelix.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmelix.R;

/**
 * 自定义的界面顶部工具条
 */
public final class TopBar extends RelativeLayout {
	/**
	 * Each child stays null until its add method runs, and the null check there means a second
	 * call reuses the same view instead of adding a duplicate.
	 */
	private TextView txtTitle;
	private ImageView imgTitle;
	private Button btnLeft;
	private Button btnRight;

	/**
	 * These are read once in buildChild and passed to setShadowLayer, so they must be set before
	 * any child is built.
	 */
	private int titleShadow;
	private int btnShadow;

	/**
	 * Sizes are in scaled pixels, the unit TextView.setTextSize(float) takes.
	 */
	private static final int titleSize = 20;
	private static final int btnSize = 12;

	public TopBar(Context context) {
		super(context);
		buildChild(context);
	}

	public TopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildChild(context);
	}

	public TopBar(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		buildChild(context);
	}

	private void buildChild(Context context) {
		// Clears any children already present, so the bar starts empty and shows only the children
		// added lazily.
		removeAllViews();
		setBackgroundResource(R.drawable.bg_topbar);
		// Padding here is in raw pixels, not density-independent units.
		setPadding(5, 5, 5, 5);

		titleShadow = getResources().getColor(R.color.topBarTitleShadow);
		btnShadow = getResources().getColor(R.color.topBarBtnShadow);
	}

	private void addTitleText() {
		if (txtTitle == null) {
			LayoutParams centerLp = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The title is centred in the bar itself, not in the space between the buttons.
			centerLp.addRule(CENTER_IN_PARENT);

			txtTitle = new TextView(getContext());
			txtTitle.setTextSize(titleSize);
			txtTitle.setTextColor(Color.WHITE);
			txtTitle.setShadowLayer(2, 0, 2, titleShadow);
			// The title starts as the app name, and the setTitle overloads overwrite it right
			// after creation.
			txtTitle.setText(R.string.app_name);
			txtTitle.setSingleLine(true);
			// A single line with marquee ellipsizing keeps a long title on one line instead of
			// wrapping it.
			txtTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);

			addView(txtTitle, centerLp);
		}
	}

	private void addTitleImg() {
		if (imgTitle == null) {
			LayoutParams centerLp = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// This uses the same centre rule as the text title, so if both are set, the image and
			// the text occupy the same spot.
			centerLp.addRule(CENTER_IN_PARENT);

			imgTitle = new ImageView(getContext());
			addView(imgTitle, centerLp);
		}
	}

	private void addLeftButton() {
		if (btnLeft == null) {
			LayoutParams leftLp = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			// The button is centred vertically and pinned to the left edge, and addRightButton
			// mirrors this on the right.
			leftLp.addRule(CENTER_VERTICAL);
			leftLp.addRule(ALIGN_PARENT_LEFT);

			btnLeft = new Button(getContext());
			btnLeft.setTextSize(btnSize);
			btnLeft.setTextColor(Color.WHITE);
			btnLeft.setShadowLayer(1, 0, 1, btnShadow);
			// This is the default button look, which setLeftButtonBackground replaces.
			btnLeft.setBackgroundResource(R.drawable.btn);

			addView(btnLeft, leftLp);
		}
	}

	private void addRightButton() {
		if (btnRight == null) {
			LayoutParams rightLp = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			rightLp.addRule(CENTER_VERTICAL);
			rightLp.addRule(ALIGN_PARENT_RIGHT);

			btnRight = new Button(getContext());
			btnRight.setTextSize(btnSize);
			btnRight.setTextColor(Color.WHITE);
			btnRight.setShadowLayer(1, 0, 1, btnShadow);
			btnRight.setBackgroundResource(R.drawable.btn);

			addView(btnRight, rightLp);
		}
	}

	/**
	 * 设置用文字作为标题
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		addTitleText();
		txtTitle.setText(title);
	}

	/**
	 * 设置用文字作为标题
	 * 
	 * @param resid
	 */
	public void setTitle(int resid) {
		addTitleText();
		txtTitle.setText(resid);
	}

	/**
	 * 用图片作为标题
	 * 
	 * @param resid
	 */
	public void setTitleImg(int resid) {
		addTitleImg();
		imgTitle.setImageResource(resid);
	}

	/**
	 * 设置左侧按钮上的文字
	 * 
	 * @param text
	 */
	public void setLeftButtonText(String text) {
		addLeftButton();
		btnLeft.setText(text);
	}

	/**
	 * 设置左侧按钮上的文字
	 * 
	 * @param resid
	 */
	public void setLeftButtonText(int resid) {
		addLeftButton();
		btnLeft.setText(resid);
	}

	/**
	 * 设置左侧按钮的事件
	 * 
	 * @param listener
	 */
	public void setLeftButtonOnClickListener(View.OnClickListener listener) {
		addLeftButton();
		btnLeft.setOnClickListener(listener);
	}

	/**
	 * 设置左侧按钮的背景图
	 * 
	 * @param resid
	 */
	public void setLeftButtonBackground(int resid) {
		addLeftButton();
		btnLeft.setBackgroundResource(resid);
	}

	/**
	 * 设置左侧按钮的逻辑可见性
	 * 
	 * @param visibility
	 */
	public void setLeftButtonVisibility(int visibility) {
		// This only affects a button that already exists; before then the call is ignored, and the
		// button is visible when it is created later.
		if (btnLeft != null) {
			btnLeft.setVisibility(visibility);
		}
	}

	/**
	 * 设置右侧按钮上的文字
	 * 
	 * @param text
	 */
	public void setRightButtonText(String text) {
		addRightButton();
		btnRight.setText(text);
	}

	/**
	 * 设置右侧按钮上的文字
	 * 
	 * @param resid
	 */
	public void setRightButtonText(int resid) {
		addRightButton();
		btnRight.setText(resid);
	}

	/**
	 * 设置右侧按钮的事件
	 * 
	 * @param listener
	 */
	public void setRightButtonOnClickListener(View.OnClickListener listener) {
		addRightButton();
		btnRight.setOnClickListener(listener);
	}

	/**
	 * 设置右侧按钮的背景图
	 * 
	 * @param resid
	 */
	public void setRightButtonBackground(int resid) {
		addRightButton();
		btnRight.setBackgroundResource(resid);
	}

	/**
	 * 设置右侧按钮的逻辑可见性
	 * 
	 * @param visibility
	 */
	public void setRightButtonVisibility(int visibility) {
		// As on the left, this has no effect until a right-button setter has created the button.
		if (btnRight != null) {
			btnRight.setVisibility(visibility);
		}
	}
}
