/*
 * Base for activities hosted inside MainActivity that need no fling handling: it offers the same
 * message-based navigation, MainActivity-backed progress and toast helpers, keyboard control and
 * preference saving as BaseActivity. Touches are dispatched normally, content views are set
 * unchanged, and there are no request helpers. Navigation calls post messages to the handler
 * registered under MainActivity's class name, while display calls go to the MainActivity instance
 * captured in onCreate.
 */
package com.obmelix.app.activity.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;

import com.obmelix.R;
import com.obmelix.app.IZYApplication;
import com.obmelix.app.activity.MainActivity;
import com.obmelix.util.HandlerManager;

public class BaseNoFlipActivity extends Activity implements OnBackPressedListener {
	
	protected Context mContext;
	protected MainActivity mainActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Every display helper below, and removeActivityHistory, dereferences this field, so none
		// of them may be called before onCreate.
		mainActivity = MainActivity.getActivity();
	}
	
	protected final void startActivity(String activityName) {
		HandlerManager
		.getHandler(MainActivity.class.getName())
		.obtainMessage(MainActivity.SWITCH_ACTIVITY, activityName)
		.sendToTarget();
	}

	/**
	 * params is attached as the message's data Bundle, next to the activity name in obj.
	 */
	protected final void startActivity(String activityName, Bundle params) {
		Message msg = HandlerManager
		.getHandler(MainActivity.class.getName())
		.obtainMessage(MainActivity.SWITCH_ACTIVITY, activityName);
		msg.setData(params);
		msg.sendToTarget();
	}
	
	protected final void startActivity(String activityName, int leftInOffset, int rightOutOffset) {
		Message msg = HandlerManager
		.getHandler(MainActivity.class.getName())
		.obtainMessage(MainActivity.SWITCH_ACTIVITY_AND_SET_ANIM, leftInOffset, rightOutOffset, activityName);
		msg.sendToTarget();
	}
	
	protected final void backToPreviousActivity() {
		HandlerManager
		.getHandler(MainActivity.class.getName())
		.obtainMessage(MainActivity.CURRENT_ACTIVITY_CANCEL)
		.sendToTarget();
	}
	
	/**
	 * leftOutOffset and rightInOffset travel as arg1 and arg2 of the cancel message.
	 */
	protected final void backToPreviousActivity(int leftOutOffset, int rightInOffset) {
		HandlerManager
		.getHandler(MainActivity.class.getName())
		.obtainMessage(MainActivity.CURRENT_ACTIVITY_CANCEL_AND_SET_ANIM, leftOutOffset, rightInOffset)
		.sendToTarget();
	}
	
	protected final void removeActivityHistory() {
		mainActivity.removeActivityHistory();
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
        // toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown, so
        // calling this twice undoes itself.
        mgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	protected final void hideInputKeyboard() {
		// Nothing happens when no view has focus or the focused view is not attached to a window.
		if(getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
	
	protected final void savePreference() {
		IZYApplication app = (IZYApplication)getApplication();
		// Casts the application to IZYApplication, so this works only when the app's application
		// class is that type.
		app.saveSharedPreferences();
	}
	
	@Override
	public boolean backPressed() {
		return false;
	}
}
