// Stand-in for the Baidu map SDK's MKLocationManager, used because the real SDK cannot be had here.
// No location device is rebuilt: it hands on to the platform's android.location.LocationManager
// (network provider, callbacks on the main Looper) and reports each location it gets to the
// registered listeners on the main thread.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MKLocationManager {
	private final Context context;
	private final List<LocationListener> listeners = new ArrayList<LocationListener>();
	private boolean running;
	private boolean registered;

	private final android.location.LocationListener platformListener = new android.location.LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Copy: a listener may remove itself while being told.
			for (LocationListener l : new ArrayList<LocationListener>(listeners)) {
				l.onLocationChanged(location);
			}
		}
	};

	MKLocationManager(Context context) {
		this.context = context;
	}

	/** Provider choice is kept by the platform side: the network provider is always used. */
	public boolean enableProvider(int provider) {
		return true;
	}

	/** Spelled as the app calls it. Every location the platform gives is reported, so the intervals are not applied. */
	public boolean setNoitifyInternal(int maxSeconds, int minSeconds) {
		return true;
	}

	public void requestLocationUpdates(LocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
		update();
	}

	public void removeUpdates(LocationListener listener) {
		listeners.remove(listener);
		update();
	}

	void setRunning(boolean running) {
		this.running = running;
		update();
	}

	private void update() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return;
		}
		boolean want = running && !listeners.isEmpty();
		try {
			if (want && !registered) {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f,
						platformListener, Looper.getMainLooper());
				registered = true;
			} else if (!want && registered) {
				lm.removeUpdates(platformListener);
				registered = false;
			}
		} catch (RuntimeException e) {
			// No permission or no network provider: no locations, as on a device without a fix.
			android.util.Log.w("MKLocationManager", "location updates unavailable", e);
		}
	}
}
