// Stand-in for the Baidu map SDK's MKGeneralListener, used because the real SDK cannot be had here.
// The app only passes null, so no callbacks are declared.
package com.baidu.mapapi;

public interface MKGeneralListener {
}
