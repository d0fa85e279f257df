/*
 * Collects free-text feedback and submits it when the top-bar button is tapped or Enter is
 * released. Submitting runs a background request to "/feedback/create" with type "2" and the text
 * as "idea". On success it clears the field and returns to the previous screen. Non-empty text is
 * carried across instance-state save and restore under KEY_OF_CONTENT.
 */
package com.obmelix.app.activity.feedback;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obmelix.R;
import com.obmelix.app.activity.base.BaseActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.entity.Form;
import com.obmelix.entity.HttpResult;
import com.obmelix.widget.TopBar;

import java.util.HashMap;

import org.json.JSONException;

public final class FeedbackActivity extends BaseActivity {

	private TopBar topBar;
	private EditText editText;

	/**
	 * Bundle key used by onSaveInstanceState and onRestoreInstanceState for the unsent text.
	 */
	private final String KEY_OF_CONTENT = "key of content";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);

		topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setRightButtonText(R.string.submit);
		topBar.setRightButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// editText is read when the button is clicked, and it is assigned further down in
				// onCreate before any click can arrive.
				submit(editText.getText().toString());
			}
		});
		topBar.setTitle(R.string.feedback);

		editText = (EditText) findViewById(R.id.content);
		editText.requestFocus();
		editText.requestFocusFromTouch();
		editText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Reacting only to ACTION_UP submits once per Enter press rather than on both down
				// and up. Returning false lets the EditText still handle the key.
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
					submit(editText.getText().toString());
				}
				return false;
			}
		});

		// Requests the soft keyboard for the focused field as soon as the screen opens.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, 0);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// This runs after onCreate, so editText already exists. A null value, which happens when
		// empty text was not saved, leaves the field unchanged.
		String content = savedInstanceState.getString(KEY_OF_CONTENT);
		if (content != null) {
			editText.setText(content);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		String content = editText.getText().toString();
		// Empty text is not stored, so restoring finds no entry for the key.
		if (!TextUtils.isEmpty(content)) {
			outState.putString(KEY_OF_CONTENT, content);
		}
		super.onSaveInstanceState(outState);
	}

	public void submit(final String content) {
		// Empty input sends no request and shows no progress.
		if (!TextUtils.isEmpty(content)) {
			new AsyncTask<Void, Void, HttpResult>() {

				@Override
				protected void onPreExecute() {
					showProgress(R.string.loading);
				}

				@Override
				protected HttpResult doInBackground(Void... params) {
					HttpResult result = null;
					HashMap<String, String> p = new HashMap<String, String>();
					p.put("type", "2");
					p.put("idea", content);

					Form form = new Form("/feedback/create", p);
					try {
						result = DataCenter.httpRequest(form);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return result;
				}

				@Override
				protected void onPostExecute(HttpResult result) {
					hideProgress();
					// A null or failed result shows no message. The text stays in the field and
					// the screen stays open, so the user can retry.
					if (result != null && result.isSuccess()) {
						showOkMsg(R.string.feedback_success, 1);
						editText.setText("");

						backToPreviousActivity();
					}

					super.onPostExecute(result);
				}
			}.execute();
		}
	}

}
