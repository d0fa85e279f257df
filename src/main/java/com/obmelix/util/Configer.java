/*
 * Process-wide settings held in unsynchronised static fields. Changing a non-final value affects
 * every later reader in the process.
 */
package com.obmelix.util;

/**
 * Settings of the client. The five switches are loaded and saved by IZYApplication.
 */
public final class Configer {

	/** Entries asked for per timeline page. */
	public static int timeLinePageCount = 20;

	/** Users asked for per friend list page. */
	public static int friendPageCount = 20;

	/** Radius of the nearby searches (users and spots), in metres. */
	public static int radius = 5000;

	/** Users asked for by one shake. */
	public static int shakeFriendLimit = 10;

	/** Zoom level the destination map opens at; 5 is the whole-country view. */
	public static int defaultMapZoom = 15;

	/**
	 * Both limits are measured with StringUtil.chineseLength, where a Chinese character counts 2:
	 * a nickname holds 20 Latin letters or 10 Chinese characters, a post or comment 140 or 70.
	 */
	public static final int NICKNAME_LENGTH_LIMIT = 20;
	/**
	 * For example, a post of 70 Chinese characters measures 140 and still fits, while 71
	 * characters measure 142 and exceed the limit.
	 */
	public static final int FEED_CONTENT_LENGTH_LIMIT = 140;

	/**
	 * All five switches start true, which is what a run gets until saved values are loaded.
	 */
	public static boolean showMeNearby = true;
	public static boolean allowNotifyFriendJoin = true;
	public static boolean allowNotifyFriendUpdate = true;
	public static boolean allowNotifyCommented = true;
	public static boolean isAllowSyncWithoutWifi = true;
}
