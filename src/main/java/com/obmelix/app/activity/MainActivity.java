/*
 * Hosts the app's screens as child activities inside one ViewFlipper and keeps their ids on a
 * stack, so that opening, replacing, going back and closing stay in step across the
 * LocalActivityManager, the flipper's views and the stack. Other code drives navigation by sending
 * the public message codes to the Handler registered in HandlerManager under this class name, or
 * by calling methods on the instance from getActivity. The handler routes each code to the private
 * startActivity overloads, toLastActivity, startActvityAndCloseCurrentActivity or
 * closeActivityWithoutAnim. On creation the first screen is chosen by whether Memory.token is
 * non-empty, possibly after a detour to the wireless settings. The class also owns the shared
 * login and logout dialogs, the bottom message bar, the photo-pick handshake through
 * Memory.photoCacheFileName and the double-press back-key exit.
 */
package com.obmelix.app.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.obmelix.R;
import com.obmelix.app.IZYApplication;
import com.obmelix.app.activity.base.OnBackPressedListener;
import com.obmelix.app.activity.destination.DestDiscoveryActivity;
import com.obmelix.app.activity.friend.MyFriendActivity;
import com.obmelix.app.activity.guide.GuideActivity;
import com.obmelix.app.activity.timeline.CommentActivity;
import com.obmelix.app.activity.timeline.HomeTimelineActivity;
import com.obmelix.app.activity.timeline.UserTimelineActivity;
import com.obmelix.app.activity.web.UrlActivity;
import com.obmelix.app.service.MessageQueue;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.IntervalResult;
import com.obmelix.entity.User;
import com.obmelix.util.HandlerManager;
import com.obmelix.util.ImageUtil;
import com.obmelix.util.Log;
import com.obmelix.widget.CustomFrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

public final class MainActivity extends ActivityGroup{	
	/**
	 * 切换Activity
	 */
	public static final int SWITCH_ACTIVITY = -2;
	
	/**
	 * 目前的Activity结束
	 */
	public static final int CURRENT_ACTIVITY_CANCEL = -3;
	
	/**
	 * 切换Activity，同时关闭当前Activity
	 */
	public static final int START_NEW_AND_CLOSE_CURRENT = -4;
	
	/**
	 * 切换Activity 并且设置动画
	 */
	public static final int SWITCH_ACTIVITY_AND_SET_ANIM = -5;
	
	/**
	 * 目前的Activity结束 并且设置动画
	 */
	public static final int CURRENT_ACTIVITY_CANCEL_AND_SET_ANIM = -6;
	
	/**
	 * 弹出dialog窗口
	 */
	public static final int MSG_POPUP = -7;
	
	/**
	 * 切换Activity，相同的Activity允许
	 */
	public static final int SWITCH_ACTIVITY_REPEATE = -8;
	
	/**
	 * 提示进度框消失
	 */
	private static final int PROGRESS_DISMISS = -9;
	
	/**
	 * 关闭Activity（没有动画）
	 */
	public static final int CLOSE_ACTIVITY_WITHOUT_ANIM = -10;
	
	/**
	 * KEY OF ID
	 */
	public static final String KEY_OF_ID = "_id";
	
	/**
	 * Animation ids are indexes into inAnimations and outAnimations: in 0 is slide_in_left and in
	 * 1 is slide_in_right.
	 */
	public static final int ANIMATION_ID_IN_TO_LEFT = 0;
	
	public static final int ANIMATION_ID_IN_TO_RIGHT = 1;
	
	/**
	 * The out ids share values with the in ids but index the separate outAnimations array, so 0 is
	 * slide_out_left and 1 is slide_out_right.
	 */
	public static final int ANIMATION_ID_OUT_FROM_LEFT = 0;
	
	public static final int ANIMATION_ID_OUT_FROM_RIGHT = 1;
	
	private Context mContext;
	private PopupMsg popupMsg;
	/**
	 * Set in onCreate and cleared in onDestroy, so getActivity returns null before creation and
	 * after destruction.
	 */
	private static MainActivity mainActivity;
	
	public static MainActivity getActivity(){
		return mainActivity;
	}
	
	/**
	 * Set when the user goes to the wireless settings; onResume reads it to start the first screen
	 * if none exists yet, then clears it.
	 */
	private boolean isFromWifiSetting;
	/**
	 * Set when PhotoActivity is launched; onResume reads it together with
	 * Memory.photoCacheFileName and then clears it.
	 */
	private boolean isPhotoPicking;
	private Animation inAnimations[] = null;
	private Animation outAnimations[] = null;
	/**
	 * Set by the first back press at the root screen, and reset by every startActivity call, so
	 * after any navigation two presses are needed again to exit.
	 */
	private boolean isExitDoubleClick;
	
	private BottomMsgBar bottomMsgBar;
	
	private ViewFlipper filpper;
	private LocalActivityManager localMgr;
	/**
	 * Activity ids in the order they were opened, with the current screen on top. An id is the
	 * class name, or the class name followed by the _id value for screens opened with
	 * SWITCH_ACTIVITY_REPEATE. Each id here has a matching view in the flipper.
	 */
	private Stack<String> activityIdStack = new Stack<String>();
	
	private OnPhotoResultSave onPhotoResultSave;
	private Dialog photoDialog;
	private Dialog loginDialog;
	private Dialog logoutDialog;
	
	//软键盘状态
	private boolean softKeyIsShow = false;
	/**
	 * Keeps softKeyIsShow in step with the layout's keyboard detection; any mode other than SHOW
	 * or HIDE leaves the flag unchanged.
	 */
	private CustomFrameLayout.SoftKeyStateChangeListener softKeyStateChangeListener = new CustomFrameLayout.SoftKeyStateChangeListener() {
		@Override
		public void onSoftKeyStateChange(CustomFrameLayout.SoftKeyState mode) {
			if(mode == CustomFrameLayout.SoftKeyState.SHOW)
			{
				softKeyIsShow = true;
			}
			if(mode == CustomFrameLayout.SoftKeyState.HIDE)
			{
				softKeyIsShow = false;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		mContext = this;
		// Set before the rest of setup so that other classes can reach this instance through
		// getActivity.
		mainActivity = this;
		
		setContentView(R.layout.main);
		popupMsg = new PopupMsg(this, true);
		localMgr = getLocalActivityManager();
		filpper = (ViewFlipper)findViewById(R.id.content_view);

		// Each click handler opens a screen inside the group, except gotoUrlPage, which starts a
		// normal activity.
		bottomMsgBar = new BottomMsgBar(findViewById(R.id.msgLayout));
		bottomMsgBar.setOnMsgClickEvent(new BottomMsgBar.OnMsgClickEvent() {
			@Override
			public void gotoUserTimeline(User user) {
				Bundle bundle = new Bundle();
				bundle.putLong("uid", user.getId());
				try {
					startActivity(UserTimelineActivity.class.getName(), bundle);
				} catch (ClassNotFoundException e) {
				}
			}
			@Override
			public void gotoMsgPage() {
				try {
					startActivity(MsgActivity.class.getName(), null);
				} catch (ClassNotFoundException e) {
				}
			}
			@Override
			public void gotoFriendPage() {
				Bundle bundle = new Bundle();
				bundle.putBoolean("isVisiable", true);
				try {
					startActivity(MyFriendActivity.class.getName(), bundle);
				} catch (ClassNotFoundException e) {
				}
			}
			@Override
			public void gotoCommentPage(long timeline_id) {
				Bundle bundle = new Bundle();
				bundle.putLong("timeline_id",timeline_id);
				try {
					startActivity(CommentActivity.class.getName(), bundle);
				} catch (ClassNotFoundException e) {
				}
			}
			
			@Override
			public void gotoUrlPage(String title,String url) {
				// UrlActivity is started as a separate Android activity, so it never appears on
				// activityIdStack.
				startActivity(new Intent(mContext,UrlActivity.class)
				.putExtra("title", title)
				.putExtra("url",url));
			}
		});
		
		Animation slide_left_in = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		Animation slide_right_in = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		Animation slide_left_out = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
		Animation slide_right_out = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		
		// The array order must match the animation id constants: index 0 is the left-hand slide
		// and index 1 is the right-hand slide.
		inAnimations = new Animation[]{slide_left_in, slide_right_in};
		outAnimations = new Animation[]{slide_left_out, slide_right_out};
		
		// Registering the handler lets other classes post navigation messages; onDestroy removes
		// it.
		HandlerManager.putHandler(MainActivity.class.getName(), handler);
		
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		
		final IZYApplication app = (IZYApplication) getApplication();
		// Preferences are loaded before accessIn runs further down, because accessIn branches on
		// Memory.token.
		app.loadSharedPreferences();
		
		final CustomFrameLayout frameLayout = (CustomFrameLayout)findViewById(R.id.bg);
		frameLayout.setOnSoftKeyStateChangeListener(softKeyStateChangeListener);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg);
		// The background bitmap is expanded to the screen size stored in Memory and applied once a
		// first screen is about to be shown.
		final Drawable bgDrawable = ImageUtil.expandBitmap(bitmap, Memory.screenWidth, Memory.screenHeight);

		final ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// When wifi is connected or connecting, the first screen starts at once; otherwise the
		// loading page stays in the background while the user answers the prompt.
		NetworkInfo.State state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if(state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)
		{
			
			frameLayout.setBackgroundDrawable(bgDrawable);
			accessIn();
					
		}
		else
		{
			frameLayout.setBackgroundResource(R.drawable.loadingpage);
			// Confirm opens the wireless settings and sets isFromWifiSetting, so onResume starts
			// the first screen on return. Cancel or dismissing the dialog starts it at once.
			new AlertDialog.Builder(MainActivity.this).setTitle(R.string.prompt).setMessage(R.string.prompt_wifi)
			.setPositiveButton(R.string.confrim, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					frameLayout.setBackgroundDrawable(bgDrawable);
					isFromWifiSetting = true;
					startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					frameLayout.setBackgroundDrawable(bgDrawable);
					accessIn(); 
				}
			}
			).setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					frameLayout.setBackgroundDrawable(bgDrawable); 
					accessIn();
				}
			})
			.show();
		}
		
		// Built once and shown through showLoginDialog; its positive button opens LoginActivity
		// inside the group.
		loginDialog = new AlertDialog.Builder(MainActivity.this).setMessage(R.string.dialog_no_login)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					startActivity(LoginActivity.class.getName(), null);
				} catch (ClassNotFoundException e) {
				}
			}
		}).create();

		// On confirm, the token, bind info and current user are cleared and saved. The history is
		// then wiped before WelcomeActivity starts, so the welcome screen becomes the only entry
		// on the stack.
		logoutDialog = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.logout_confrim)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Memory.token = "";
				Memory.bindInfo = "";
				Memory.mSelf = null;
				app.saveSharedPreferences();
				bottomMsgBar.hide();
				removeActivityHistory();
				try {
					startActivity(WelcomeActivity.class.getName(), null);
				} catch (ClassNotFoundException e) {
				}
				
				System.gc();
				
			}
		}).create();

	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.v("MainActivity", "MainActivity key");
		boolean flag = true;
		if( event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP )
		{
			if(popupMsg.isPopupWindowShowing())
			{ 
				//关闭加载框
				popupMsg.hideProgressDialog();
				return flag;
			}
			else
			{
				if(activityIdStack.size() > 1)
				{
					// A child that implements OnBackPressedListener and returns true from
					// backPressed keeps the current screen.
					boolean flagOnPreBackPress = false;
					Activity curActivity = localMgr.getCurrentActivity();
					
					if( curActivity instanceof OnBackPressedListener){
						flagOnPreBackPress = ((OnBackPressedListener)curActivity).backPressed();
					}
					
					// When the keyboard flag is set, this press only resets the flag and the
					// screen stays, so the next press goes back.
					if(!flagOnPreBackPress){
						if( !this.softKeyIsShow ){
							//如果软键盘隐藏
							toLastActivity();
						}
						else{
							//如果软键盘显示
							this.softKeyIsShow = false;
						}
					}
					return flag;
				}
				else if(!isExitDoubleClick)
				{
					// At the root screen the first press only shows a toast; the next press, with
					// no navigation in between, reaches the branch below.
					isExitDoubleClick = true;
					Toast.makeText(MainActivity.this, R.string.click_again_exit,
							Toast.LENGTH_SHORT).show();
					return flag;
				}
				else
				{
					// second back press: stop location updates and let the system handle the key
					IZYApplication app = (IZYApplication) getApplication();
					app.stopUpdateLocation();
				}
			}
		}
		
		flag = super.dispatchKeyEvent(event);
		
		return flag;
	}
	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time because its entries depend on login state. Item ids are
		// position plus one, so the first string gets id 1, matching the cases in
		// onOptionsItemSelected.
		menu.clear();
		String[] entities_menu;
		if(Memory.token.length() > 0){
			entities_menu = getResources().getStringArray(R.array.entities_menu_user);
		}else{
			entities_menu = getResources().getStringArray(R.array.entities_menu_tourist);
		}
		
		for(int i=0; i<entities_menu.length; i++){
			menu.add(Menu.NONE , i + 1 , i , entities_menu[i]);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try
		{
			// When logged in, ids 1 to 4 open the home timeline, the user's own timeline,
			// destination discovery sliding in from the right, and the logout confirmation.
			// Tourists get login, register, discovery and the guide. Any other id does nothing.
			if(Memory.token.length() > 0){
				switch (item.getItemId()) {
				case 1: {
					if (Memory.mSelf != null) {
						startActivity(HomeTimelineActivity.class.getName(), null);
					}
				}
				break;
				case 2: {
					if (Memory.mSelf != null) {
						Bundle bundle = new Bundle();
						bundle.putLong("uid", Memory.mSelf.getId());
						startActivity(UserTimelineActivity.class.getName(), bundle);
					}
				}
				break;
				case 3: {
					startActivity(DestDiscoveryActivity.class.getName(), null, ANIMATION_ID_IN_TO_RIGHT, ANIMATION_ID_OUT_FROM_RIGHT);
				}
				break;
				case 4: {
					if (Memory.mSelf != null) {
						logoutDialog.show();
					}
				}
				break;
				default:
					break;
				}
			}else{
				switch (item.getItemId()) {
				case 1: {
					startActivity(LoginActivity.class.getName(), null);
				}
				break;
				case 2: {
					startActivity(RegisterActivity.class.getName(), null);
				}
				break;
				case 3: {
					startActivity(DestDiscoveryActivity.class.getName(), null, ANIMATION_ID_IN_TO_RIGHT, ANIMATION_ID_OUT_FROM_RIGHT);
				}
				break;
				case 4: {
					startActivity(GuideActivity.class.getName(), null);
				}
				break;
				default:
					break;
				}
			}
		}
		catch(ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(MainActivity.class.getSimpleName(), "onResume");
		// Memory.isAppFront is true between onResume and onPause.
		Memory.isAppFront = true;
		

		// On return from PhotoActivity, a non-empty cache name is passed to the registered
		// callback; an empty name means no photo was saved. Both flags are cleared afterward, so a
		// later resume does not deliver the result again.
		if(isPhotoPicking && Memory.photoCacheFileName.length() > 0)
		{
			Log.i(MainActivity.class.getSimpleName(), "get photo result " + Memory.photoCacheFileName);
			if(onPhotoResultSave != null)
			{
				onPhotoResultSave.onPhotoSaveToCache(Memory.photoCacheFileName);
			}
		}
		else if(isFromWifiSetting && activityIdStack.size() == 0)
		{
			accessIn();
		}
		
		isPhotoPicking = false;
		isFromWifiSetting = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(MainActivity.class.getSimpleName(), "onPause");
		Memory.isAppFront = false;
		
	}
	
	@Override
	protected void onDestroy() {
		// Cleanup runs before super.onDestroy: the progress dialog goes away, the handler is
		// unregistered so no more messages arrive, preferences are saved and the static instance
		// is cleared.
		popupMsg.destoryProgressDialog();
		HandlerManager.removeHandler(MainActivity.class.getName());
		IZYApplication app = (IZYApplication) getApplication();
		app.saveSharedPreferences();
		mainActivity = null;
		super.onDestroy();
	}
	
	public void setSoftKeyboardState(boolean state)
	{
		softKeyIsShow = state;
	}
	
	/**
	 * Any earlier photo dialog is dismissed first. In the list, item 0 picks the camera and any
	 * other item picks the gallery. The cache name is cleared before launching, so onResume
	 * reports only a file produced by this pick.
	 */
	public void startPhotoPick(int title, final int width, final int height)
	{
		if(photoDialog != null)
		{
			photoDialog.dismiss();
			photoDialog = null;
		}
		
		photoDialog = new AlertDialog.Builder(MainActivity.this)
		    			.setTitle(title)
		    			.setNegativeButton(R.string.cancel, null)
		    			.setItems(R.array.entities_pic_pick, new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int which) {
		    					dialog.dismiss();
		    					isPhotoPicking = true;
		    					Memory.photoCacheFileName = "";
		    					// pick type passed on to PhotoActivity
		    					int type = which == 0 ? PhotoActivity.REQUEST_CAMERA : PhotoActivity.REQUEST_GALLERY;
		    					startActivity(new Intent(MainActivity.this, PhotoActivity.class)
		    					.putExtra("width", width)
		    					.putExtra("height", height)
		    					.putExtra("type", type));
		    				}
		    			}).show();
	}
	
	/**
	 * Only one callback is held; a later call replaces the earlier one.
	 */
	public void setPhotoPickResult(OnPhotoResultSave onPhotoResultSave)
	{
		this.onPhotoResultSave = onPhotoResultSave;
	}
	
	public interface OnPhotoResultSave
	{
		void onPhotoSaveToCache(String cacheName);
	}
	
	/**
	 * 启动消息服务
	 */
	public final void startMessageQueueService() {
		startService(new Intent(mContext,MessageQueue.class));
	}
	
	public void showLoginDialog()
	{
		loginDialog.show();
	}
	
	public void showLoadingMsg(String str){
		popupMsg.showProgressDialog(str);
	}
	
	public void showToast(int drawable, String content, int duration) {
		popupMsg.showToat(drawable, content, duration);
	}
	
	/**
	 * Dismissal goes through the handler, so it runs on the thread the handler was created on even
	 * when this is called from another thread.
	 */
	public void hidePopupMsg() {
		handler.sendEmptyMessage(PROGRESS_DISMISS);
	}
	
	public void showExitDialog()
	{
		logoutDialog.show();
	}
	
	public void showUrlPicture(String urlImage)
	{
		startActivity(new Intent(this,PicActivity.class).putExtra("url", urlImage));
		// Applies the scale_in enter animation to the picture screen, with no exit animation.
		this.overridePendingTransition(R.anim.scale_in, 0);
	}
	
	/**
	 * The manager, the flipper and the stack are cleared together so that none of them keeps an
	 * entry the others have lost.
	 */
	public void removeActivityHistory()
	{
		localMgr.removeAllActivities();
		filpper.removeAllViews();
		activityIdStack.clear();
	}
	
	/**
	 * For the navigation codes, msg.obj carries the target class name, getData the extras, and
	 * arg1 and arg2 the in and out animation indexes.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SWITCH_ACTIVITY:
				try {
					startActivity(msg.obj.toString(), msg.getData());
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				break;
			case CURRENT_ACTIVITY_CANCEL:{
				
				toLastActivity();
			}
				break;
			case START_NEW_AND_CLOSE_CURRENT:{
				String className = msg.obj.toString();
				Bundle data = msg.getData();
				try {
					startActvityAndCloseCurrentActivity(className, data);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
				break;
			case SWITCH_ACTIVITY_AND_SET_ANIM:{
				try {
					startActivity(msg.obj.toString(), msg.getData(),msg.arg1,msg.arg2);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
				break;
			case CURRENT_ACTIVITY_CANCEL_AND_SET_ANIM:{
				toLastActivity(msg.arg1, msg.arg2);
			}
				break;
			case MSG_POPUP:
				// Incoming results are shown on the bottom bar only while logged in.
				if(Memory.token.length() > 0){
					bottomMsgBar.showMsg((IntervalResult)msg.obj);
				}
				break;
			case SWITCH_ACTIVITY_REPEATE:
				try {
					// The id is the class name followed by _id, so one class can be open more than
					// once; for example class X with _id 7 becomes "X7". A missing _id reads as 0.
					long id = msg.getData().getLong(KEY_OF_ID);
					String className = msg.obj.toString();
					startActivity(className, className + id, msg.getData(), msg.arg1, msg.arg2);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				break;
			case PROGRESS_DISMISS:
				popupMsg.hideProgressDialog();
				break;
			case CLOSE_ACTIVITY_WITHOUT_ANIM:{
				long id = msg.getData().getLong(KEY_OF_ID);
				String className = msg.obj.toString();
				// Builds the id the same way SWITCH_ACTIVITY_REPEATE does, so the screen that
				// message opened can be closed here.
				closeActivityWithoutAnim(className + id);
			}
				break;
			}
		}
		
	};
	/**
	 * Logged-in users get the message queue service and the home timeline; everyone else gets the
	 * welcome screen.
	 */
	private void accessIn()
	{
		android.util.Log.e(ActivityGroup.class.getSimpleName(), "access in " + (Memory.token.length() > 0));
		
		try {
			if(Memory.token.length() > 0)
			{
				startMessageQueueService();
				startActivity(HomeTimelineActivity.class.getName(), null);
			}
			else
			{
				startActivity(WelcomeActivity.class.getName(), null);
			}
		} catch (ClassNotFoundException e) {
		}
	}
	
	private void startActivity(String className, Bundle extras) throws ClassNotFoundException
	{
		// Opening a screen slides it in from the left by default.
		startActivity(className, extras, ANIMATION_ID_IN_TO_LEFT, ANIMATION_ID_OUT_FROM_LEFT);
	}
	
	private void startActivity(String className, Bundle extras, int inAnimation, int outAnimation) throws ClassNotFoundException
	{
		// Using the class name as the id means that opening the same class again targets its
		// existing stack entry.
		startActivity(className, className, extras, inAnimation, outAnimation);
	}
	
	/**
	 * Starts or brings forward the child activity, shows its window's view and makes its id the
	 * top of the stack.
	 */
	private void startActivity(String className, String activityId, Bundle extras, int inAnimation, int outAnimation) throws ClassNotFoundException
	{
		hideInputKeyboard();
		Intent intent = new Intent(mContext, Class.forName(className));
		if(extras != null)
		{
			intent.putExtras(extras);
		}
		View view = localMgr.startActivity(activityId, intent).getDecorView();
		// Removing and re-adding the view places it at the end of the flipper, and showNext then
		// moves forward to it.
		filpper.removeView(view);
		filpper.addView(view);
		
		filpper.setInAnimation(inAnimations[inAnimation]);
		filpper.setOutAnimation(outAnimations[outAnimation]);
		
		filpper.showNext();
		
		// An id already on the stack is not pushed again: the screens above it are closed, so it is
		// the top again.
		if(!activityIdStack.contains(activityId))
		{
			activityIdStack.push(activityId);
		}
		// Closes every screen above the target. For example, stack [A, B, C] and opening A closes
		// C and then B, leaving [A].
		while(!activityIdStack.peek().equals(activityId))
		{
			closeActivityWithoutAnim(activityIdStack.peek());
		}
		
		// Any navigation cancels a pending exit, so the next back press at the root shows the
		// toast again.
		isExitDoubleClick = false;
	}
	
	/**
	 * The current id is popped before the new screen starts, so startActivity pushes the new id
	 * without closing the old one. The old view is removed and the old activity destroyed
	 * afterward. An empty stack makes pop throw, and the catch ends the call with nothing started.
	 */
	private void startActvityAndCloseCurrentActivity(String className, Bundle data) throws ClassNotFoundException
	{
		hideInputKeyboard();
		try {
			String currentId = activityIdStack.pop();
			startActivity(className, data);
			View cur_view = localMgr.getActivity(currentId).getWindow().getDecorView();
			filpper.removeView(cur_view);
			finishCurrentActivity(currentId);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	private void toLastActivity()
	{
		toLastActivity(ANIMATION_ID_IN_TO_RIGHT, ANIMATION_ID_OUT_FROM_RIGHT);
	}
	
	/**
	 * Pops the current id and animates back to the previous view in the flipper.
	 */
	private void toLastActivity(int inAnimation, int outAnimation)
	{
		hideInputKeyboard();
		try {
			String currentId = activityIdStack.pop();
			// Leaving destination discovery uses the left-hand pair, the reverse of the right-hand
			// slide the menu opens it with.
			if(currentId.equals(DestDiscoveryActivity.class.getName())){
				inAnimation = ANIMATION_ID_IN_TO_LEFT;
				outAnimation = ANIMATION_ID_OUT_FROM_LEFT;
			}
			View cur_view = localMgr.getActivity(currentId).getWindow().getDecorView();
			
			filpper.setInAnimation(inAnimations[inAnimation]);
			filpper.setOutAnimation(outAnimations[outAnimation]);
			// showPrevious runs before the view is removed, so the flipper animates from the
			// current screen to the one below it.
			filpper.showPrevious();
			
			filpper.removeView(cur_view);
			finishCurrentActivity(currentId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 关闭没有动画的Activity
	 * @param acitivityId
	 */
	private void closeActivityWithoutAnim(String acitivityId)
	{
		hideInputKeyboard();
		try {
			// Removes the id wherever it sits in the stack, not only at the top.
			activityIdStack.remove(acitivityId);

			View cur_view = localMgr.getActivity(acitivityId).getWindow().getDecorView();
			
			filpper.removeView(cur_view);

			finishCurrentActivity(acitivityId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void finishCurrentActivity(String currentId)
	{
		// Destroys and finishes the child activity with this id.
		localMgr.destroyActivity(currentId, true);
		
		// also drop the activity record from LocalActivityManager's internal collections
		try {
			// Reads the manager's private mActivities map and mActivityArray list and drops the
			// entry for this id from each. A missing field or any other failure is printed and the
			// remaining steps are skipped.
			Field activitiesField = LocalActivityManager.class.getDeclaredField("mActivities");
			if (activitiesField != null) {
				activitiesField.setAccessible(true);
				Map<String, Object> activities = (Map<String, Object>) activitiesField.get(localMgr);
				if (activities != null) {
					activities.remove(currentId);
				}
				Field activityArrayField = LocalActivityManager.class.getDeclaredField("mActivityArray");
				if (activityArrayField != null) {
					activityArrayField.setAccessible(true);
					ArrayList<Object> activityArray = (ArrayList<Object>) activityArrayField.get(localMgr);
					if (activityArray != null) {
						for (Object record : activityArray) {
							Field idField = record.getClass().getDeclaredField("id");
							if (idField != null) {
								idField.setAccessible(true);
								String _id = (String) idField.get(record);
								if (currentId.equals(_id)) {
									// The loop stops right after removing the record, because
									// continuing a for-each over a list changed this way would
									// throw ConcurrentModificationException.
									activityArray.remove(record);
									break;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected final void hideInputKeyboard() {
		// The keyboard is hidden only when some view has focus and that view is attached to a
		// window.
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

}
