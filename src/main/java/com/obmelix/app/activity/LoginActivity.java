/*
 * Login screen that takes an account and password, or hands off to a third-party connect page, and
 * ends every successful path in loginSucceed. Password login runs LoginTask, which posts the
 * credentials, stores the token in Memory and calls verifyAction and getBindAction; it returns an
 * error text that is empty on success. The connect path receives a token in onActivityResult and
 * runs VerifyTask, which continues only if Memory.mSelf is set afterwards.
 */
package com.obmelix.app.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.obmelix.R;
import com.obmelix.app.activity.base.BaseActivity;
import com.obmelix.app.activity.guide.GuideActivity;
import com.obmelix.app.activity.timeline.HomeTimelineActivity;
import com.obmelix.app.activity.web.ConnectActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.Form;
import com.obmelix.entity.HttpResult;
import com.obmelix.util.DataReporter;
import com.obmelix.util.Log;
import com.obmelix.widget.TopBar;

import java.util.HashMap;

public final class LoginActivity extends BaseActivity {
	private static final int REQUEST_CONNECT = 1;
	
	private EditText inputEmail;
	private EditText inputPwd;

	private static final String TAG = "LoginActivity";
	
	private boolean isLoginingNow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		TopBar topBar = (TopBar)findViewById(R.id.topBar);
		topBar.setTitleImg(R.drawable.logo_main);

		topBar.setLeftButtonText(R.string.cancel);
		topBar.setLeftButtonOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backToPreviousActivity();
			}
		});

		topBar.setRightButtonText(R.string.register);
		topBar.setRightButtonOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(RegisterActivity.class.getName());
			}
		});

		inputEmail = (EditText) findViewById(R.id.inputEmail);
		inputPwd = (EditText) findViewById(R.id.inputPwd);

		// After a restart, loadSharedPreferences finds no stored password, so only the account is
		// prefilled.
		inputEmail.setText(Memory.loginAcc);
		inputPwd.setText(Memory.loginPwd);

		inputPwd.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The event is consumed only when Enter is released, so other keys still reach the
				// field and one press triggers one login.
				boolean isEventConsumed = keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP;
				if (isEventConsumed) {
					hideInputKeyboard();
					loginAction();
				}
				return isEventConsumed;
			}
		});

		findViewById(R.id.btnLogin).setOnClickListener(btnClickEvent);
		findViewById(R.id.btnSina).setOnClickListener(btnClickEvent);
		findViewById(R.id.btnQQ).setOnClickListener(btnClickEvent);
		findViewById(R.id.btnRenren).setOnClickListener(btnClickEvent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request, or a cancelled connect page, goes straight to the superclass; an
		// empty token shows a bind failure.
		if (requestCode == REQUEST_CONNECT && resultCode == RESULT_OK) {
			String token = data.getStringExtra("token");
			Log.i(TAG, "get token");
			if (token.length() > 0) {
				Memory.token = token;
				(new VerifyTask()).execute((Void) null);
			} else {
				showErrMsg(R.string.toast_bind_fail, 3000);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shared finish for both login paths: savePreference runs while isFirstUse is still true.
	 * After that, the first-use path clears the flag in memory and opens the guide, and any other
	 * path clears the history and starts the home timeline.
	 */
	private void loginSucceed() {
		showOkMsg(R.string.toast_login_success, 3000);
		savePreference();
		mainActivity.startMessageQueueService();

		if (Memory.isFirstUse) {
			Memory.isFirstUse = false;
			startActivity(GuideActivity.class.getName(), null);
		} else {
			removeActivityHistory();
			startActivity(HomeTimelineActivity.class.getName());
			System.gc();
		}
	}

	private final View.OnClickListener btnClickEvent = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnLogin:
				hideInputKeyboard();
				loginAction();
				break;
			case R.id.btnSina:
				requestConnect("sina");
				break;
			case R.id.btnQQ:
				requestConnect("qq");
				break;
			case R.id.btnRenren:
				requestConnect("renren");
				break;
			default:
				break;
			}
		}
	};
	
	private void requestConnect(String type) {
        Intent intent = new Intent(this, ConnectActivity.class);
        intent.putExtra("type", type);
        startActivityForResult(intent, REQUEST_CONNECT);
	}

	private void loginAction() {
		// isLoginingNow is set in onPreExecute and cleared in onPostExecute, both on the UI
		// thread, so repeated taps or Enter presses cannot start a second LoginTask while one
		// runs.
		if (isLoginingNow) {
			return;
		}

		// Input is trimmed before the empty checks, so an account or password of only spaces
		// counts as empty.
		final String emailStr = inputEmail.getText().toString().trim();
		if (emailStr.length() == 0) {
			showErrMsg(R.string.toast_account_empty,
					3000);
			return;
		}

		final String pwdStr = inputPwd.getText().toString().trim();
		if (pwdStr.length() == 0) {
			showErrMsg(R.string.toast_pwd_empty, 3000);
			return;
		}
		(new LoginTask()).execute(emailStr, pwdStr);
	}

	private final class LoginTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			isLoginingNow = true;
			showProgress(R.string.progress_login);
		}

		@Override
		protected void onPostExecute(String errInfo) {
			hideProgress();
			isLoginingNow = false;
			if (errInfo.length() > 0) {
				showErrMsg(errInfo, 3000);
			} else {
				loginSucceed();
			}
		}

		@Override
		protected String doInBackground(String... param) {
			// This calls the inner two-argument loginAction, not the activity's one; the install
			// report is sent only while Memory.isFirstUse is still true, which is before
			// loginSucceed clears it.
			String errInfo = loginAction(param[0], param[1]);
			if (errInfo.length() == 0) {
				verifyAction("");
				if (Memory.isFirstUse) {
					verifyAction(DataReporter.getInstallReport());
				}
				getBindAction();
			}
			return errInfo;
		}

		private String loginAction(String account, String pwd) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("email", account);
			params.put("password", pwd);
			Form form = new Form("/account/login", params);
			HttpResult result = null;
			// Any exception leaves result null, which is reported as the no-connection message
			// rather than a server error.
			try {
				result = DataCenter.httpRequest(form);
			} catch (Exception e) {
				;
			}

			String errInfo;
			if (result != null) {
				if (!result.isSuccess()) {
					errInfo = result.getErrorInfo().getErrInfo();
				} else {
					Memory.loginAcc = account;
					Memory.loginPwd = pwd;
					// On success, the result's toString becomes Memory.token, and the account and
					// password stay in Memory to prefill the form later.
					Memory.token = result.getResult().toString();
					errInfo = "";
				}
			} else {
				errInfo = getString(R.string.no_connect);
			}
			return errInfo;
		}
	}

	private final class VerifyTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... param) {
			verifyAction("");
			getBindAction();
			return null;
		}

		@Override
		protected void onPreExecute() {
			showProgress(R.string.progress_login);
		}

		@Override
		protected void onPostExecute(Void param) {
			hideProgress();
			// No error text is shown here: if Memory.mSelf is still null after the background
			// calls, the progress just closes.
			if (Memory.mSelf != null) {
				loginSucceed();
			}
		}
	}
}
