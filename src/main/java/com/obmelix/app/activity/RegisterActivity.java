/*
 * Collects email, password, confirmation and nickname, and checks them in order. It then posts
 * them to /account/create on a background thread. On success the token and user go into Memory,
 * reports are sent, preferences are saved, and the user moves to the guide or the home timeline.
 * isRegistingNow blocks a second submit from either the top bar button or the nickname field's
 * Enter key while a request is running.
 */
package com.obmelix.app.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.obmelix.R;
import com.obmelix.app.activity.base.BaseActivity;
import com.obmelix.app.activity.guide.GuideActivity;
import com.obmelix.app.activity.timeline.HomeTimelineActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.Form;
import com.obmelix.entity.HttpResult;
import com.obmelix.entity.User;
import com.obmelix.util.DataReporter;
import com.obmelix.util.Log;
import com.obmelix.widget.TopBar;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegisterActivity extends BaseActivity {

	private static final String TAG = "RegisterActivity";
	private EditText inputEmail;
	private EditText inputPwd;
	private EditText inputConfirm;
	private EditText inputNick;
	/**
	 * Set in RegisterTask.onPreExecute and cleared in onPostExecute, both on the main thread.
	 */
	private boolean isRegistingNow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		TopBar topBar = (TopBar) findViewById(R.id.topBar);
		topBar.setTitle(R.string.register);

		topBar.setLeftButtonText(R.string.cancel);
		topBar.setLeftButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backToPreviousActivity();
			}
		});

		topBar.setRightButtonText(R.string.register);
		topBar.setRightButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideInputKeyboard();
				registAction();
			}
		});

		inputEmail = (EditText) findViewById(R.id.inputEmail);
		inputPwd = (EditText) findViewById(R.id.inputPwd);
		inputConfirm = (EditText) findViewById(R.id.inputConfirm);
		inputNick = (EditText) findViewById(R.id.inputNick);
		inputNick.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// 如果是enter
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					hideInputKeyboard();
					registAction();
					return true;
				} else {
					return false;
				}
			}
		});
	}

	/**
	 * Each check shows its own message and stops at the first failure, so only one error appears
	 * per attempt.
	 */
	private void registAction() {
		if (isRegistingNow) {
			return;
		}
		String emailStr = inputEmail.getText().toString().trim();
		if (emailStr.length() == 0) {
			showErrMsg(R.string.toast_email_empty, 3000);
			return;
		}
		if (!checkEmailFormat(emailStr)) {
			showErrMsg(R.string.toast_email_illegal, 3000);
			return;
		}
		String pwdStr = inputPwd.getText().toString().trim();
		if (pwdStr.length() == 0) {
			showErrMsg(R.string.toast_pwd_empty, 3000);
			return;
		}
		// The confirmation is trimmed as the password is, so "abc " and "abc " match.
		if (!pwdStr.equals(inputConfirm.getText().toString().trim())) {
			showErrMsg(R.string.toast_pwd_cofirm_fail, 3000);
			return;
		}
		String nickname = inputNick.getText().toString().trim();
		if (nickname.length() == 0) {
			showErrMsg(R.string.toast_nickname_empty, 3000);
			return;
		}
		// Nickname length is counted after trimming: "abc" (3) is too short, 21 characters is too
		// long, and 4 to 20 are accepted.
		if (nickname.length() < 4) {
			showErrMsg(R.string.toast_nickname_short, 3000);
			return;
		}
		if (nickname.length() > 20) {
			showErrMsg(R.string.toast_nickname_long, 3000);
			return;
		}
		// 验证通过，发送注册请求
		new RegisterTask().execute(emailStr, pwdStr, nickname);
	}

	/**
	 * 注册请求
	 */
	private final class RegisterTask extends AsyncTask<String, Void, HttpResult> {

		@Override
		protected void onPreExecute() {
			isRegistingNow = true;
			showProgress(R.string.progress_register);
		}

		protected HttpResult doInBackground(String... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("account", params[0]);
			map.put("password", params[1]);
			map.put("nickname", params[2]);
			// Sends the three trimmed values under the keys account, password and nickname.
			Form form = new Form("/account/create", map);
			HttpResult result = null;
			try {
				// http请求
				result = DataCenter.httpRequest(form);
			} catch (Exception e) {
			}
			if (result != null && result.isSuccess()) {
				// Reads a success payload as an array with the token at index 0 and the User at
				// index 1.
				Object[] objs = (Object[]) result.getResult();
				// 设置token
				String token = objs[0].toString();
				Memory.token = token;
				Log.i(TAG, "token received");

				// 设置userId
				User mSelf = (User) objs[1];
				if (mSelf != null) {
					Memory.mSelf = mSelf;
					Log.i(TAG, "userid: " + mSelf.getId());
				}

				// 发送初装报告
				if (Memory.isFirstUse) {
					verifyAction(DataReporter.getInstallReport());
				}

				// 发送注册报告
				verifyAction(DataReporter.getRegisterReport());
			}
			return result;
		}

		protected void onPostExecute(HttpResult result) {
			hideProgress();
			isRegistingNow = false;
			// A null result means the request threw or returned nothing; otherwise the server's
			// error text is shown.
			if (result == null) {
				showErrMsg(R.string.no_connect, 3000);
			} else if (!result.isSuccess()) {
				Log.e(TAG, "Register Error: " + result.getErrorInfo().getErrInfo());
				showErrMsg(result.getErrorInfo().getErrInfo(), 3000);
			} else {
				showOkMsg(R.string.toast_register_success, 3000);
				// 保存用户登录信息
				savePreference();
				mainActivity.startMessageQueueService();
				// 根据是否为第一次绑定账号
				if (Memory.isFirstUse) {
					Memory.isFirstUse = false;
					startActivity(GuideActivity.class.getName(), null);
				} else {
					removeActivityHistory();
					startActivity(HomeTimelineActivity.class.getName());
					System.gc();
				}
			}
		}
	}

	/**
	 * 验证email格式是否合法
	 */
	private final boolean checkEmailFormat(String email) {
		Pattern pat = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,}|[0-9]{1,3})(\\]?)$");
		Matcher mat = pat.matcher(email);
		return mat.find();
	}

}
