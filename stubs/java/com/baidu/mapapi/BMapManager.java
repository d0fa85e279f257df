// Stand-in for the Baidu map SDK's BMapManager, used because the real SDK cannot be had here.
// Written from the app's calls; the key given to init is not checked.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	private final Context context;
	private MKLocationManager locationManager;

	public BMapManager(Context context) {
		this.context = context;
	}

	public boolean init(String key, MKGeneralListener listener) {
		return true;
	}

	public boolean start() {
		getLocationManager().setRunning(true);
		return true;
	}

	public boolean stop() {
		if (locationManager != null) {
			locationManager.setRunning(false);
		}
		return true;
	}

	public void destroy() {
		stop();
		locationManager = null;
	}

	public MKLocationManager getLocationManager() {
		if (locationManager == null) {
			locationManager = new MKLocationManager(context);
		}
		return locationManager;
	}
}
