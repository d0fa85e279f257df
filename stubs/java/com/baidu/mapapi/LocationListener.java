// Stand-in for the Baidu map SDK's LocationListener, used because the real SDK cannot be had here.
package com.baidu.mapapi;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
