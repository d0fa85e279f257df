/*
 * Base for activities hosted inside MainActivity: instead of starting activities or showing
 * messages itself, it posts messages to the handler registered under MainActivity's class name or
 * calls the MainActivity instance captured in onCreate. Touches pass first through a
 * GestureDetector, so a fast horizontal fling becomes onGestureToLeftBtn or onGestureToRightBtn
 * and never reaches the views. Content views go through setDefaultClickListener before being set.
 * verifyAction and getBindAction make requests and store their results in Memory, and both skip
 * the request when Memory.token is empty.
 */
package com.obmelix.app.activity.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.obmelix.R;
import com.obmelix.app.IZYApplication;
import com.obmelix.app.activity.MainActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.Form;
import com.obmelix.entity.HttpResult;
import com.obmelix.entity.User;
import com.obmelix.util.HandlerManager;
import com.obmelix.util.Log;

import java.util.HashMap;

public class BaseActivity extends Activity implements OnBackPressedListener {
	protected Context mContext;
	protected MainActivity mainActivity;
	
	/**
	 * Fling rule in pixels per second: vertical speed must stay under 500, then a horizontal speed
	 * beyond 700 picks a side. Example: velocityX -900 with velocityY 200 calls
	 * onGestureToRightBtn and returns true; velocityX 300 falls through to the default; velocityY
	 * 600 returns false at once.
	 */
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if(Math.abs(velocityY) < 500) {
				if(velocityX < -700) {
					onGestureToRightBtn();
				} else if(velocityX > 700) {
					onGestureToLeftBtn();
				} else {
					return super.onFling(e1, e2, velocityX, velocityY);
				}
			} else {
				return false;
			}
			return true;
		}
	};
	
	/**
	 * Must stay below gestureListener: field initializers run in order, so moving this line up
	 * would hand the detector a null listener.
	 */
	private GestureDetector gestureDetector = new GestureDetector(gestureListener);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Helpers such as showProgress and removeActivityHistory call this captured instance, so
		// they need onCreate to have run first.
		mainActivity = MainActivity.getActivity();
		// With long press off, holding a finger down produces no long-press callback; only flings
		// matter here.
		gestureDetector.setIsLongpressEnabled(false);
	}

	@Override
	public void setContentView(int layoutResID) {
		View view = View.inflate(this,layoutResID,null);
		setDefaultClickListener(view);
		super.setContentView(view);
	}

	@Override
	public void setContentView(View view) {
		setDefaultClickListener(view);
		super.setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		setDefaultClickListener(view);
		super.setContentView(view, params);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When the detector reports a handled fling, the event is returned as consumed and the
		// view hierarchy never sees it.
		boolean result = gestureDetector.onTouchEvent(ev);
		if (!result) {
			result = super.dispatchTouchEvent(ev);
		}
		return result;
	}
	
	/**
	 * Empty hooks for subclasses; a leftward fling calls the Right one and a rightward fling calls
	 * the Left one.
	 */
	protected void onGestureToLeftBtn() { }
	
	protected void onGestureToRightBtn() { }
	
	/**
	 * The switch is done later by MainActivity's handler, not here; the message carries the
	 * activity name as obj.
	 */
	protected final void startActivity(String activityName) {
		HandlerManager
		.getHandler(MainActivity.class.getName())
		.obtainMessage(MainActivity.SWITCH_ACTIVITY, activityName)
		.sendToTarget();
	}

	protected final void startActivity(String activityName, Bundle params) {
		Message msg = HandlerManager
		.getHandler(MainActivity.class.getName())
		.obtainMessage(MainActivity.SWITCH_ACTIVITY, activityName);
		msg.setData(params);
		msg.sendToTarget();
	}
	
	/**
	 * arg1 and arg2 carry the two animation offsets, obj the activity name.
	 */
	protected final void startActivity(String activityName, int leftInOffset, int rightOutOffset) {
		Message msg = HandlerManager
		.getHandler(MainActivity.class.getName())
		.obtainMessage(MainActivity.SWITCH_ACTIVITY_AND_SET_ANIM, leftInOffset, rightOutOffset, activityName);
		msg.sendToTarget();
	}
	
	protected final void startActivity(String activityName, Bundle params, int leftInOffset, int rightOutOffset) {
		Message msg = HandlerManager
		.getHandler(MainActivity.class.getName())
		.obtainMessage(MainActivity.SWITCH_ACTIVITY_AND_SET_ANIM, leftInOffset, rightOutOffset, activityName);
		msg.setData(params);
		msg.sendToTarget();
	}
	
	protected final void backToPreviousActivity() {
		HandlerManager
		.getHandler(MainActivity.class.getName())
		.obtainMessage(MainActivity.CURRENT_ACTIVITY_CANCEL)
		.sendToTarget();
	}
	
	protected final void backToPreviousActivity(int leftOutOffset, int rightInOffset) {
		HandlerManager
		.getHandler(MainActivity.class.getName())
		.obtainMessage(MainActivity.CURRENT_ACTIVITY_CANCEL_AND_SET_ANIM, leftOutOffset, rightInOffset)
		.sendToTarget();
	}
	
	protected final void removeActivityHistory() {
		mainActivity.removeActivityHistory();
	}
	
	protected final void showProgress(String text) {
		mainActivity.showLoadingMsg(text);
	}
	
	protected final void showProgress(int resid) {
		mainActivity.showLoadingMsg(getString(resid));
	}
	
	protected final void hideProgress() {
		mainActivity.hidePopupMsg();
	}
	
	protected final void showOkMsg(int resid, int duration) {
		mainActivity.showToast(R.drawable.icon_saved, getString(resid), duration);
	}
	
	protected final void showErrMsg(int resid, int duration) {
		mainActivity.showToast(R.drawable.icon_error, getString(resid), duration);
	}
	
	protected final void showErrMsg(String text, int duration) {
		mainActivity.showToast(R.drawable.icon_error, text, duration);
	}
	
	protected final void showToast(String text,boolean duration){
		mainActivity.showToast(R.drawable.icon_error, text, 3000);
	}
	
	protected final void showToast(int resid,boolean duration){
		mainActivity.showToast(R.drawable.icon_error, getString(resid), 3000);
	}
	
	protected final void showInputKeyboard() {
		InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	protected final void hideInputKeyboard() {
		if(getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
	
	protected final void savePreference() {
		IZYApplication app = (IZYApplication)getApplication();
		app.saveSharedPreferences();
	}
	
	/**
	 * report_proxy must be non-null; an empty string sends the request without the _report_proxy
	 * parameter. Any exception from the request is swallowed and leaves result null, so
	 * Memory.mSelf keeps its old value; a failed result only logs the error.
	 */
	protected final void verifyAction(String report_proxy) {
		if(Memory.token.length() != 0) {
			Form form = new Form("/account/verify");
			form.setMode(Form.REQUEST_MODE_GET);
			if(report_proxy.length() > 0) {
				HashMap<String, String> extra = new HashMap<String, String>();
				extra.put("_report_proxy", report_proxy);
				form.setParams(extra);
			}
			HttpResult result = null;
			try {
				result = DataCenter.httpRequest(form);
			} catch (Exception e) { }
			if(result != null) {
				if(result.isSuccess()) {
					Memory.mSelf = (User) result.getResult();
				} else {
					Log.e("Verify Error", result.getErrorInfo().getErrInfo());
				}
			}
		}
	}
	
	/**
	 * Unlike verifyAction, every outcome except success clears Memory.bindInfo to an empty string,
	 * including an exception in the request; nothing happens when there is no token.
	 */
	protected final void getBindAction() {
		if(Memory.token.length() != 0) {
			Form form = new Form("/account/get_bind");
			HttpResult result = null;
			try {
				result = DataCenter.httpRequest(form);
			} catch (Exception e) { }
			if(result != null) {
				if(result.isSuccess()) {
					String bindInfo = result.getResult().toString();
					Log.e("GetBind", bindInfo);
					Memory.bindInfo = bindInfo;
				} else {
					Memory.bindInfo = "";
					Log.e("GetBind Error", result.getErrorInfo().getErrInfo());
				}
			} else {
				Memory.bindInfo = "";
			}
		}
	}
	
	/**
	 * Any exception from setting the listener is logged and not rethrown, so setContentView still
	 * goes ahead.
	 */
	private void setDefaultClickListener(View view) {
		try {
			view.setOnClickListener(null);
		} catch (Exception e) {
			Log.e("BaseActivity", e.getMessage());
		}
	}
	
	@Override
	public boolean backPressed() {
		return false;
	}
}
