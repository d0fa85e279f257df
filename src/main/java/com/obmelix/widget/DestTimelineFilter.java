/*
 * Shows a row of five equally wide filter buttons, each tagged with a type string. The button for
 * the current type is disabled so that it reads as selected. A click selects the tapped button and
 * then passes its tag to the listener. updateItemStatus can also be called from outside to change
 * the selection without notifying anyone.
 */
package com.obmelix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obmelix.R;

import java.util.ArrayList;

public final class DestTimelineFilter extends LinearLayout {

	private ArrayList<Button> items;
	private OnFilterChangeListener onFilterChangeListener;

	/**
	 * The tag is read as the type, so every button must carry a tag, and addItemView always sets
	 * one.
	 */
	private final OnClickListener itemClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String type = v.getTag().toString();
			updateItemStatus(type);

			if (onFilterChangeListener != null) {
				onFilterChangeListener.onFilterChange(type);
			}
		}
	};

	private static final LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(1,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	public DestTimelineFilter(Context context, AttributeSet attrs) {
		super(context, attrs);
		items = new ArrayList<Button>();
		initializeItems(context);
	}

	public DestTimelineFilter(Context context) {
		super(context);
		items = new ArrayList<Button>();
		initializeItems(context);
	}

	private void initializeItems(Context context) {
		items.clear();
		removeAllViews();

		// Width 1 with weight 1 makes the buttons share the row width equally.
		itemParams.weight = 1;

		addItemView(context, R.drawable.btn_tm1, "");
		addItemView(context, R.drawable.btn_tm3, "3");
		addItemView(context, R.drawable.btn_tm2, "5");
		addItemView(context, R.drawable.btn_tm4, "6");
		addItemView(context, R.drawable.btn_tm5, "8");

		// Starts with the button tagged with the empty string disabled, so the first button is
		// selected before any click.
		updateItemStatus("");
	}

	private void addItemView(Context context, int bgResId, String tag) {
		Button btn = new Button(context);
		btn.setBackgroundResource(bgResId);
		btn.setLayoutParams(itemParams);
		btn.setTag(tag);
		btn.setOnClickListener(itemClick);
		addView(btn);
		items.add(btn);
	}

	/**
	 * A type that matches no tag leaves every button enabled.
	 */
	public void updateItemStatus(String type) {
		for (Button btn : items) {
			btn.setEnabled(!btn.getTag().toString().equals(type));
		}
	}

	public void setOnFilterChangeListener(OnFilterChangeListener onFilterChangeListener) {
		this.onFilterChangeListener = onFilterChangeListener;
	}

	public interface OnFilterChangeListener {
		void onFilterChange(String type);
	}
}
