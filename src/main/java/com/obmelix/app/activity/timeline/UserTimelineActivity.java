/*
 * Shows one user's timeline, chosen by the uid passed in the Intent, under a header with
 * background, avatar, nickname, follow and fan counts and a follow button. onCreate records the
 * uid in a static list shared by all instances, registers a Handler so that WHAT_UPDATE_USER_PIC
 * messages can refresh the header when the viewed user is the logged-in one, and then calls
 * reloadTimelineData. UserTimeLineTask fetches pages through DataCenter.getFriendTimeLine, and its
 * result fills the header through updateUserInfo and appends items to the list. The follow button
 * chooses the create or destroy task from isFriend, which only updateFriendBtnStatus writes.
 */
package com.obmelix.app.activity.timeline;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.app.activity.MainActivity;
import com.obmelix.app.activity.friend.ThemFriendActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.Form;
import com.obmelix.entity.HttpResult;
import com.obmelix.entity.TimeLine;
import com.obmelix.entity.TimelineListResult;
import com.obmelix.entity.User;
import com.obmelix.util.HandlerManager;
import com.obmelix.util.Log;
import com.obmelix.widget.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 个人用户<code>User</code>的时间线<code>Timeline</code>Activity
 * 显示用户的背景、头像、昵称、关注数和粉丝数、关注按钮以及该用户的时间线，
 * 可以关注/取消关注该用户，对一个<code>TimeLine</code>查看评论、图片或游记
 */
public final class UserTimelineActivity extends TimelineActivity {

    /**
     * 更新用户头像图片消息
     */
    public static final int WHAT_UPDATE_USER_PIC = 0x01;
    /**
     * 在<code>Intent</code>中传入的<code>User</code> _id字段，指示加载当前<code>TimelineActivity</code>
     */
    public static final String EXTRA_UID         = "uid";
    /**
     * 在<code>Intent</code>中传入的<code>User</code>对象
     */
    public static final String EXTRA_USER        = "user";
    /**
     * Uids of all open instances in the order they were opened, shared through the static field.
     * onCreate appends and onDestroy removes by value, so a uid opened twice appears twice and
     * each onDestroy removes one occurrence.
     */
    private static final ArrayList<Long> ids = new ArrayList<Long>();
    /**
     * 用户背景图片
     */
    private ImageView ivBg;
    /**
     * 用户ID 
     */
    private volatile long uid;
    /**
     * 用户 
     */
    private User user;
    /**
     * 用户头像
     */
    private CircleImageView ivHead;
    /**
     * 用户昵称 
     */
    private TextView tvNickname;
    /**
     * 用户的粉丝数，关注数
     */
    private TextView tvFuns;
    /**
     * 确认/取消好友关系的按钮 
     */
    private Button btnCare;
    /**
     * 当前用户是否为好友关系 
     */
    private boolean isFriend;
    
    /**
     * Created with the activity on the main thread, so messages are handled there. It is
     * registered under this class name in onCreate and relies on ivBg and ivHead already being set
     * by createListHeadView.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case UserTimelineActivity.WHAT_UPDATE_USER_PIC:	        	
		        // Reacts only when the viewed uid is the logged-in user's; other users' header
		        // images are set by updateUserInfo. The URL goes into the view tag before each
		        // loadBitmap call, the same order used in onCreate and updateUserInfo.
		        if( null != Memory.mSelf && Memory.mSelf.getId() == uid ){
		        	Log.i("UserTimelineActivity", "update user pic");
		            ivBg.setTag(Memory.mSelf.getIzyBackground());
		            imageLoader.loadBitmap(ivBg);
		            
		            ivHead.setTag(Memory.mSelf.getFaceS());
		            imageLoader.loadBitmap(ivHead);
		        }
		        break;
	        }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获取数据
        uid = getIntent().getLongExtra(EXTRA_UID, 0);
        // A missing extra gives uid 0, and that value is still added to ids and later removed in
        // onDestroy.
        ids.add(uid);
        Log.v("UserTimelineActivity", "ids.size():" + ids.size());
        // 打开的用户时间线达到4个时，通知MainActivity处理最早打开的那个
        if(ids.size() == 4){
        	// With exactly four timelines open, MainActivity gets CLOSE_ACTIVITY_WITHOUT_ANIM
        	// naming this class and carrying the oldest uid under "_id". Example: opening users 5,
        	// 7, 9 and then 11 gives ids [5, 7, 9, 11], and 5 is sent. If MainActivity has
        	// registered no handler, nothing is sent.
        	Handler mHandler = HandlerManager.getHandler(MainActivity.class.getName());
    		if (mHandler != null) {
    			Message msg = mHandler.obtainMessage(MainActivity.CLOSE_ACTIVITY_WITHOUT_ANIM, UserTimelineActivity.class.getName());
    			Bundle bundle = new Bundle();
    			bundle.putLong("_id", ids.get(0));
    			msg.setData(bundle);
    			msg.sendToTarget();
        	}
        }

        // 设置好友列表入口
        topBar.setRightButtonBackground(R.drawable.btn_friends);
        topBar.setRightButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// user stays null until the first UserTimeLineTask succeeds, so a tap before then
            	// only hides the popup.
            	hidePopupEmpWindow();
            	
            	// 进入好友列表
            	if( null != user ){
            		gotoUserFriendActivity(user);
            	}
            }
        });
        
        // 设置该Activity中的ListView不显示用户头像
        setShowUserFaceInList(false);
        
        // 设置Adapter的回调函数实现
        setTimelineAdapterCallback( new TimelineAdapter.OnTimelineItemClickListener(){

			// Every handler below except onHeadPicClick sends an item of type 8 to
			// gotoYoujiWebActivity before any other check. The other types lead to different
			// targets depending on the area tapped.
			@Override
			public void onViewBtnClick(int position, View v) {				
				TimeLine timeline = getAdapterEntity(position);
				if(timeline.getType() == 8){
					gotoYoujiWebActivity(timeline);
				}else{
					showPopupEmpWindow(position, v);
				}
			}

			@Override
			public void onTitleClick(int position) {
				TimeLine timeline = getAdapterEntity(position);
				if(timeline.getType() == 8){
					gotoYoujiWebActivity(timeline);
				}else{
					gotoDestTimeline(timeline.getSpot());
				}
			}

			@Override
			public void onContentTxtClick(int position) {
				TimeLine timeline = getAdapterEntity(position);
				if(timeline.getType() == 8){
					gotoYoujiWebActivity(timeline);
				}
			}

			@Override
			public void onContentPicClick(int position) {
				TimeLine timeline = getAdapterEntity(position);
				// Types 1 and 2 open the spot's destination timeline, types 3 and 4 open the
				// pictures, and any other type does nothing.
				int type = timeline.getType();
				if(type == 8){
					gotoYoujiWebActivity(timeline);
				}else if(type == 1 || type == 2){
					gotoDestTimeline(timeline.getSpot());
				}else if(type == 4 || type == 3){
					gotoPicActivity(timeline);					
				}
			}

			@Override
			public void onBackgroundClick(int position) {
				Log.e("UserTimeline", "" + getAdapterEntity(position));
				TimeLine timeline = getAdapterEntity(position);
				// Types 12 and 13 are ignored here and in onCommentClick; all other types except 8
				// open the comment screen.
				int type = timeline.getType();
				if(type == 8){
					gotoYoujiWebActivity(timeline);
				}else if(type == 12 || type == 13){
					return;
				}else{
					gotoCommentActivity(timeline);	
				}
			}

			@Override
			public void onCommentClick(int position) {				
				TimeLine timeline = getAdapterEntity(position);
				int type = timeline.getType();
				if(type == 8){
					gotoYoujiWebActivity(timeline);
				}else if(type == 12 || type == 13){
					return;
				}else{
					gotoCommentActivity(timeline);
				}	
			}

			@Override
			public void onHeadPicClick(int position) {
			}
        });
        
        // 注册本Activity的Handler回调
        HandlerManager.putHandler(UserTimelineActivity.class.getName(), handler);

        // On the logged-in user's own timeline, the header images come from Memory.mSelf right
        // away, before the network result. For other users they wait for updateUserInfo.
        if(null != Memory.mSelf){
            if(Memory.mSelf.getId() == uid){
	            ivBg.setTag(Memory.mSelf.getIzyBackground());
	            imageLoader.loadBitmap(ivBg);
	            
	            ivHead.setTag(Memory.mSelf.getFaceS());
	            imageLoader.loadBitmap(ivHead);
            }
        }
        
        // 请求数据
        reloadTimelineData();
    }
    
    @Override
    protected void onDestroy() {
    	// Boxing selects remove(Object), which removes the first entry equal to uid rather than
    	// treating the value as an index.
    	ids.remove(new Long(uid));
    	Log.v("UserTimelineActivity", "ids.size():" + ids.size());
    	super.onDestroy();
    }

    @Override
    protected void onGestureToLeftBtn() {
        backToPreviousActivity();
    }

    @Override
    protected void onGestureToRightBtn() {
    	// 进入好友列表
    	if( null != user ){
    		gotoUserFriendActivity(user);
    	}
    }
    
    @Override
    protected View createListHeadView() {
        // The header fields are assigned only here, and onCreate, the handler and updateUserInfo
        // all use them afterwards.
        View head = View.inflate(this, R.layout.timeline_head_user, null);
        ivBg = (ImageView) head.findViewById(R.id.ivBg);
        ivHead = (CircleImageView) head.findViewById(R.id.ivHead);
        tvNickname = (TextView)head.findViewById(R.id.tvNickname);
        tvFuns = (TextView)head.findViewById(R.id.tvFuns);
        btnCare = (Button)head.findViewById(R.id.btnCare);
        btnCare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The request is chosen from the current isFriend. The button's look and isFriend
                // change only when the task reports success.
                if (isFriend) {
                    new FriendShipDestoryTask().execute(uid);
                }else {
                    new FriendShipCreateTask().execute(uid);
                }
            }
        });
        
        return head;
    }

    @Override
    protected void reloadTimelineData() {
        // -1 is passed as max_id for the first batch; loadPreviousTimelineData passes the last
        // item's id to fetch older items.
        new UserTimeLineTask().execute(-1l);
    }

    @Override
    protected void loadPreviousTimelineData(TimeLine last) {
        // 首批数据由reloadTimelineData()加载，此处加载更早的数据
        if (last.getId() > 0) {
            // An item id of 0 or below starts no request, so paging stops there.
            new UserTimeLineTask().execute(last.getId());
        }
    }

    /**
     * 更新用户信息
     * @param user 用户对象<code>User</code>
     */
    private void updateUserInfo(User user) {
    	// A null user leaves the header and title unchanged.
    	if(null != user){
	        tvNickname.setText(user.getNickName());
	        tvFuns.setText(getString(R.string.follows, user.getFollows()) + getString(R.string.funs, user.getFans()));
	        // On the user's own timeline the follow button is hidden and the returned background
	        // is stored into Memory.mSelf, so later WHAT_UPDATE_USER_PIC messages use it. The
	        // images themselves are not reloaded here. Other users' avatars use getFaceM, while
	        // the own avatar uses getFaceS.
	        if (Memory.mSelf != null 
	        		&& Memory.mSelf.getId() == uid) {
	            btnCare.setVisibility(View.GONE);
	            Memory.mSelf.setIzyBackground(user.getIzyBackground());
	        }else{
	            ivBg.setTag(user.getIzyBackground());
	            imageLoader.loadBitmap(ivBg);
	            
	            ivHead.setTag(user.getFaceM());
	            imageLoader.loadBitmap(ivHead);
	
	            btnCare.setVisibility(View.VISIBLE);
	            // A friendship value of 1 or 3 shows the followed state; any other value shows the
	            // follow state.
	            updateFriendBtnStatus(
	                    user.getFriendShip() == 1
	                            || user.getFriendShip() == 3);
	        }
	        topBar.setTitle(user.getNickName());
    	}
    }
    
    /**
     * 更新关注按钮的显示效果
     * @param isFriend 更新为关注(true)/取消关注(false)
     */
    private void updateFriendBtnStatus(boolean isFriend) {
        if (isFriend) {
            btnCare.setBackgroundResource(R.drawable.btn_followed_cancel);
        }else {
            btnCare.setBackgroundResource(R.drawable.btn_follow);
        }
        // isFriend is stored together with the look, so the next tap picks the matching task.
        this.isFriend = isFriend;
    }
    
    /**
     * 跳转到朋友关系管理的Activity
     * @param user 用户对象<code>User</code>
     */
    private void gotoUserFriendActivity(User user){
	    Bundle bundle = new Bundle();
	    bundle.putSerializable("user", user);
	    bundle.putLong("_id", user.getId());
	    
	    // Asks MainActivity to open ThemFriendActivity, passing the user and its id in the bundle.
	    // This requires MainActivity's handler to be registered in HandlerManager.
	    Handler handler = HandlerManager.getHandler(MainActivity.class.getName());
		Message msg = new Message();
		msg.obj = ThemFriendActivity.class.getName();
		msg.what = MainActivity.SWITCH_ACTIVITY_REPEATE;
		msg.setData(bundle);
		handler.sendMessage(msg);
    }

    /**
     * 确认关注的HTTP请求
     */
    private final class FriendShipCreateTask extends AsyncTask<Long, Void, HttpResult> {

        @Override
        protected HttpResult doInBackground(Long... uid) {
	        HashMap<String, String> map = new HashMap<String, String>();
	        map.put("user_id", String.valueOf(uid[0]));
	        map.put("type", "1");
	        Form form = new Form("/friendships/create", map);
        	
	        HttpResult result = null;
		    // Any exception leaves result null. In that case onPostExecute only hides the
		    // progress, shows no message and keeps the button's state.
		    try {
		    	result = DataCenter.httpRequest(form);
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            showProgress(R.string.progress_friend_create);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
        	hideProgress();
            
            // A failed response keeps the current button state and shows the server's error text
            // for 3000.
            if (null != result) {
	            if (result.isSuccess()) {
	                updateFriendBtnStatus(true);
	            }else{
	            	showErrMsg(result.getErrorInfo().getErrInfo(),3000);
	            }
            }
        }
    }

    /**
     * 解除好友关系的HTTP请求
     */
    private final class FriendShipDestoryTask extends AsyncTask<Long, Void, HttpResult> {

        @Override
        protected HttpResult doInBackground(Long... uid) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("user_id", String.valueOf(uid[0]));
            Form form = new Form("/friendships/destroy", map);
            
            // Exceptions are dropped as in FriendShipCreateTask, so a null result changes nothing
            // but the progress.
            HttpResult result = null;
		    try {
		    	result = DataCenter.httpRequest(form);
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            showProgress(R.string.progress_friend_destory);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
        	hideProgress();
            if (null != result) {
	            if (result.isSuccess()) {
	                updateFriendBtnStatus(false);
	            }else{
	            	showErrMsg(result.getErrorInfo().getErrInfo(),3000);
	            }
            }
        }
    }
    
    /**
     * 获取用户行程的HTTP请求
     */
    private final class UserTimeLineTask extends AsyncTask<Long, Void, HttpResult> {

        @Override
        protected HttpResult doInBackground(Long... args) {
	        long max_id = args[0];
	        // Runs on a worker thread and reads the volatile field uid.
	        return DataCenter.getFriendTimeLine(uid, max_id, -1);
        }

        @Override
		protected void onPreExecute() {
        	setListLoadingStatus();
		}

		@Override
        protected void onPostExecute(HttpResult result) {
			// The list footer falls back to this name when the request fails or the response has
			// no user.
			String name = "用户";
		    if (null == result) {
		        setListMoreStatus(getString(R.string.name_timeline_user, name));
		    }else {
				if (result.isSuccess()) {
				    TimelineListResult lr = (TimelineListResult)result.getResult();
				    // Each successful page replaces user, which the friend-list entry points read.
				    // updateUserInfo is also called with null, and it then changes nothing.
				    user = lr.getUser();	
				    if( null != user){
				        name = user.getNickName();
				    }	
				    updateUserInfo(user);
				    addTimelineData(lr.getList());
				    // The emptiness check runs after the new items are added, so a page that adds
				    // items to a non-empty list never shows the empty status.
				    if (isAdapterEmpty()) {
				        setListEmptyStatus(getString(R.string.timeline_user_empty, " 该用户"));
				    }else {
				        setListMoreStatus(getString(R.string.name_timeline_user, name));
				    }
				}else{
					showErrMsg(result.getErrorInfo().getErrInfo(),3000);
					setListMoreStatus(getString(R.string.name_timeline_user, name));
				}
		    }
        }

    }
}
