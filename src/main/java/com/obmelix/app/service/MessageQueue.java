/*
 * Runs in the background to send the user's queued posts and comments to the server and to poll
 * the server for new messages and profile changes. Three threads share the volatile threadSwitch
 * flag and the static state in Memory. A looper thread's Handler, registered in HandlerManager
 * under this class name, stores incoming items in a per-user publish list. A send thread takes
 * stored items, posts them, and then deletes or updates each row. A polling thread calls /izy/init
 * once and /izy/interval every two minutes. The network receiver records the connection type and
 * notifies the shared message lock so that waiting threads check their conditions again.
 */
package com.obmelix.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.obmelix.R;
import com.obmelix.app.activity.MainActivity;
import com.obmelix.app.activity.setting.AccountActivity;
import com.obmelix.app.activity.setting.QuickNavActivity;
import com.obmelix.app.activity.setting.SyncSettingActivity;
import com.obmelix.app.activity.timeline.HomeTimelineActivity;
import com.obmelix.app.activity.timeline.SendQueueActivity;
import com.obmelix.app.activity.timeline.UserTimelineActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.dataaccess.Memory;
import com.obmelix.dataaccess.PublishListDao;
import com.obmelix.dataaccess.TimeLineDao;
import com.obmelix.entity.Form;
import com.obmelix.entity.HttpResult;
import com.obmelix.entity.IntervalResult;
import com.obmelix.entity.User;
import com.obmelix.parser.MsgParser;
import com.obmelix.util.Configer;
import com.obmelix.util.DataReporter;
import com.obmelix.util.HandlerManager;
import com.obmelix.util.Log;
import com.obmelix.util.TimeUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageQueue extends Service {

    /**
     * Stores the server's copy of each post that is created, and is built together with
     * publishListDao for the user in daoUserId.
     */
    private TimeLineDao timeLineDao;
    private PublishListDao publishListDao = null;
    /**
     * Id of the user the two DAOs were built for; both the looper thread and the send thread
     * compare it with Memory.mSelf to rebuild the DAOs after the user changes.
     */
    private long daoUserId;
    /**
     * Set on receiveMsgThread once its looper is prepared, and stays null until then; onDestroy
     * quits this handler's looper.
     */
    private Handler handler;
    /**
     * Volatile, so the false value set in onDestroy is seen by every worker thread the next time
     * it checks its loop condition.
     */
    private volatile boolean threadSwitch = true;
    private static final String TAG = "MsgQueueService";
    private Thread receiveMsgThread;
    private Thread sendMsgThread;
    private Thread apiMsgPushThread;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        /** Register Receiver **/
        IntentFilter networkStatusFilter = new IntentFilter();
        networkStatusFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Keeps Memory.networkStatus current, and the send thread and the polling thread both
        // branch on it.
        registerReceiver(networkChangedReceiver, networkStatusFilter);
        Log.v(TAG, "register Receiver");

        initThread();
        /** 注册消息通知 **/
        registerMsgNoticeThread();
    }

    @Override
    public void onDestroy() {
        // Cleared before the interrupts, so each thread that wakes from its wait or sleep sees
        // false and leaves its loop.
        threadSwitch = false;
        // Android has no Thread.stop: an interrupt wakes a thread from its wait or sleep, and the
        // looper thread ends when its looper quits.
        if (receiveMsgThread != null) {
            if (handler != null) {
                // Quitting the looper makes Looper.loop return; an interrupt alone would leave the
                // looper thread dispatching.
                handler.getLooper().quit();
            }
            receiveMsgThread.interrupt();
            receiveMsgThread = null;
        }
        if (sendMsgThread != null) {
            sendMsgThread.interrupt();
            sendMsgThread = null;
        }
        if (apiMsgPushThread != null) {
            apiMsgPushThread.interrupt();
            apiMsgPushThread = null;
        }
        super.onDestroy();
    }

    private void registerMsgNoticeThread() {
        apiMsgPushThread = new Thread() {
            @Override
            public void run() {
                // One-time start-up report: location, "1" or "0" for whether a token is held, the
                // current time and client info; any "tips" text in the reply goes to
                // Memory.homeTips.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("lat", String.valueOf(Memory.la));
                params.put("lng", String.valueOf(Memory.lo));
                params.put("status", Memory.token.length() > 0 ? "1" : "0");
                params.put("time", String.valueOf(TimeUtil.nowTimeStamp()));
                params.put("client_info", DataReporter.getClientInfo());
                Form form = new Form("/izy/init", params);
                HttpResult sResult = null;
                // Every failure here, including a missing "tips" key, is swallowed, and the
                // polling loop starts anyway.
                try {
                    sResult = DataCenter.httpRequest(form);
                    if (sResult.isSuccess()) {
                        JSONObject data = new JSONObject(sResult.getResult().toString());
                        Memory.homeTips = data.getString("tips");
                        Log.e(TAG, "get tips: " + Memory.homeTips);
                    }
                } catch (Exception e) {
                }

                // Zero means no foreground session is being timed; otherwise it holds the
                // timestamp at which the app was first seen in front.
                long startUsingTime = 0;
                while (threadSwitch) {
                    try {
                        // 1000 * 120 = 120000 ms, so the first poll comes two minutes after start;
                        // an interrupt during the sleep lands in the catch below, and the loop
                        // then tests threadSwitch.
                        Thread.sleep(1000 * 120);

                        // 1 = wifi, 0 = mobile
                        if (Memory.networkStatus == 1 ||
                            Memory.networkStatus == 0) {
                            // Without a token there is nothing to poll; continue goes back to the
                            // two-minute sleep.
                            if (Memory.token.length() <= 0) {
                                continue;
                            }

                            HashMap<String, String> params2 = new HashMap<String, String>();
                            params2.put("lat", String.valueOf(Memory.la));
                            params2.put("lng", String.valueOf(Memory.lo));
                            params2.put("_format",
                                        "/message/last/data/comment/user=user_s&/user/_custom="
                                        + "id,nickname,gender,face_s,face_m,izy_background,izy_bg");

                            // The session is measured only at poll times. Example: the app is in
                            // front at stamp 1000, and at a later poll it is in back at 1360, so
                            // 360 is reported through _report_proxy and the timer resets to 0.
                            if (Memory.isAppFront && startUsingTime == 0) {
                                startUsingTime = TimeUtil.nowTimeStamp();
                            }
                            if (!Memory.isAppFront && startUsingTime > 0) {
                                startUsingTime = TimeUtil.nowTimeStamp() - startUsingTime;
                                params2.put("_report_proxy",
                                                DataReporter.getUseTimeLengthReport(startUsingTime));
                                startUsingTime = 0;
                            }
                            Form form2 = new Form("/izy/interval", params2);
                            HttpResult sResult2 = null;
                            try {
                                sResult2 = DataCenter.httpRequest(form2);
                            }
                            catch (Exception e) {
                            }
                            // A request that threw leaves sResult2 null, and this pass is skipped.
                            if (sResult2 == null) {
                                Log.i(TAG, "null result");
                                continue;
                            }
                            if (sResult2.isSuccess()) {
                                // Relies on DataCenter returning an IntervalResult for the
                                // interval action.
                                IntervalResult result = (IntervalResult)sResult2.getResult();
                                // Msg
                                checkMsgNotice(result);
                                // User
                                checkUserUpdate(result.getUser());
                            }
                            else {
                                Log.e(TAG, sResult2.getErrorInfo().getErrInfo());
                            }
                        }
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        apiMsgPushThread.start();
    }


    /**
     * Called from onCreate; starts the looper thread that fills the queue and the thread that
     * drains it.
     */
    public void initThread() {
        /** 接收消息线程 **/
        receiveMsgThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // prepare must run before the Handler is built, because a Handler made without a
                // Looper argument binds to the current thread's looper.
                Looper.prepare();
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // With no user yet, this looper thread blocks until one is signed in (the
                        // item is dropped if the service ends first). After each insert, the notify
                        // wakes the send thread to pick the item up.
                        while (Memory.mSelf == null) {
                            if (!threadSwitch) {
                                return;
                            }
                            Memory.msgLockWait();//条件锁线程等待
                        }
                        if (publishListDao == null || daoUserId != Memory.mSelf.getId()) {
                            publishListDao = new PublishListDao(Memory.mSelf.getId());
                            timeLineDao = new TimeLineDao(Memory.mSelf.getId());
                            daoUserId = Memory.mSelf.getId();
                        }
                        // msg.what is stored as the item type, which peekForm reads back as
                        // results[2]: 0 for a new post, 1 for a comment.
                        publishListDao.insert(msg.obj, msg.what);
                        Memory.msgLockNotify();//条件锁释放线程等待
                    }
                };
                // Until this line runs, a HandlerManager lookup under this class name finds no
                // handler, so items sent before then have nowhere to go.
                HandlerManager.putHandler(MessageQueue.class.getName(), handler);

                Looper.loop();
            }
        });
        receiveMsgThread.start();

        /** 发送消息线程 **/
        sendMsgThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (threadSwitch) {
                    // && binds tighter than ||, so sending runs on wifi, or on mobile only when
                    // Configer.isAllowSyncWithoutWifi is set. Example: status 0 with the flag off
                    // goes to the wait below.
                    if (Memory.networkStatus == 1 ||
                        Memory.networkStatus == 0 && Configer.isAllowSyncWithoutWifi) {
                        if(Memory.mSelf == null){
                            // Waits for a signed-in user; the wait ends on any notify, such as a
                            // network change, and the loop checks again.
                            Memory.msgLockWait();;
                        } else {
                            // Both DAOs are keyed by the signed-in user's id, and made again when
                            // another user signs in. The pass that makes them sends nothing, and
                            // the next loop pass starts peeking.
                            if(publishListDao == null || daoUserId != Memory.mSelf.getId()){
                                publishListDao = new PublishListDao(Memory.mSelf.getId());
                                timeLineDao = new TimeLineDao(Memory.mSelf.getId());
                                daoUserId = Memory.mSelf.getId();
                            } else {
                                peekForm();
                            }
                        }
                    } else {
                        // With no connection, or on mobile with syncing off, the thread waits
                        // until the receiver or an insert notifies the lock.
                        Memory.msgLockWait();
                    }
                }
            }
        });
        sendMsgThread.start();
    }

    /**
     * Handles one row from getTopOne: [0] is the row id, [1] is the stored form as JSON, and [2]
     * is the type.
     */
    private void peekForm() {
        Form form = null;
        Object[] results = publishListDao.getTopOne();

        Log.v(TAG, "get data from database");
        // An empty queue or an incomplete row makes the send thread wait until the next notify,
        // for example one that follows an insert in the looper thread.
        if (results == null || results[0] == null || results[1] == null || results[2] == null) {
            Memory.msgLockWait();//条件锁线程等待
            return;
        } else {
            int type = Integer.parseInt(results[2].toString());
            int id = Integer.parseInt(results[0].toString());
            JSONObject paramsJS;
            JSONObject formJS;
            try {
                formJS = new JSONObject(results[1].toString());
                paramsJS = new JSONObject(formJS.getString("params"));
            }
            catch (JSONException e2) {
                // If the stored JSON cannot be parsed, the method returns and the row stays in the
                // queue.
                return;
            }
            // Copies each stored parameter as a string; a key whose value cannot be read is left
            // out.
            Iterator<String> paramsKeys = paramsJS.keys();
            HashMap<String, String> params = new HashMap<String, String>();
            while (paramsKeys.hasNext()) {
                String key = paramsKeys.next();
                try {
                    params.put(key, paramsJS.get(key).toString());
                } catch (JSONException e) {
                }
            }

            // A new post can carry a file: its path and form field name come from the stored JSON,
            // and if they are missing they stay null and the post is still built.
            if (type == 0) {
                String filePath = null;
                String fkey = null;
                try {
                    filePath = formJS.getString("file_path");
                    fkey = formJS.getString("file_param_name");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                form = new Form("/izy/timeline/create",
                                Form.REQUEST_MODE_POST,
                                filePath,
                                fkey,
                                params);
            } else if (type == 1) {
                // Any type other than 0 or 1 leaves form null, so the request below throws and is
                // caught.
                form = new Form("/izy/timeline/comment/post", params);
            }

            Log.v(TAG, "package success");
            try {
                HttpResult result = DataCenter.httpRequest(form);
                if (result.isSuccess()) {
                    Log.v(TAG, "request success");
                    Log.v(TAG, "remove item from SendQueue db");
                    // The row is removed only after the server accepts it. A comment needs nothing
                    // more; a new post is also stored in the timeline and the screens are told.
                    publishListDao.delete(id);
                    if (type == 0) {
                        // 发新微博成功
                        String jsonData = result.getResult().toString();
                        timeLineDao.insert(jsonData);

                        Log.v(TAG, "notice SendQueueUI update");
                        noticeSendQueue(id);
                        Log.v(TAG, "notice timelineUI update, after sending succeed");
                        noticeTimelineUpdate();
                    }
                } else {
                    Log.v(TAG, "request error:" + result.getErrorInfo().getErrInfo());
                    // On a server error the row stays in the queue and gets the error text, which
                    // the send-queue screen can show.
                    publishListDao.update(id, result.getErrorInfo().getErrInfo());
                }
            } catch (Exception e) {
                // Network errors and the null form for unknown types end here; the row is left
                // unchanged.
                e.printStackTrace();
                Log.e(TAG, "request:" + form.getAction() + " err");
            }
        }
    }

    private void noticeTimelineUpdate() {
        // notice home timelineUI update
        Handler homeTimelineHandler = HandlerManager.getHandler(HomeTimelineActivity.class
                .getName());
        // The home screen refreshes only if it has registered a handler; otherwise the new post
        // simply waits in timeLineDao.
        if (homeTimelineHandler != null) {
            Message otherMsg = homeTimelineHandler.obtainMessage(HomeTimelineActivity.WHAT_UPDATE_TIMELINE_ITEM);
            otherMsg.sendToTarget();
        }
    }

    private void noticeSendQueue(int id) {
        // notice sendQueueUI update
        Handler taskQueueHandler = HandlerManager.getHandler(SendQueueActivity.class.getName());
        if (taskQueueHandler != null) {
            // The row id travels as the message obj, so the send-queue screen can drop that entry.
            Message sendingDoneMsg = taskQueueHandler.obtainMessage(SendQueueActivity.WHAT_SENDING_DONE, id);
            sendingDoneMsg.sendToTarget();
        }

        Handler settingSyncHandler = HandlerManager.getHandler(SyncSettingActivity.class.getName());
        if (settingSyncHandler != null) {
            // The queued post count from getTimelineCount(false) is sent as the message's what
            // code, not as its obj.
            settingSyncHandler.sendEmptyMessage(publishListDao.getTimelineCount(false));
        }
    }

    /**
     * Alerts only when a last message exists and the result says there were no notices before. An
     * open MainActivity gets an in-app popup; otherwise a system notification is shown.
     */
    private void checkMsgNotice(IntervalResult result) {
        if (result.getLastMsg() == null) {
            return;
        }

        if (!result.haveNoticesBefore()) {
            // Stored before either branch, so the popup or the notification tap can read it from
            // Memory.
            Memory.lastMsg = result.getLastMsg();
            Handler handler = HandlerManager.getHandler(MainActivity.class.getName());
            if (handler != null) {
                Message msg = handler.obtainMessage(MainActivity.MSG_POPUP);
                msg.obj = result;
                msg.sendToTarget();
            } else {
                String msgString = MsgParser.parserMsgContent(result.getLastMsg());
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                Notification notification = new Notification();
                notification.icon = R.drawable.noti_icon;
                notification.defaults = Notification.DEFAULT_SOUND;
                notification.tickerText = msgString;

                Intent notificationIntent = new Intent(getBaseContext(), MainActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(),
                                                                        0, notificationIntent, 0);
                notification.setLatestEventInfo(this, getString(R.string.app_name),
                                                msgString, contentIntent);
                // Uses notification id 0 each time, so a new alert replaces the one still showing.
                nm.notify(0, notification);
            }
        }
    }

    /**
     * Copies the server's profile fields into Memory.mSelf and tells open screens when the name,
     * gender, avatar or background changed.
     */
    private void checkUserUpdate(User user) {
        if (Memory.mSelf == null || user == null) return;

        // The change flags are worked out before the copies below, because after copying every
        // comparison would match. The name and gender flag starts true and is cleared only when
        // both match.
        boolean isUserStrUpdated = true, isUserHeadUpdated = false, isUserBackgroundUpdated = false;

        if (Memory.mSelf.getGender() == user.getGender() &&
            Memory.mSelf.getNickName().equals(user.getNickName())) {
            isUserStrUpdated = false;
        }

        // An empty string from the server means no value, so it neither marks a change nor
        // overwrites the local avatar.
        if (user.getFaceS().length() > 0 &&
            !user.getFaceS().equals(Memory.mSelf.getFaceS())) {
            isUserHeadUpdated = true;
        }

        if (user.getIzyBackground().length() > 0 &&
            !user.getIzyBackground().equals(Memory.mSelf.getIzyBackground())) {
            isUserBackgroundUpdated = true;
        }

        if (Memory.mSelf.getGender() != user.getGender()) {
            Memory.mSelf.setGender(user.getGender());
        }
        if (!Memory.mSelf.getNickName().equals(user.getNickName())) {
            Memory.mSelf.setNickName(user.getNickName());
        }
        // Avatar
        if (user.getFaceS().length() > 0 &&
            !user.getFaceS().equals(Memory.mSelf.getFaceS())) {
            Memory.mSelf.setFaceS(user.getFaceS());
        }
        if (user.getFaceM().length() > 0 &&
            !user.getFaceM().equals(Memory.mSelf.getFaceM())) {
            Memory.mSelf.setFaceM(user.getFaceM());
        }
        // Background
        if (user.getIzyBackground().length() > 0 &&
            !user.getIzyBackground().equals("null") &&
            !user.getIzyBackground().equals(Memory.mSelf.getIzyBackground())) {
            Memory.mSelf.setIzyBackground(user.getIzyBackground());
        }

        // Each of the four screens is told only if it has registered a handler at this moment.
        if (isUserHeadUpdated || isUserStrUpdated || isUserBackgroundUpdated) {
            Handler quickNavHandler = HandlerManager.getHandler(QuickNavActivity.class.getName());
            if (quickNavHandler != null) {
                quickNavHandler.sendEmptyMessage(QuickNavActivity.WHAT_UPDATE_USER_PIC);
            }
            Handler userHandler = HandlerManager.getHandler(UserTimelineActivity.class.getName());
            if (userHandler != null) {
                userHandler.sendEmptyMessage(UserTimelineActivity.WHAT_UPDATE_USER_PIC);
            }
            Handler homeHandler = HandlerManager.getHandler(HomeTimelineActivity.class.getName());
            if (homeHandler != null) {
                homeHandler.sendEmptyMessage(HomeTimelineActivity.WHAT_UPDATE_BG);
            }
            Handler accountHandler = HandlerManager.getHandler(AccountActivity.class.getName());
            if (accountHandler != null) {
                accountHandler.sendEmptyMessage(AccountActivity.WHAT_USER_UPDATE);
            }
        }
    }

    /**
     * Maps the active network to Memory.networkStatus: mobile is 0, wifi is 1, and no connection
     * is -1. Other connected types leave the last value.
     */
    private BroadcastReceiver networkChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager conMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    Memory.networkStatus = 0;
                } else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    Memory.networkStatus = 1;
                }
            } else {
                Memory.networkStatus = -1;
            }
            // Always notifies, so the send thread and any thread waiting on the lock check the new
            // network state.
            Memory.msgLockNotify();//条件锁释放线程等待
        }
    };
}
