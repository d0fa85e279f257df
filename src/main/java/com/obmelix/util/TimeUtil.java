/*
 * Turns the current time, and Unix timestamps given in seconds, into strings. These are file
 * names, fixed date patterns, and relative labels in Chinese that switch to an absolute date once
 * the time is five days old. All formatting uses shared static SimpleDateFormat instances with the
 * default locale and time zone.
 */
package com.obmelix.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class TimeUtil {
	
	private final static SimpleDateFormat formatFileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	private final static SimpleDateFormat formatLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final static SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm a");
	private final static SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
	private final static SimpleDateFormat formatFriend = new SimpleDateFormat("MM-dd HH:mm");
	
	/**
	 * Returns seconds, not milliseconds, which is the unit the timestamp methods here expect.
	 */
	public static long nowTimeStamp() {
		return System.currentTimeMillis() / 1000L;
	}
	
	public static String nowTimeFileName() {
		return formatFileName.format(new Date()) + ".jpg";
	}
	
	public static String nowTimeFileName(String fileTypeSuffix) {
		return formatFileName.format(new Date()) + fileTypeSuffix;
	}
	
	public static String nowTimeStr() {
		return formatTime.format(new Date());		
	}
	
	public static String nowDateStr() {
		return formatDate.format(new Date());
	}
	
	public static String toDateString(String timeStamp) {

		String retDate = "";
		if (timeStamp != null && timeStamp.length() != 0
				&& !timeStamp.equalsIgnoreCase("null")) {
			// The input is seconds as text. Null, empty, or the word null in any case gives an
			// empty string, and non-numeric text throws NumberFormatException.
			long timeVal = Long.parseLong(timeStamp) * 1000L;
			Date date = new Date(timeVal);
			retDate = formatLocal.format(date);
		}
		return retDate;
	}
	
	public static String toDateString(long timeStamp) {
		
		long dis = System.currentTimeMillis() / 1000L - timeStamp;
		
		// Integer division truncates each unit: 119 seconds old gives 1 minute, and 7200 gives 2
		// hours. At 432000 seconds (five days) or more it falls through to the full date. Zero or
		// future times give the just-now label.
		return dis <= 0 ? "刚刚"
				: dis < 60 ? dis + "秒前"
				: dis < 3600 ? dis / 60 + "分钟前"
				: dis < 24 * 3600 ? dis / 3600 + "小时前"
				: dis < 5 * 24 * 3600 ? dis / (24 * 3600) + "天前"
				: formatLocal.format(new Date(timeStamp * 1000L));
	}
	
	public static int getDayBefore(long timeStamp) {
		
		// Counts whole days elapsed, truncated, so 47 hours ago gives 1.
		return (int)((System.currentTimeMillis() / 1000L - timeStamp) / (24 * 3600));
	}
	
	public static String toFriendDateString(long timeStamp) {

		long dis = System.currentTimeMillis() / 1000L - timeStamp;

		// Unlike toDateString(long), there is no just-now case, so a future timestamp shows a
		// negative seconds count. The fallback format omits the year and the seconds.
		return dis < 60 ? dis + "秒前"
				: dis < 3600 ? dis / 60 + "分钟前"
				: dis < 24 * 3600 ? dis / 3600 + "小时前"
				: dis < 5 * 24 * 3600 ? dis / (24 * 3600) + "天前"
				: formatFriend.format(new Date(timeStamp * 1000L));
	}	
	
	public static String getCurrentDateStr() {
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		int year = cal.get(Calendar.YEAR);
	    // Calendar.MONTH is zero-based, hence the +1. Fields are not zero-padded, so 9:05:03
	    // appears as 9:5:3.
	    int month = cal.get(Calendar.MONTH) + 1;
	    int day = cal.get(Calendar.DATE);
	    int hour = cal.get(Calendar.HOUR_OF_DAY);
	    int minute = cal.get(Calendar.MINUTE);
	    int second = cal.get(Calendar.SECOND);
	    int milliSecond = cal.get(Calendar.MILLISECOND);
	    StringBuilder sb = new StringBuilder();
	    sb.append(year).append("-").append(month).append("-").append(day)
	    	.append(" ").append(hour).append(":").append(minute).append(":").append(second).append(".").append(milliSecond);
	    return sb.toString();
		
	}
}
