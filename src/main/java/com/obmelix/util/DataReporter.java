/*
 * Builds flat report strings by concatenation, reading the signed-in user, the version name and
 * the filter from Memory at the moment of the call. Values are inserted as they are, without
 * escaping, so a comma or "=" inside a value such as the device model ends up in the text
 * unchanged.
 */
package com.obmelix.util;

import android.os.Build;

import com.obmelix.dataaccess.Memory;

/**
 * Report texts sent to the server (as _report_proxy, or client_info of /izy/init): key=value
 * pairs joined by ",", starting with the event.
 */
public final class DataReporter {

	/** First verify after the app was installed. */
	public static String getInstallReport() {
		return "event=install," + getClientInfo();
	}

	/** Verify after a new account was created. */
	public static String getRegisterReport() {
		return "event=register," + getClientInfo();
	}

	/**
	 * A follow: type is where the user was found (1 tourist, 2 shake, 3 nearby, 5 Sina, 6 search
	 * and fans), uid the followed user (a Sina id for 5).
	 */
	public static String getFriendAddReport(int type, long uid) {
		// For example, type 2 and uid 42 with a self id of 7 give
		// "event=friend_add,uid=7,type=2,friend=42".
		return "event=friend_add,uid=" + getSelfId() + ",type=" + type + ",friend=" + uid;
	}

	/** The filter applied to the photo of a post (Memory.filterType, 0 none). */
	public static String getImgFilterReport() {
		return "event=img_filter,uid=" + getSelfId() + ",filter=" + Memory.filterType;
	}

	/** Version of the app and the device it runs on. */
	public static String getClientInfo() {
		return "version=" + Memory.versionName + ",device=" + Build.MANUFACTURER + " " + Build.MODEL + ",os=Android "
				+ Build.VERSION.RELEASE + ",sdk=" + Build.VERSION.SDK_INT;
	}

	/** How long the app was in front, in seconds. */
	public static String getUseTimeLengthReport(long seconds) {
		return "event=use_time,uid=" + getSelfId() + ",seconds=" + seconds;
	}

	private static long getSelfId() {
		// With nobody signed in the uid written is 0, so building a report never dereferences a
		// null user.
		return Memory.mSelf == null ? 0 : Memory.mSelf.getId();
	}
}
