/*
 * Lets the user choose whether syncing is allowed on any network or only on Wi-Fi, and displays a
 * count read from PublishListDao. The count is read on a background thread and delivered to the UI
 * through the handler. That handler is also registered in HandlerManager, so other code can push
 * new counts. Choosing an option updates Configer, saves the preferences and wakes the Memory sync
 * thread.
 */
package com.obmelix.app.activity.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.app.IZYApplication;
import com.obmelix.app.activity.base.BaseActivity;
import com.obmelix.app.activity.timeline.SendQueueActivity;
import com.obmelix.dataaccess.Memory;
import com.obmelix.dataaccess.PublishListDao;
import com.obmelix.util.Configer;
import com.obmelix.util.HandlerManager;
import com.obmelix.widget.TopBar;

/**
 * 同步设置
 */
public final class SyncSettingActivity extends BaseActivity {
	private ImageView syncAllCheckedView;
	private ImageView syncWhenWifiCheckedView;
	private TextView countView;
	
	/**
	 * The count travels in msg.what rather than in a payload: sendEmptyMessage(5) shows the text
	 * "5".
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			countView.setText(msg.what + "");
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_setting);
		HandlerManager.putHandler(SyncSettingActivity.class.getName(), handler);
		
		TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setTitle(R.string.sync_setting);
		findViewById(R.id.send_queue_area).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(SendQueueActivity.class.getName());
					}
				});

		syncAllCheckedView = (ImageView) findViewById(R.id.sync_all_checked);
		syncWhenWifiCheckedView = (ImageView) findViewById(R.id.sync_when_wifi_checked);
		// Only the check mark that matches the current setting is made visible here; saveSetting
		// later sets both marks explicitly.
		if (Configer.isAllowSyncWithoutWifi) {
			syncAllCheckedView.setVisibility(View.VISIBLE);
		} else {
			syncWhenWifiCheckedView.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.sync_all_area).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveSetting(true);
					}
				});
		findViewById(R.id.sync_when_wifi_area).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveSetting(false);
					}
				});
		countView = (TextView) findViewById(R.id.count);
		// The DAO query runs off the UI thread, and its result is handed back through the handler,
		// which updates countView on the UI thread.
		new Thread(new Runnable(){
			@Override
			public void run() {
				PublishListDao dao = new PublishListDao(Memory.mSelf.getId());
				handler.sendEmptyMessage(dao.getTimelineCount(false));
			}
		}).start();
		
		// 使背景可点击，拦截落在背景上的点击事件
		findViewById(R.id.bg).setOnClickListener(null);
	}

	@Override
	protected void onGestureToLeftBtn() {
		backToPreviousActivity();
		super.onGestureToLeftBtn();
	}
	
	/**
	 * The flag is set in Configer first, so the check marks, the preference save and the sync
	 * wake-up that follow all run after the new choice is in place.
	 */
	private void saveSetting(boolean allowWithoutWifi) {
		// 保存配置
		Configer.isAllowSyncWithoutWifi = allowWithoutWifi;
		// 更新勾选标记
		syncAllCheckedView.setVisibility(allowWithoutWifi ? View.VISIBLE : View.GONE);
		syncWhenWifiCheckedView.setVisibility(allowWithoutWifi ? View.GONE : View.VISIBLE);
		// 保存到配置文件
		IZYApplication app = (IZYApplication) getApplication();
		app.saveSharedPreferences();
		// 通知 Memory线程同步
		Memory.msgLockNotify();
	}
}
