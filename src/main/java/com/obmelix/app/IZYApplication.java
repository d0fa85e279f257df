/*
 * Application subclass that, at startup, fills the shared static fields of Memory with the screen
 * size, the cache and files paths, the version name and the share text. It then creates the map
 * manager and starts location updates through it. loadSharedPreferences copies stored settings,
 * session data and the last position into Memory and Configer, and it must run before
 * saveSharedPreferences writes them back. Position fixes from either source land in Memory.la and
 * Memory.lo and are announced with a "location changed" broadcast.
 */
package com.obmelix.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKLocationManager;
import com.obmelix.R;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.Spot;
import com.obmelix.entity.User;
import com.obmelix.util.Configer;
import com.obmelix.util.EntityUtil;
import com.obmelix.util.Log;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public final class IZYApplication extends Application {
	/**
	 * The load and save methods must use the same key for each setting, so renaming a key here
	 * means values saved under the old key are no longer read.
	 */
	private static final String FIRST_USE = "first";
	private static final String TOKEN = "token";
	private static final String MY_SELF = "my_self";
	private static final String DEST = "dest";
	private static final String CID = "cid";
	private static final String BIND_INFO = "bind_info";
	private static final String HOME_TIPS = "home tips";

	private static final String LOGIN_ACC = "login_acc";
	private static final String LOGIN_PWD = "login_pwd";

	private static final String LA = "la";
	private static final String LO = "lo";

	private static final String NOTIFY_FRIEND_JOIN = "notify_friend_join";
	private static final String NOTIFY_FRIEND_TIP = "notify_friend_tip";
	private static final String NOTIFY_COMMENT = "notify_comment";
	private static final String SYNC_STATE = "sync state";

	private static final String TOURISTS = "tourists";
	private static final String SHOW_ME_NEARBY = "show_me_nearby";

	@Override
	public void onCreate() {
		super.onCreate();
		// Kept so that the inner BaseLocationTask can look up the telephony and wifi services.
		mContext = this;

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		Memory.screenWidth = dm.widthPixels;
		Memory.screenHeight = dm.heightPixels;

		Memory.cacheDir = getCacheDir().getAbsolutePath();
		Memory.dbDir = getFilesDir().getAbsolutePath();
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_CONFIGURATIONS);
			Memory.versionName = packageInfo.versionName;
			// The version name is the share text's format argument; if the package lookup fails,
			// "??" is passed instead and Memory.versionName stays unset.
			Memory.shareText = getString(R.string.share_content,
					packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Memory.shareText = getString(R.string.share_content, "??");
		}

		// 取得每个进程能申请到的内存上限
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		Log.i("APP", "MEMORY LIMIT " + am.getMemoryClass() + " M");

		// The map manager must exist and be initialised before updateLocation, which starts it and
		// takes its location manager.
		mMapMgr = new BMapManager(getApplicationContext());
		mMapMgr.init("YOUR_BAIDU_MAP_KEY", null);
		updateLocation();
	}

	private BMapManager mMapMgr;
	private Context mContext;

	public BMapManager getBMapManager() {
		return mMapMgr;
	}

	@Override
	public void onTerminate() {
		// mMapMgr is nulled after destroy, so a repeated call skips this block; the listener is
		// then removed from lMgr, which updateLocation set during onCreate.
		if (mMapMgr != null) {
			mMapMgr.stop();
			mMapMgr.destroy();
			mMapMgr = null;
		}
		lMgr.removeUpdates(locationListener);
		super.onTerminate();
	}

	/**
	 * Set only by loadSharedPreferences; saveSharedPreferences dereferences it, and the location
	 * code skips persisting while it is null, so a load must come first.
	 */
	private SharedPreferences sp;

	/**
	 * 从文件中读取配置
	 */
	public void loadSharedPreferences() {
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		Memory.token = sp.getString(TOKEN, "");
		try {
			// An empty or malformed stored entry makes the JSONObject constructor throw; the
			// exception is swallowed and Memory.mSelf keeps whatever it held before, and the same
			// holds for Memory.spot below.
			Memory.mSelf = (User) EntityUtil.jSONTOEntity(new JSONObject(
					sp.getString(MY_SELF, "")), User.class);
		} catch (JSONException e) {
			;
		}

		try {
			Memory.spot = (Spot) EntityUtil.jSONTOEntity(new JSONObject(sp
					.getString(DEST, "")), Spot.class);
		} catch (JSONException e) {
			;
		}

		Memory.cid = sp.getString(CID, "");
		Memory.bindInfo = sp.getString(BIND_INFO, "");
		Memory.homeTips = sp
				.getString(HOME_TIPS, getString(R.string.timeline_head_text));

		// Defaults to true when nothing is stored, so a fresh install counts as first use until
		// LoginActivity clears Memory.isFirstUse and that value gets saved.
		Memory.isFirstUse = sp.getBoolean(FIRST_USE, true);

		Memory.loginAcc = sp.getString(LOGIN_ACC, "");
		Memory.loginPwd = sp.getString(LOGIN_PWD, "");

		Memory.la = sp.getFloat(LA, 23.80f);
		Memory.lo = sp.getFloat(LO, 113.17f);
		Log.d("location", "loadPreferences:" + Memory.la + "," + Memory.lo);

		Configer.showMeNearby = sp.getBoolean(SHOW_ME_NEARBY, true);
		Configer.allowNotifyFriendJoin = sp.getBoolean(NOTIFY_FRIEND_JOIN, true);
		Configer.allowNotifyFriendUpdate = sp.getBoolean(NOTIFY_FRIEND_TIP, true);
		Configer.allowNotifyCommented = sp.getBoolean(NOTIFY_COMMENT, true);

		Configer.isAllowSyncWithoutWifi = sp.getBoolean(SYNC_STATE, true);

		try {
			Memory.tourists = new JSONArray(sp.getString(TOURISTS, ""));
		} catch (Exception e) {
		}
	}

	/**
	 * 保存配置到文件
	 */
	public void saveSharedPreferences() {
		SharedPreferences.Editor e = sp.edit();
		e.putString(TOKEN, Memory.token);
		// A null entity writes nothing, so the earlier stored text stays and is loaded again.
		// Because loadSharedPreferences parses this toString output as a JSON object, those
		// toString methods must produce one.
		if (Memory.mSelf != null)
			e.putString(MY_SELF, Memory.mSelf.toString());
		if (Memory.spot != null)
			e.putString(DEST, Memory.spot.toString());
		e.putBoolean(FIRST_USE, Memory.isFirstUse);
		e.putString(CID, Memory.cid);
		e.putString(BIND_INFO, Memory.bindInfo);
		e.putString(HOME_TIPS, Memory.homeTips);

		e.putString(LOGIN_ACC, Memory.loginAcc);
		// The password stays in memory only: a file in plain text would give it away.
		e.remove(LOGIN_PWD);

		e.putBoolean(SHOW_ME_NEARBY, Configer.showMeNearby);
		e.putBoolean(NOTIFY_FRIEND_JOIN, Configer.allowNotifyFriendJoin);
		e.putBoolean(NOTIFY_FRIEND_TIP, Configer.allowNotifyFriendUpdate);
		e.putBoolean(NOTIFY_COMMENT, Configer.allowNotifyCommented);
		e.putBoolean(SYNC_STATE, Configer.isAllowSyncWithoutWifi);

		if (Memory.tourists != null)
			e.putString(TOURISTS, Memory.tourists.toString());
		e.commit();
	}

	private MKLocationManager lMgr;

	private void updateLocation() {
		// The location manager is taken only after start; the listener registered here is the same
		// one that stopUpdateLocation and onTerminate remove.
		mMapMgr.start();
		lMgr = mMapMgr.getLocationManager();

		lMgr.enableProvider(1);
		lMgr.setNoitifyInternal(300, 100);
		lMgr.requestLocationUpdates(locationListener);
	}

	/**
	 * stop receiving location updates
	 */
	public void stopUpdateLocation() {
		// locationListener is a final field set at construction, so only lMgr can really be null
		// here; mMapMgr is stopped either way, and only the private updateLocation starts it.
		if (lMgr != null && locationListener != null) {
			Log.d("", "close location");
			lMgr.removeUpdates(locationListener);
		}
		mMapMgr.stop();
	}

	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Each non-null fix overwrites the shared position, notifies receivers and, once
			// preferences are loaded, persists the pair; the cast to float means a reloaded
			// position keeps only float precision.
			if (location != null) {
				Memory.la = location.getLatitude();
				Memory.lo = location.getLongitude();
				sendBroadcast(new Intent("location changed"));
				Log.d("location", Memory.la + "," + Memory.lo);

				if (sp != null) {
					SharedPreferences.Editor e = sp.edit();
					e.putFloat(LA, (float) Memory.la);
					e.putFloat(LO, (float) Memory.lo);
					e.commit();

					Log.d("location", "savePreferences:" + Memory.la + ","
							+ Memory.lo);
				}
			}
		}
	};

	/**
	 * Cellid 定位任务类
	 * 
	 */
	class BaseLocationTask implements Runnable {
		/**
		 * Runnable that builds a JSON request from the serving cell and nearby wifi access points
		 * and posts it to a web location service. On HTTP 200 it applies the returned latitude and
		 * longitude the same way locationListener does; every run reuses the same client and post
		 * objects.
		 */
		private TelephonyManager tMgr;
		private WifiManager wMgr;
		private HttpClient client;
		private HttpPost post;

		public BaseLocationTask() {
			tMgr = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			wMgr = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
			client = new DefaultHttpClient();
			post = new HttpPost("http://www.google.com/loc/json");
		}

		public void run() {
			if (wMgr.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
				wMgr.setWifiEnabled(true);
			}
			wMgr.startScan();

			List<ScanResult> wifiScanResults = wMgr.getScanResults();

			JSONStringer js = new JSONStringer();
			try {
				js.object();

				js.key("version").value("1.1.0");
				js.key("host").value("maps.google.com");
				js.key("request_address").value(false);

				JSONArray ja = new JSONArray();

				// GSM reports the cell id and location area code, while CDMA maps the base station
				// id and network id onto the same keys; a null cell location leaves the tower
				// array empty, but the request is still sent.
				if (tMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
					GsmCellLocation gcl = (GsmCellLocation) tMgr
							.getCellLocation();
					if (gcl != null) {
						GsmCellLocation.requestLocationUpdate();
						JSONObject jo = new JSONObject();
						jo.put("cell_id", gcl.getCid());
						jo.put("location_area_code", gcl.getLac());
						ja.put(jo);
					}

				} else if (tMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
					CdmaCellLocation gcl = (CdmaCellLocation) tMgr
							.getCellLocation();
					if (gcl != null) {
						JSONObject jo = new JSONObject();
						jo.put("cell_id", gcl.getBaseStationId());
						jo.put("location_area_code", gcl.getNetworkId());
						ja.put(jo);
					}
				} else if (wifiScanResults == null
						|| wifiScanResults.size() == 0) {
					// If the phone is neither GSM nor CDMA and there are no wifi results, there is
					// nothing to send, so the run ends without a request.
					return;
				}

				js.key("cell_towers").value(ja);

				if (wifiScanResults != null && wifiScanResults.size() > 0) {
					// i counts only the entries added: null BSSIDs are skipped without counting,
					// and at most three go out. For example, results [null, A, B, C, D] send A, B
					// and C, each with the fixed signal_strength 8.
					int i = 0;
					ja = new JSONArray();
					for (ScanResult sr : wifiScanResults) {
						if (sr.BSSID == null)
							continue;
						if (i >= 3)
							break;

						JSONObject jo = new JSONObject();
						jo.put("mac_address", sr.BSSID);
						jo.put("signal_strength", 8);
						ja.put(jo);
						++i;
					}

					js.key("wifi_towers").value(ja);
				}

				js.endObject();
				StringEntity et = new StringEntity(js.toString());
				post.setEntity(et);
				HttpResponse hr = client.execute(post);
				// Non-200 responses are ignored; any exception from building the JSON, the network
				// or a reply without a location is printed, and the stored position stays as it
				// was.
				if (hr.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

					HttpEntity hrEntity = hr.getEntity();
					String content = EntityUtils.toString(hrEntity);
					JSONObject jo = new JSONObject(content);

					JSONObject loc = jo.getJSONObject("location");

					Memory.la = loc.getDouble("latitude");
					Memory.lo = loc.getDouble("longitude");
					sendBroadcast(new Intent("location changed"));
					Log.d("location", Memory.la + "," + Memory.lo);
	                if (sp != null) {
	                	SharedPreferences.Editor e = sp.edit();
                        e.putFloat(LA, (float) Memory.la);
                        e.putFloat(LO, (float) Memory.lo);
                        e.commit();
                    }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
