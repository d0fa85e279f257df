package com.obmelix.dataaccess;

import com.obmelix.entity.Msg;
import com.obmelix.entity.Spot;
import com.obmelix.entity.User;

import org.json.JSONArray;

/**
 * 运行时的全局数据
 * 
 */

public final class Memory {

	// 网络状态: -1表示未设定
	public static int networkStatus = -1;
	// 游客数据
	public static JSONArray tourists;
	// 消息主线程锁
	public static Object msgLock = new Object();
	// 用户数据
	public static User mSelf = null;
	// 目的地数据
	public static Spot spot = null;
	// 身份令牌
	public static String token = "";
	// 推送服务的cid
	public static String cid = "";
	// 服务器端的绑定标识
	public static String bindInfo = "";
	// 当前位置
	public static double la = 23.8;
	public static double lo = 113.17;
	// 首页订阅公共消息
	public static String homeTips = "";
	// 是否首次使用
	public static boolean isFirstUse = true;
	// 屏幕属性
	public static int screenHeight = -1;
	public static int screenWidth = -1;

	public static boolean isAppFront = false;

	public static int submit_timeline_type; // 时间轴发送流程

	public static Msg lastMsg; // 最后的通知消息
	// 文件存储空间
	public static String dbDir = "";
	public static String cacheDir = "";
	// 拍照产生的临时文件名
	public static String photoCacheFileName = "";
	// 时间轴溯源类型
	public static int filterType;
	// 分享的文本
	public static String shareText;
	// 分享的开放平台类型
	public static boolean isShareToQQ = false;
	public static boolean isShareToSina = false;
	public static boolean isShareToRenren = false;

	// 登录时表单临时数据
	public static String loginAcc = "";
	public static String loginPwd = "";

	// 程序版本
	public static String versionName = "??";

	/**
	 * 当前线程进入等待状态
	 */
	public static void msgLockWait() {
		// Returns on the next notify, on an interrupt, or on a spurious wakeup. No condition is
		// checked, so a notify sent before this call is not remembered.
		synchronized (msgLock) {
			try {
				msgLock.wait();
			} catch (InterruptedException e) {
				// The flag is set again, so the caller's thread can still see it was interrupted.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * 唤醒一个等待中的线程
	 */
	public static void msgLockNotify() {
		synchronized (msgLock) {
			// notify() wakes at most one waiting thread. With no waiter, the signal is lost.
			msgLock.notify();
		}
	}

}
