/*
 * Shows a vertical letter strip: one centered TextView lists the letters one per line. A touch is
 * mapped to a letter by splitting the view height evenly among the letters. Down and move report
 * onLetterPressDown, up reports onLetterPressUp, and every touch is consumed. setLetterIndexs
 * swaps the letter array and rebuilds the text.
 */
package com.obmelix.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * iPhone通讯录侧边栏
 *
 */
public final class LetterIndex extends LinearLayout {

	private String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	public LetterIndex(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context);
	}

	public LetterIndex(Context context) {
		super(context);
		setupView(context);
	}

	/**
	 * This runs again for each new letter set; removeAllViews drops the old TextView along with
	 * its touch listener.
	 */
	private void setupView(Context context) {
		removeAllViews();
		setGravity(Gravity.CENTER);
		TextView txt = new TextView(context);
		txt.setGravity(Gravity.CENTER);
		addView(txt);
		txt.setTextSize(14);
		txt.setLineSpacing(6, 1);
		txt.setTextColor(Color.GRAY);
		for (int i = 0; i < LETTERS.length; i++) {
			if (i == 0)
				txt.setText(LETTERS[i]);
			else
				txt.append("\n" + LETTERS[i]);
		}
		txt.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (LETTERS == null || LETTERS.length == 0) {
					return true;
				}
				if (onLetterPressListener == null) {
					return true;
				}
				int y = (int) event.getY();
				// Example: a view 520 tall with 26 letters gives 20 per letter, so a touch at y 45
				// picks index 2, "C".
				int unitHeight = (v.getHeight() / LETTERS.length);
				int index = y / unitHeight;
				// A touch dragged above or below the strip gives an index outside the array; it is
				// ignored but still consumed.
				if (index >= 0 && index < LETTERS.length) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						onLetterPressListener.onLetterPressDown(index, LETTERS[index]);
						break;
					case MotionEvent.ACTION_UP:
						onLetterPressListener.onLetterPressUp(index, LETTERS[index]);
						break;
					case MotionEvent.ACTION_MOVE:
						onLetterPressListener.onLetterPressDown(index, LETTERS[index]);
						break;
					default:
						break;
					}
				}
				return true;
			}
		});
	}

	private OnLetterPressListener onLetterPressListener;

	public void setOnLetterPressListener(OnLetterPressListener onLetterPressListener) {
		this.onLetterPressListener = onLetterPressListener;
	}

	/**
	 * An empty array leaves the text blank, and touches are then consumed without any callback.
	 */
	public void setLetterIndexs(String[] letterIndexs) {
		this.LETTERS = letterIndexs;
		setupView(getContext());
	}

	public interface OnLetterPressListener {
		void onLetterPressDown(int index, String letter);

		void onLetterPressUp(int index, String letter);
	}
}
