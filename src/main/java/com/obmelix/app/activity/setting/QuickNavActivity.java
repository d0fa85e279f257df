/*
 * Builds the quick navigation screen with a background and header image stretched to the screen
 * width, the current user's nickname and head picture, and three groups of menu items. Each group
 * shares one click listener that switches on the view id. Depending on the item, it opens a
 * screen, hands a request to the main activity, shows the exit dialog or opens a web page. The
 * handler is registered with HandlerManager under this class name, so other code can send
 * WHAT_UPDATE_USER_PIC to refresh the display from Memory.mSelf.
 */
package com.obmelix.app.activity.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.app.activity.MainActivity;
import com.obmelix.app.activity.MsgActivity;
import com.obmelix.app.activity.base.BaseActivity;
import com.obmelix.app.activity.feedback.FeedbackActivity;
import com.obmelix.app.activity.friend.AddFriendActivity;
import com.obmelix.app.activity.friend.MyFriendActivity;
import com.obmelix.app.activity.timeline.HomeTimelineActivity;
import com.obmelix.app.activity.timeline.UserTimelineActivity;
import com.obmelix.dataaccess.Memory;
import com.obmelix.parser.HttpImageParser;
import com.obmelix.util.HandlerManager;
import com.obmelix.util.ImageUtil;
import com.obmelix.widget.HeadView;

public final class QuickNavActivity extends BaseActivity {
	/** 更新用户信息（头像、昵称）的消息类型 */
	public static final int WHAT_UPDATE_USER_PIC = 1;

	private TextView txtNick;
	private HeadView ivHead;
	private Drawable bg;
	private Drawable headBg;
	
	/**
	 * Created as a field of the activity, so messages are handled on the UI thread where the views
	 * may be touched; message types other than WHAT_UPDATE_USER_PIC are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_UPDATE_USER_PIC:
				updateUserInfo();
				break;
			}
		}
	};
	
	/**
	 * 第一组点击事件
	 */
	private final View.OnClickListener group1Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.item11:// 首页
				// 显示首页时间流界面
				startActivity(HomeTimelineActivity.class.getName());
				break;

			case R.id.item12:// 我的脚印
				Bundle data = new Bundle();
				// Both uid and _id carry the current user's id, so the timeline requested is the
				// user's own.
				data.putLong("uid", Memory.mSelf.getId());
				data.putLong("_id", Memory.mSelf.getId());
				
				// This item does not start the screen directly. The request goes to the handler
				// registered for MainActivity, with the target class name in obj,
				// SWITCH_ACTIVITY_REPEATE as the type and the ids in the data bundle.
				Handler h = HandlerManager.getHandler(MainActivity.class.getName());
				Message msg = new Message();
				msg.obj = UserTimelineActivity.class.getName();
				msg.what = MainActivity.SWITCH_ACTIVITY_REPEATE;
				msg.setData(data);
				h.sendMessage(msg);
				break;

			case R.id.item13:// 脚印小记
				startActivity(MsgActivity.class.getName());
				break;

			case R.id.item14:// 意见反馈
				startActivity(FeedbackActivity.class.getName());
				break;

			default:
				break;
			}
		}
	};
	/**
	 * 第二组点击事件
	 */
	private final View.OnClickListener group2Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.item21:// 伴旅
				startActivity(MyFriendActivity.class.getName());
				break;
			case R.id.item22:// 添加
	    		startActivity(AddFriendActivity.class.getName());
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * 第3组点击事件
	 */
	private final View.OnClickListener group3Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.item31:// 模块设置
				startActivity(AccountActivity.class.getName());
				break;
			
			case R.id.item32:// 同步管理
	    		startActivity(SyncSettingActivity.class.getName());
				break;
				
			case R.id.item33:// 退出
				mainActivity.showExitDialog();
				break;

			case R.id.item34:// 有推荐
				// Hands the web address to whatever app handles ACTION_VIEW, leaving this screen
				// in place.
				Intent it = new Intent(Intent.ACTION_VIEW,
		                Uri.parse("http://www.travelnotes.example/ziyouji.recommended_for_android"));
		        startActivity(it);
				break;
				
			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_nav);

		// 加载背景图片
		bg = createExpandedBg(R.drawable.bg_bj, Memory.screenWidth,
				Memory.screenHeight);
		findViewById(R.id.bg).setBackgroundDrawable(bg);
		// 加载头部背景图片
		headBg = createExpandedBg(R.drawable.bg_idtop, Memory.screenWidth, -1);
		findViewById(R.id.headLayout).setBackgroundDrawable(headBg);
		
		ivHead = (HeadView)findViewById(R.id.ivHead);
		ivHead.setDefaultImg(R.drawable.head_100_bg, R.drawable.head_100_mask_nav, R.drawable.head_100_shadow);
		txtNick = (TextView)findViewById(R.id.tvNick);
		
		// 为第一组的各项注册事件
    	findViewById(R.id.item11).setOnClickListener(group1Click);
    	findViewById(R.id.item12).setOnClickListener(group1Click);
    	findViewById(R.id.item13).setOnClickListener(group1Click);
    	findViewById(R.id.item14).setOnClickListener(group1Click);
    	
    	// 为第二组的各项注册事件
    	findViewById(R.id.item21).setOnClickListener(group2Click);
    	findViewById(R.id.item22).setOnClickListener(group2Click);
    	
    	// 为第3组的各项注册事件
    	findViewById(R.id.item31).setOnClickListener(group3Click);
    	findViewById(R.id.item32).setOnClickListener(group3Click);
    	findViewById(R.id.item33).setOnClickListener(group3Click);
    	findViewById(R.id.item34).setOnClickListener(group3Click);
    	
		HandlerManager.putHandler(QuickNavActivity.class.getName(), handler);
		
		// Fills in the nickname and head once at creation; later refreshes arrive through the
		// handler.
		updateUserInfo();
	}
	
	@Override
	protected void onGestureToLeftBtn() {
		backToPreviousActivity();
	}

	/** 给UI组件赋值 */
	private void updateUserInfo() {
		// Reads the shared Memory.mSelf, so it shows whatever user data is current at call time;
		// the head image is loaded asynchronously by HttpImageParser.
		txtNick.setText(Memory.mSelf.getNickName());
		HttpImageParser.setImageByAsyncTask(ivHead.getHead(), Memory.mSelf.getFaceM());
	}

	/** 扩展背景图 */
	private Drawable createExpandedBg(int img, int width, int hegiht) {
		// Decodes the resource at its natural size and lets ImageUtil.expandBitmap build the
		// drawable at the requested size; the header passes -1 as its height.
		Bitmap bm = BitmapFactory.decodeResource(getResources(), img);
		return ImageUtil.expandBitmap(bm, width, hegiht);
	}
}
