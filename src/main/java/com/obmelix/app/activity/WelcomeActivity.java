/*
 * Start screen with three buttons that open destination discovery, login or the guide. The
 * background cycles every 3.5 seconds, and the version label comes from manifest meta-data. A
 * Timer thread only posts an empty message; bgChangeHandler then calls showNext on the main
 * thread. onDestroy cancels the timer so no more switches are requested.
 */
package com.obmelix.app.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.obmelix.R;
import com.obmelix.app.activity.base.BaseActivity;
import com.obmelix.app.activity.destination.DestDiscoveryActivity2;
import com.obmelix.app.activity.guide.GuideActivity;

import java.util.Timer;
import java.util.TimerTask;

public final class WelcomeActivity extends BaseActivity {

	private ViewAnimator bgAnimator;
	private Timer bgChangeTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		// 回收内存
		System.gc();

		findViewById(R.id.btnSpot).setOnClickListener(btnClickEvent);
		findViewById(R.id.btnAccess).setOnClickListener(btnClickEvent);
		findViewById(R.id.btnHelp).setOnClickListener(btnClickEvent);

		// 背景图的动画
		bgAnimator = (ViewAnimator) findViewById(R.id.bgAnimator);
		this.bgChangeTimer = new Timer();
		// First switch after 1000 ms, then every 3500 ms.
		this.bgChangeTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				bgChangeHandler.sendEmptyMessage(0);
			}
		}, 1000, 3500);

		// 显示版本号
		String codeVersion = getMetaData("CODE_VERSION");
		// A missing key or a failed lookup returns null, and the label keeps its layout text.
		if (codeVersion != null) {
			TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
			tvVersion.setText(codeVersion);
		}
	}

	@Override
	protected void onDestroy() {
		// cancel stops future runs and purge clears cancelled tasks from the timer's queue.
		this.bgChangeTimer.cancel();
		this.bgChangeTimer.purge();
		this.bgChangeTimer = null;
		super.onDestroy();
	}

	// ================================== 按钮回调函数 ==================================

	private final View.OnClickListener btnClickEvent = new View.OnClickListener() {
		public void onClick(View v) {
			// The discovery screen opens with the right-side slide animations; ids not listed do
			// nothing.
			switch (v.getId()) {
			case R.id.btnSpot:
				startActivity(DestDiscoveryActivity2.class.getName(), MainActivity.ANIMATION_ID_IN_TO_RIGHT, MainActivity.ANIMATION_ID_OUT_FROM_RIGHT);
				break;
			case R.id.btnHelp:
				startActivity(GuideActivity.class.getName());
				break;
			case R.id.btnAccess:
				startActivity(LoginActivity.class.getName());
				break;
			}
		}
	};

	/**
	 * Created during construction on the main thread, so handleMessage, and with it showNext, runs
	 * on the main thread.
	 */
	private Handler bgChangeHandler = new Handler() {
		public void handleMessage(Message msg) {
			bgAnimator.showNext();
		}
	};

	/**
	 * 获取MetaData
	 */
	private String getMetaData(String key) {
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the manifest has no meta-data; the resulting exception is
			// swallowed and null is returned, while toString turns numeric values into text.
			Object res = appInfo.metaData.get(key);
			if (res != null) {
				return res.toString();
			}
		} catch (Exception e) {}
		return null;
	}
}
