/*
 * Offers the same navigation, progress, keyboard and preference helpers as BaseActivity, but on
 * top of the Baidu MapActivity, so map screens can share them. Fling detection matches
 * BaseActivity and also logs each fling's velocities. Unlike BaseActivity, toasts go straight to
 * Android's Toast instead of MainActivity, the start and back helpers are not final, content views
 * are not wrapped, and no back-press listener is implemented. The map fields are only declared
 * here, for subclasses to fill.
 */
package com.obmelix.app.activity.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.obmelix.app.IZYApplication;
import com.obmelix.app.activity.MainActivity;
import com.obmelix.util.HandlerManager;
import com.obmelix.util.Log;

import java.util.List;

public class BaseMapActivity extends MapActivity {
	protected MapView mMapView;
	protected BMapManager mMapMgr = null;
	protected MapController mMapController;
	protected List<Overlay> overlays;
	protected Context mContext;
	private MainActivity mainActivity;
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mainActivity = MainActivity.getActivity();
		// The detector field is declared further down but is already built during construction, so
		// it exists when onCreate runs.
		gestureDetector.setIsLongpressEnabled(false);
	}
	
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// Logs every fling with an empty tag before the same thresholds as BaseActivity are
			// applied.
			Log.v("", "velocityX："+velocityX+"   velocityY:"+velocityY);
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
	 * Must follow gestureListener, since field initializers run top to bottom.
	 */
	private GestureDetector gestureDetector = new GestureDetector(gestureListener);
	
	protected void onGestureToLeftBtn() { }
	
	protected void onGestureToRightBtn() { }
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A fling handled by the detector is not passed on to the map view or any other child.
		boolean result = gestureDetector.onTouchEvent(ev);
		if (!result) {
			result = super.dispatchTouchEvent(ev);
		}
		return result;
	}
	
	protected void startActivity(String activityName) {
		HandlerManager
		.getHandler(MainActivity.class.getName())
		.obtainMessage(MainActivity.SWITCH_ACTIVITY, activityName)
		.sendToTarget();
	}

	protected void startActivity(String activityName, Bundle params) {
		Message msg = HandlerManager
		.getHandler(MainActivity.class.getName())
		.obtainMessage(MainActivity.SWITCH_ACTIVITY, activityName);
		msg.setData(params);
		msg.sendToTarget();
	}
	
	protected void startActivity(String activityName, int leftInOffset, int rightOutOffset) {
		Message msg = HandlerManager
		.getHandler(MainActivity.class.getName())
		.obtainMessage(MainActivity.SWITCH_ACTIVITY_AND_SET_ANIM, leftInOffset, rightOutOffset, activityName);
		msg.sendToTarget();
	}
	
	protected void backToPreviousActivity() {
		HandlerManager
		.getHandler(MainActivity.class.getName())
		.obtainMessage(MainActivity.CURRENT_ACTIVITY_CANCEL)
		.sendToTarget();
	}
	
	/**
	 * arg1 and arg2 carry the offsets for MainActivity's cancel animation; the message has no obj.
	 */
	protected void backToPreviousActivity(int leftInOffset, int rightOutOffset) {
		HandlerManager
		.getHandler(MainActivity.class.getName())
		.obtainMessage(MainActivity.CURRENT_ACTIVITY_CANCEL_AND_SET_ANIM, leftInOffset, rightOutOffset)
		.sendToTarget();
	}
	
	protected final void removeActivityHistory() {
		// mainActivity is private here, so subclasses reach MainActivity only through these
		// helpers.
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
	
	/**
	 * true selects Toast.LENGTH_LONG and false selects LENGTH_SHORT; MainActivity's toast display
	 * is not used here.
	 */
	protected void showToast(String text,boolean duration){
		int time = duration?Toast.LENGTH_LONG:Toast.LENGTH_SHORT;
		Toast.makeText(mContext, text,time).show();
	}
	
	protected final void hideInputKeyboard() {
		if(getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
	
	protected void showToast(int resid,boolean duration){
		int time = duration?Toast.LENGTH_LONG:Toast.LENGTH_SHORT;
		Toast.makeText(mContext, resid,time).show();
	}
	
	/**
	 * time goes straight to Toast.makeText, so it should be Toast.LENGTH_SHORT or LENGTH_LONG
	 * rather than a millisecond count.
	 */
	protected void showToast(String text,int time){
		Toast.makeText(mContext, text,time).show();
	}
	
	protected void showToast(int resid,int time){
		Toast.makeText(mContext, resid,time).show();
	}
	
	protected void savePreference() {
		IZYApplication app = (IZYApplication)getApplication();
		app.saveSharedPreferences();
	}
}
