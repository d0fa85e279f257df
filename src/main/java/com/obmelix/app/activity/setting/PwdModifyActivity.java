/*
 * Lets the user change their password by reading three fields, checking them locally, and then
 * sending the old and new values to the server on a background task. Releasing Enter in the
 * confirm field and tapping the button both hide the soft keyboard and then run the same
 * submission path. The isRunning flag is shared by the activity and the task, and it blocks a
 * second submission until the server reply has been handled.
 */
package com.obmelix.app.activity.setting;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.obmelix.R;
import com.obmelix.app.activity.base.BaseActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.entity.Form;
import com.obmelix.entity.HttpResult;
import com.obmelix.util.Log;
import com.obmelix.widget.TopBar;

import java.util.HashMap;

/**
 * 修改密码界面的Activity
 */
public final class PwdModifyActivity extends BaseActivity {
	private EditText inputOldPwd;
	private EditText inputNewPwd;
	private EditText inputNewPwdConfirm;
	
	/**
	 * Set in the task's onPreExecute and cleared in onPostExecute, both on the UI thread, so
	 * pwdModifyAction ignores any submit that arrives while a request is in flight.
	 */
	private boolean isRunning;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pwd_change);

		((TopBar) findViewById(R.id.topBar)).setTitle(R.string.pwd_modify);

		inputOldPwd = (EditText) findViewById(R.id.inputOldPwd);
		inputNewPwd = (EditText) findViewById(R.id.inputNewPwd);
		inputNewPwdConfirm = (EditText) findViewById(R.id.inputNewPwdConfirm);
		inputNewPwdConfirm.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed = false;
				// Only the key-up of Enter triggers submission, so one press submits once; other
				// keys return false and keep their normal handling.
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					// 隐藏软键盘
					hideInputKeyboard();
					// 执行密码修改
					pwdModifyAction();
					consumed = true;
				}
				return consumed;
			}
		});
		findViewById(R.id.btnPwdModify).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 隐藏软键盘
						hideInputKeyboard();
						// 执行密码修改
						pwdModifyAction();
					}
				});
	}
	
	@Override
	protected void onGestureToLeftBtn() {
		backToPreviousActivity();
	}

	/**
	 * 验证密码并提交到服务器更新
	 */
	private void pwdModifyAction() {
		// Inputs are trimmed, so a field holding only spaces counts as empty. The checks run in
		// order and only the first failure is shown: an empty old password with mismatched new
		// ones reports only the empty old password.
		if (!isRunning) {
			// 获取输入的密码
			String pwdOld = inputOldPwd.getText().toString().trim();
			String pwdNew = inputNewPwd.getText().toString().trim();
			String pwdNewConfirm = inputNewPwdConfirm.getText().toString().trim();
			
			// 检测是否为空
			if (pwdOld.length() == 0) {
				showErrMsg(R.string.toast_pwd_old_empty, 3000);
			} else if (pwdNew.length() == 0) {
				showErrMsg(R.string.toast_pwd_new_empty, 3000);
			} else if (pwdNewConfirm.length() == 0) {
				showErrMsg(R.string.toast_pwd_confirm_empty, 3000);
			} else if(!pwdNewConfirm.equals(pwdNew)){
				showErrMsg(R.string.toast_pwd_comfirm_error, 3000);
			} else {
				// 执行密码修改
				new PwdModifyTask().execute(pwdOld, pwdNew);
			}
		}
	}

	/**
	 * 密码更新异步任务类
	 */
	private final class PwdModifyTask extends AsyncTask<String, Void, HttpResult> {
		@Override
		protected HttpResult doInBackground(String... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			// params[0] is the old password and params[1] the new one, in the order
			// pwdModifyAction passes them to execute.
			map.put("old_pwd", params[0]);
			map.put("password", params[1]);
			Form form = new Form("/account/update_password", map);
			HttpResult hr = null;
			// Any exception leaves hr null, and onPostExecute then reports it as a connection
			// failure.
			try {
				hr = DataCenter.httpRequest(form);
			} catch (Exception e) {
			}
			return hr;
		}

		@Override
		protected void onPreExecute() {
			isRunning = true;
			showProgress(R.string.progress_pwd_modify);
		}

		@Override
		protected void onPostExecute(HttpResult hr) {
			hideProgress();
			isRunning = false;
			if (hr != null) { // 如果网络请求结果不为空
				if (hr.isSuccess()) {
					// 检测返回的结果是否包含成功标志
					String result = hr.getResult().toString();
					Log.i("PwdModifyActivity", ""+result);
					// A successful request shows the success toast only when the result text
					// contains both "rst" and "true"; otherwise no message is shown.
					if(result.contains("rst") && result.contains("true")){
						showOkMsg(R.string.toast_pwd_modify_success, 3000);
					}
				} else {
					// The failure text comes from the server result's error info, not from a local
					// string resource.
					showErrMsg(hr.getErrorInfo().getErrInfo(), 3000);
				}
			} else { // 未连接服务器或者异常情况
				showErrMsg(R.string.no_connect, 3000);
			}
		}
	}
}
