/*
 * Adds third-party login and binding on top of BaseActivity: each request launches a separate
 * activity for a result, and onActivityResult turns the returned extras into a call to
 * onConnectsucceed or onBindSucceed, or into an error toast.
 */
package com.obmelix.app.activity.base;

import android.app.Activity;
import android.content.Intent;

import com.obmelix.R;
import com.obmelix.app.activity.web.BindActivity;
import com.obmelix.app.activity.web.ConnectActivity;
import com.obmelix.dataaccess.Memory;
import com.obmelix.util.Log;

public class BaseBindActivity extends BaseActivity {
	
	private static final String TAG = "BaseBindActivity";
	
	private static final int REQUEST_CONNECT = 0x51;
	private static final int REQUEST_BIND = 0x52;
	
	/**
	 * Remembers the type from request3rdBind, because the bind result carries only a boolean and
	 * onBindSucceed needs the type.
	 */
	private String bindingType;
	
	protected final void request3rdLogin(String type) {
		Intent intent = new Intent(this, ConnectActivity.class);
		intent.putExtra("type", type);
		startActivityForResult(intent, REQUEST_CONNECT);
	}
	
	protected final void request3rdBind(String type) {
		bindingType = type;
		Intent intent = new Intent(this, BindActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("token", Memory.token);
		startActivityForResult(intent, REQUEST_BIND);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Example: RESULT_OK with token "abc" calls onConnectsucceed("abc"), while an empty token
		// shows the bind-failure toast; a canceled result or any other request code goes to super.
		if(requestCode == REQUEST_CONNECT && resultCode == Activity.RESULT_OK) {
			String newToken = data.getStringExtra("token");
			Log.i(TAG, "get token:" + newToken);
			if(newToken.length() > 0) {
				onConnectsucceed(newToken);
			} else {
				// show error
				showErrMsg(R.string.toast_bind_fail, 3000);
			}
		} else if(requestCode == REQUEST_BIND && resultCode == Activity.RESULT_OK) {
			// A missing result extra defaults to false and counts as a failure.
			boolean result = data.getBooleanExtra("result", false);
			if(result == true) {
				onBindSucceed(bindingType);
			} else {
				showErrMsg(R.string.toast_bind_fail, 3000);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	protected void onBindSucceed(String type) {
		// for subclass override; each calls this first. BindActivity runs in its own process, so
		// the binding is fetched again here for Memory.bindInfo in this one.
		new Thread() {
			@Override
			public void run() {
				getBindAction();
			}
		}.start();
	}
	
	protected void onConnectsucceed(String token) {
		// for subclass override
	}
}
