/*
 * Shows a given user's followed users and fans in two paged lists on one screen, with two tab
 * buttons choosing which list is visible. The user comes from the launching intent. The followed
 * list is fetched at creation; the fans list is fetched only on the first tap of its tab. Each
 * later page is requested when that list's auto-load fires, with the list's end position as the
 * cursor, and each fetch runs on a background task that appends its page to the list's data, which
 * the adapter holds by reference. Tapping a row asks the main activity's handler to open that
 * user's timeline, and a static id list tracks how many of these screens are open.
 */
package com.obmelix.app.activity.friend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.app.activity.MainActivity;
import com.obmelix.app.activity.base.BaseFriendActivity;
import com.obmelix.app.activity.timeline.UserTimelineActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.Form;
import com.obmelix.entity.HttpResult;
import com.obmelix.entity.User;
import com.obmelix.util.Configer;
import com.obmelix.util.HandlerManager;
import com.obmelix.util.ImageUtil;
import com.obmelix.util.Log;
import com.obmelix.widget.AutoLoadListView;
import com.obmelix.widget.HeadView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 他的关注或粉丝
 * */
public final class ThemFriendActivity extends BaseFriendActivity {

    /**
     * Person whose lists are shown. It is read from the intent extra "user" in onCreate, used as
     * the user_id of every fetch, and used to untrack this instance in onDestroy.
     */
    private User user;

    private AutoLoadListView caredListView;
    private AutoLoadListView fansListView;

    private CaredAdapter caredAdapter; // the care's adapter
    private FansAdapter fansAdapter; // the fans's adapter

    /**
     * Stays null until the first successful page arrives, and that page's list becomes this field;
     * later pages are appended to it in place. The adapter holds the same reference, so appending
     * and then calling setData is enough to refresh the rows.
     */
    private ArrayList<User> caredList; // the care's data
    /**
     * Same ownership and growth as caredList, for the fans pages.
     */
    private ArrayList<User> fansList; // the fans's data

    private TextView btnCaredView;
    private TextView btnFansView;

    /**
     * False shows the followed list and true shows the fans list; switchView reads it.
     */
    private boolean isVisiable = false;
    /**
     * Stays true until the fans tab is first tapped, so the fans first page is requested once, and
     * only on demand.
     */
    private boolean isFristRequest = true;

    /**
     * Ids of the users shown by every live instance of this screen, in opening order; being
     * static, it is shared by all instances. Each onCreate adds one id and each onDestroy removes
     * one.
     */
    private static final ArrayList<Long> ids = new ArrayList<Long>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.them_friend);

        user = (User) getIntent().getExtras().getSerializable("user");
        // Duplicates are kept, so opening the same user's lists twice adds two entries.
        ids.add(user.getId());
        Log.v("ThemFriendActivity", "ids.size():" + ids.size());
        // When the fourth instance opens, the main activity's handler is asked to close an
        // activity of this class without animation, and is passed the oldest tracked id as "_id".
        // This is an equality test, so it fires only on the step from three to four entries.
        if (ids.size() == 4) {
            Handler mainActHandler = HandlerManager
                    .getHandler(MainActivity.class.getName());
            // Nothing is sent when the main activity has no registered handler.
            if (mainActHandler != null) {
                Message msg = mainActHandler.obtainMessage(MainActivity.CLOSE_ACTIVITY_WITHOUT_ANIM,
                        ThemFriendActivity.class.getName());
                Bundle bundle = new Bundle();
                bundle.putLong("_id", ids.get(0));
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }

        LinearLayout topArea = (LinearLayout) findViewById(R.id.top_area);
        // The top area's background is the bg_idtop image stretched to the screen width at its own
        // height.
        topArea.setBackgroundDrawable(createItemBg(R.drawable.bg_idtop));

        caredListView = (AutoLoadListView) findViewById(R.id.cared_list);
        fansListView = (AutoLoadListView) findViewById(R.id.fans_list);

        caredAdapter = new CaredAdapter();
        caredListView.setAdapter(caredAdapter);

        fansAdapter = new FansAdapter();
        fansListView.setAdapter(fansAdapter);
        caredListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // This local shadows the field, so the timeline that opens belongs to the tapped
                // row's user, not to the list owner.
                User user = caredAdapter.getItem(position);

                Bundle bundle = new Bundle();
                // The same id goes in under both keys, "uid" and "_id".
                bundle.putLong("uid", user.getId());
                bundle.putLong("_id", user.getId());

                Handler mainActHandler = HandlerManager
                        .getHandler(MainActivity.class.getName());
                Message msg = new Message();
                msg.obj = UserTimelineActivity.class.getName();
                // The target activity class travels in obj and the action in what; the main
                // activity's handler does the actual switch.
                msg.what = MainActivity.SWITCH_ACTIVITY_REPEATE;
                msg.setData(bundle);
                mainActHandler.sendMessage(msg);
            }
        });
        fansListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Same flow as the followed-list click, but it reads the row from the fans
                // adapter.
                User user = fansAdapter.getItem(position);

                Bundle bundle = new Bundle();
                bundle.putLong("uid", user.getId());
                bundle.putLong("_id", user.getId());

                Handler mainActHandler = HandlerManager
                        .getHandler(MainActivity.class.getName());
                Message msg = new Message();
                msg.obj = UserTimelineActivity.class.getName();
                msg.what = MainActivity.SWITCH_ACTIVITY_REPEATE;
                msg.setData(bundle);
                mainActHandler.sendMessage(msg);
            }
        });

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(user.getNickName());
        btnCaredView = (TextView) findViewById(R.id.btn_my_cared);
        btnCaredView.setOnClickListener(clickListener);
        btnFansView = (TextView) findViewById(R.id.btn_my_fans);
        btnFansView.setOnClickListener(clickListener);

        // 查看的是自己时，按钮显示“我的关注”和“我的粉丝”
        if (user.getId() == Memory.mSelf.getId()) {
            // The user's own lists get the "my" labels; for anyone else, the labels from the
            // layout stay.
            btnCaredView.setText(R.string.my_cared);
            btnFansView.setText(R.string.my_fans);
        }

        // Applies the starting state, in which isVisiable is false: the followed list is shown and
        // the fans list is hidden.
        switchView();

        Drawable bg = createExpandedBg(R.drawable.bg_bj, Memory.screenWidth,
                Memory.screenHeight);
        findViewById(R.id.bg).setBackgroundDrawable(bg);

        caredListView.setOnLoadListener(new AutoLoadListView.OnLoadListener() {
            @Override
            public void onLoad(int endPosition) {
                // The list's endPosition is sent as the cursor of the next page, cast to long to
                // match the task's Long parameters.
                new GetCaredTask().execute(user.getId(),
                        (long) endPosition);
            }
        });
        fansListView.setOnLoadListener(new AutoLoadListView.OnLoadListener() {
            @Override
            public void onLoad(int endPosition) {
                new GetFansTask().execute(user.getId(),
                        (long) endPosition);
            }
        });

        // Only the followed list loads up front. A cursor of -1 is used for a first page, both
        // here and for the fans tab.
        new GetCaredTask().execute(user.getId(), (long) -1);
    }

    @Override
    protected void onDestroy() {
        // Boxing selects ArrayList.remove(Object), which removes by value and takes out only the
        // first matching entry. A user opened twice therefore stays tracked once after one of the
        // two closes.
        ids.remove(new Long(user.getId()));
        Log.v("ThemFriendActivity", "ids.size():" + ids.size());
        super.onDestroy();
    }

    /**
     * Decodes the resource and has ImageUtil stretch it to width by height; onCreate uses it for
     * the full-screen background.
     */
    private Drawable createExpandedBg(int resid, int width, int height) {
        Bitmap bg = BitmapFactory.decodeResource(getResources(), resid);
        return ImageUtil.expandBitmap(bg, width, height);
    }

    private Drawable createItemBg(int resid) {
        Bitmap bg = BitmapFactory.decodeResource(getResources(), resid);
        // Stretches the image to the screen width while keeping its own height.
        return ImageUtil.expandBitmap(bg, Memory.screenWidth, bg.getHeight());
    }

    @Override
    protected void onGestureToLeftBtn() {
        backToPreviousActivity();
    }

    /**
     * Adapter for the followed list. It holds no data and reports zero rows until setData is
     * called.
     */
    class CaredAdapter extends BaseAdapter {
        ArrayList<User> tCaredList;

        public void setData(ArrayList<User> list) {
            tCaredList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return tCaredList == null ? 0 : tCaredList.size();
        }

        @Override
        public User getItem(int position) {
            // Throws if called before setData or with an out-of-range position; the click listener
            // passes only positions that the list shows.
            return tCaredList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // A row is inflated only when none is being recycled. Its name view and avatar image
            // view are cached in a ViewHolder tag, so rebinding skips the view lookups.
            if (convertView == null) {
                convertView = View.inflate(mContext,
                        R.layout.them_friend_item, null);
                vh = new ViewHolder();
                vh.nickName = (TextView) convertView
                        .findViewById(R.id.nick_name);
                HeadView headView = (HeadView) convertView
                        .findViewById(R.id.head);
                // Sets the default avatar background, mask and shadow drawables that this row's
                // HeadView uses.
                headView.setDefaultImg(R.drawable.head_40b_bg, R.drawable.head_40b_mask, R.drawable.head_40b_shadow2);
                vh.head = headView.getHead();
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            User friend = getItem(position);
            vh.nickName.setText(friend.getNickName());

            // The avatar URL is stored as the view's tag, because the view is the only thing
            // loadBitmap receives. Clearing the bitmap first keeps a recycled row from showing the
            // previous user's picture until the new one loads.
            vh.head.setTag(friend.getFaceM());
            vh.head.setImageBitmap(null);
            imageLoader.loadBitmap(vh.head);

            return convertView;
        }
    }

    /**
     * Fetches one page of the users whose id is the first parameter follows; the second parameter
     * is the cursor.
     */
    class GetCaredTask extends AsyncTask<Long, Void, HttpResult> {
        @Override
        protected void onPreExecute() {
            showProgress(R.string.loading);
        }

        @Override
        protected HttpResult doInBackground(Long... params) {
            // 获取用户的关注列表，并刷新关注列表
            HashMap<String, String> urlParams = new HashMap<String, String>();
            urlParams.put("user_id", String.valueOf(params[0]));
            // The page size comes from Configer.friendPageCount, and _format names the user fields
            // asked for.
            urlParams.put("count", String.valueOf(Configer.friendPageCount));
            urlParams.put("cursor", String.valueOf(params[1]));
            urlParams.put("_format", "/users/*/_custom=id,nickname,gender,face_m,face_s,vyou,fans,friendship");
            urlParams.put("_iter", "1");
            Form form = new Form("/friendships/friends", Form.REQUEST_MODE_GET, null,
                    null, urlParams);

            HttpResult result = null;
            try {
                // Any exception leaves result null, which onPostExecute handles by ending the
                // list's auto-load.
                result = DataCenter.httpRequest(form);
            } catch (Exception e) {
            }

            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(HttpResult result) {
            hideProgress();
            if (result == null) {
                // A request that threw stops further auto-loads for this list and shows no
                // message.
                caredListView.setEnd(true);
            } else if (result.isSuccess()) {
                ArrayList<User> users = (ArrayList<User>) result.getResult();
                // The page just received is still added to the list; only further loading stops.
                if (!result.isHasMore()) {
                    caredListView.setEnd(true);
                }
                if (caredList == null) {
                    caredList = users;
                } else {
                    caredList.addAll(users);
                }
                caredAdapter.setData(caredList);
            } else {
                // On a failure reported by the server, its error text is shown as a toast and the
                // list is left unchanged.
                showToast(result == null ? "" : result.getErrorInfo()
                        .getErrInfo(), true);
            }
        }
    }

    /**
     * Same flow as GetCaredTask, but against the followers endpoint, feeding fansList and the fans
     * list view.
     */
    class GetFansTask extends AsyncTask<Long, Void, HttpResult> {

        @Override
        protected void onPreExecute() {
            showProgress(R.string.loading);
        }

        @Override
        protected HttpResult doInBackground(Long... params) {
            // 获取用户的粉丝列表，并刷新粉丝列表
            HashMap<String, String> urlParams = new HashMap<String, String>();
            urlParams.put("user_id", String.valueOf(params[0]));
            urlParams.put("count", String.valueOf(Configer.friendPageCount));
            urlParams.put("cursor", String.valueOf(params[1]));
            urlParams.put("_format", "/users/*/_custom=id,nickname,gender,face_m,face_s,vyou,fans,friendship");
            urlParams.put("_iter", "1");
            Form form = new Form("/friendships/followers",
                    Form.REQUEST_MODE_GET, null, null, urlParams);
            HttpResult result = null;
            try {
                result = DataCenter.httpRequest(form);
            } catch (Exception e) {
            }

            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(HttpResult result) {
            hideProgress();
            if (result == null) {
                fansListView.setEnd(true);
            } else if (result.isSuccess()) {
                ArrayList<User> users = (ArrayList<User>) result.getResult();
                if (!result.isHasMore()) {
                    fansListView.setEnd(true);
                }
                if (fansList == null) {
                    fansList = users;
                } else {
                    fansList.addAll(users);
                }
                // The first call hands the adapter the list; later calls pass the same, now
                // longer, list so the rows refresh.
                fansAdapter.setData(fansList);
            } else {
                showToast(result == null ? "" : result.getErrorInfo()
                        .getErrInfo(), true);
            }
        }
    }

    /**
     * Same row binding as CaredAdapter, backed by the fans data.
     */
    class FansAdapter extends BaseAdapter {
        ArrayList<User> tFansList;

        public void setData(ArrayList<User> list) {
            tFansList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return tFansList == null ? 0 : tFansList.size();
        }

        @Override
        public User getItem(int position) {
            return tFansList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = View.inflate(mContext,
                        R.layout.them_friend_item, null);
                vh = new ViewHolder();
                vh.nickName = (TextView) convertView
                        .findViewById(R.id.nick_name);
                HeadView headView = (HeadView) convertView
                        .findViewById(R.id.head);
                headView.setDefaultImg(R.drawable.head_40b_bg, R.drawable.head_40b_mask, R.drawable.head_40b_shadow2);
                vh.head = headView.getHead();
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            User friend = getItem(position);
            vh.nickName.setText(friend.getNickName());

            vh.head.setTag(friend.getFaceM());
            vh.head.setImageBitmap(null);
            imageLoader.loadBitmap(vh.head);

            return convertView;
        }
    }

    /**
     * Shows one list and hides the other, then swaps the two tab backgrounds. The tab of the
     * visible list gets btn_myftitle_normal and the other tab gets btn_myftitle_over.
     */
    private void switchView() {
        caredListView.setVisibility(isVisiable ? View.GONE : View.VISIBLE);
        fansListView.setVisibility(isVisiable ? View.VISIBLE : View.GONE);
        if (isVisiable) {
            btnFansView.setBackgroundResource(R.drawable.btn_myftitle_normal);
            btnCaredView.setBackgroundResource(R.drawable.btn_myftitle_over);
        } else {
            btnFansView.setBackgroundResource(R.drawable.btn_myftitle_over);
            btnCaredView.setBackgroundResource(R.drawable.btn_myftitle_normal);
        }
    }

    /**
     * Handles the two tab clicks. The followed tab only toggles the view, since its data was
     * requested in onCreate; the fans tab also starts the fans first page the first time it is
     * tapped.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btn_my_cared:
                isVisiable = false;
                switchView();
                break;
            case R.id.btn_my_fans:
                isVisiable = true;
                switchView();

                if (isFristRequest) {
                    new GetFansTask().execute(user.getId(), (long) -1);
                    // Cleared right after the task starts, so later taps, even ones made before it
                    // returns, send no second request.
                    isFristRequest = false;
                }
                break;
            }
        }
    };

    /**
     * Per-row cache of views, stored in the row's tag and used by both adapters.
     */
    private static class ViewHolder {
        private TextView nickName;
        private ImageView head;
    }
}
