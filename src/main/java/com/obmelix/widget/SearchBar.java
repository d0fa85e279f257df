/*
 * Builds a single-line search field with an image button after it, styled from the SearchBar
 * attributes for field background, button background, hint and text color. setOnSearchListener
 * makes both a button tap and the Enter key send the current text to the listener.
 * setOnEditTextChangedListener forwards every text change.
 */
package com.obmelix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obmelix.R;

/**
 * 查询框
 * 
 *
 */
public final class SearchBar extends LinearLayout {

	private EditText edit;
	private ImageView btn;

	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// A missing drawable keeps the platform default, and a missing color falls back to black.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SearchBar);
		Drawable editDrawable = typedArray.getDrawable(R.styleable.SearchBar_editBg);
		Drawable btnDrawable = typedArray.getDrawable(R.styleable.SearchBar_buttonBg);
		String hidtStr = typedArray.getString(R.styleable.SearchBar_editHint);
		int editTextColor = typedArray.getColor(R.styleable.SearchBar_editTextColor, Color.BLACK);

		edit = new EditText(context);
		edit.setSingleLine();
		if (editDrawable != null)
			edit.setBackgroundDrawable(editDrawable);

		if (!TextUtils.isEmpty(hidtStr))
			edit.setHint(hidtStr);

		edit.setTextColor(editTextColor);

		// Weight 1 with wrap width lets the field take the row space the button leaves free.
		LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		edit.setLayoutParams(lp);
		edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edit.setGravity(Gravity.CENTER_VERTICAL);
		edit.setPadding(15, 6, 0, 8);
		edit.setTextSize(14);

		btn = new ImageView(context);

		if (btnDrawable != null)
			btn.setBackgroundDrawable(btnDrawable);

		this.setPadding(8, 0, 8, 0);
		this.setGravity(Gravity.CENTER_VERTICAL);
		addView(edit);
		addView(btn);
	}

	private OnSearchListener searchListener;
	private OnEditTextChangedListener editTextChanagedListener;

	/**
	 * The click and key handlers are attached here, not in the constructor, so before this call
	 * neither the button nor Enter does anything.
	 */
	public void setOnSearchListener(OnSearchListener listener) {
		this.searchListener = listener;

		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				searchListener.onSearch(edit.getText().toString());
			}
		});
		edit.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter is consumed on both down and up, but the search fires only on up, so one
				// press searches once.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						searchListener.onSearch(edit.getText().toString());
					}
					return true;
				}
				return false;
			}
		});

	}

	/**
	 * Each call adds another TextWatcher, while the field keeps only the newest listener, so two
	 * calls send every change twice to that listener.
	 */
	public void setOnEditTextChangedListener(OnEditTextChangedListener listener) {
		this.editTextChanagedListener = listener;
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Passes the whole text after the change, not only the changed part.
				editTextChanagedListener.onEditTextChanged(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	public void setHint(String hint) {
		this.edit.setHint(hint);
	}
	
	/**
	 * Setting text this way also reaches a registered change listener.
	 */
	public void setEditText(String hint) {
		this.edit.setText(hint);
	}

	public interface OnSearchListener {
		public void onSearch(String text);
	}

	public interface OnEditTextChangedListener {
		public void onEditTextChanged(String text);
	}
}
