/*
 * Builds the screen for composing a timeline post, validates it and hands it off for sending.
 * onCreate wires the top bar, destination, companion, photo and privacy controls from the shared
 * Memory state. The handler registered under this class name lets other screens ask for the
 * destination or companion views to be redrawn after they change Memory. Share check boxes go
 * through a binding check that may open BindActivity, whose result returns in onActivityResult. On
 * send, submitTimeline fills the Form and TimeLine made by initEntity, posts the feed to the home
 * timeline and queues both for upload.
 */
package com.obmelix.app.activity.timeline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.app.activity.MainActivity;
import com.obmelix.app.activity.base.BaseActivity;
import com.obmelix.app.activity.destination.SelectDestActivity;
import com.obmelix.app.activity.friend.SelectFriendActivity;
import com.obmelix.app.activity.web.BindActivity;
import com.obmelix.app.activity.web.BindParser;
import com.obmelix.app.service.MessageQueue;
import com.obmelix.dataaccess.Memory;
import com.obmelix.dataaccess.PublishListDao;
import com.obmelix.entity.Form;
import com.obmelix.entity.TimeLine;
import com.obmelix.parser.AsyncImageLoader;
import com.obmelix.util.Configer;
import com.obmelix.util.DataReporter;
import com.obmelix.util.FileUtil;
import com.obmelix.util.HandlerManager;
import com.obmelix.util.Log;
import com.obmelix.util.StringUtil;
import com.obmelix.util.TimeUtil;
import com.obmelix.widget.HeadView;
import com.obmelix.widget.TopBar;

import java.util.HashMap;

import org.json.JSONArray;

final public class SubmitActivity extends BaseActivity {

	private final static String TAG = "SubmitActivity";
	
	/**
	 * Message codes for handler; other code finds the handler through HandlerManager by this
	 * class's name and sends these after changing Memory.spot or Memory.tourists.
	 */
	final public static int WHAT_UPDATE_DESTINATION = 0;
	final public static int WHAT_UPDATE_USER_WITH = 1;
	
	/**
	 * Request code for BindActivity, matched in onActivityResult.
	 */
	private static final int REQUEST_BIND = 2;
	
	/**
	 * Created by initEntity; updatePhotoImage sets the form's file path and submitTimeline sets
	 * its params.
	 */
	private Form form;
	private TimeLine feed;
	
	private EditText inputContent;
	
	// 图片信息标签
	private PhotoTypeController photoTypeController;
	
	// 目的地信息标签
	private DestinationController destController;
	
	//多朋友信息标签
	private UserWithController userWithController;
	
	//分享到QQ,sina,renren的复选框
	private CheckBox cbQQ, cbSina , cbRenren;
	
	/**
	 * Privacy labels; index privacy - 1 gives the label, so privacy must stay within 1 to 4.
	 */
	private String[] entities_privacy;
	
	//隐私设置
	private int privacy = 1;
	private ImageView ivPrivacy;
	private TextView tvPrivacy;
	
	private BindParser bindParser = new BindParser();
	
	private AsyncImageLoader imageLoader = new AsyncImageLoader();
	
	private Dialog privacyDialog;
	
	private Dialog userWithDialog;
	
	private Dialog destDialog;
	
	private Dialog bindDialog;
	
	/**
	 * Tag of the last box checked while its network was unbound; bindClick uses it to choose the
	 * account and onActivityResult to choose which box to tick.
	 */
	private String bindType;
	
	/**
	 * Created with no looper argument, so it uses the looper of the thread constructing the
	 * activity and redraws the controllers there.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_UPDATE_DESTINATION:
				destController.updateDesination(Memory.spot, imageLoader);
				break;
			case WHAT_UPDATE_USER_WITH:
				userWithController.updateTouristsInfo(Memory.tourists, imageLoader);
				break;
			}
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submit);
		
		// Other screens look this handler up by class name, so it is registered before any
		// controller can send them off to change Memory.
		HandlerManager.putHandler(SubmitActivity.class.getName(), handler);
		
		String[] entites_type = this.getResources().getStringArray(
				R.array.entities_timeline_type);
		
		final TopBar topBar = (TopBar) findViewById(R.id.topBar);
		// 2.1 标题
		if (Memory.submit_timeline_type > 0
				&& Memory.submit_timeline_type <= entites_type.length) {
			topBar.setTitle(entites_type[Memory.submit_timeline_type - 1]);
		} else {
			topBar.setTitle(R.string.submit);
		}
		// 2.2 左侧按钮
		if (Memory.submit_timeline_type == 1) {
			// 出发状态: 选择目的地
			topBar.setLeftButtonText(R.string.select_dest);
			topBar.setLeftButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putInt("_mode", SelectDestActivity.SINGLE);
					SubmitActivity.this.startActivity(SelectDestActivity.class.getName(), b);
				}
			});
		} else {
			topBar.setLeftButtonText(R.string.cancel);
			topBar.setLeftButtonOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SubmitActivity.this.backToPreviousActivity();
				}
			});
		}
		// 2.3 发送按钮
		topBar.setRightButtonText(R.string.send);
		topBar.setRightButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Departure and arrival posts (types 1 and 2) cannot be sent without a
				// destination.
				if ((Memory.submit_timeline_type == 1||
						Memory.submit_timeline_type == 2)
					&& Memory.spot == null) {
						showErrMsg(R.string.toast_no_dest, 3000);
						return;
				}
				
				String content = inputContent.getText().toString();
				// Length is measured with StringUtil.chineseLength, not String.length, against
				// Configer.FEED_CONTENT_LENGTH_LIMIT.
				if (StringUtil.chineseLength(content) > Configer.FEED_CONTENT_LENGTH_LIMIT) {
					showErrMsg(R.string.text_limit_140, 3000);
					return;
				}
				
				submitTimeline();
			}
		});

		HeadView ivHead = (HeadView) findViewById(R.id.ivHead);
		ivHead.setDefaultImg(R.drawable.head_100_bg, R.drawable.head_100_mask, R.drawable.head_100_shadow);
		ivHead.getHead().setTag(Memory.mSelf.getFaceM());
		imageLoader.loadBitmap(ivHead.getHead());
		
		TextView tvTime1 = (TextView) findViewById(R.id.tvTime1);
		tvTime1.setText(TimeUtil.nowDateStr());
		
		TextView tvTime2 = (TextView) findViewById(R.id.tvTime2);
		tvTime2.setText(TimeUtil.nowTimeStr());
		
		inputContent = (EditText) findViewById(R.id.inputContent);
		inputContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.setSoftKeyboardState(true);
			}
		});
		
		photoTypeController = new PhotoTypeController(findViewById(R.id.photoLayout));
		photoTypeController.setOptionPicker(onOptionPicker);
		// Photo type choices are shown only for photo posts (type 3).
		if (Memory.submit_timeline_type == 3)
			photoTypeController.showTypeVisibility(View.VISIBLE);
		else
			photoTypeController.showTypeVisibility(View.GONE);
		
		userWithController = new UserWithController(findViewById(R.id.userWithLayout));
		userWithController.setOptionPicker(onOptionPicker);
		// Both controllers render the current Memory state now; later changes arrive through the
		// handler.
		userWithController.updateTouristsInfo(Memory.tourists, imageLoader); 
		
		destController = new DestinationController(findViewById(R.id.destLayout), imageLoader);
		destController.setOptionPicker(onOptionPicker);
		destController.updateDesination(Memory.spot, imageLoader);
		

		cbQQ = (CheckBox) findViewById(R.id.cbQQ);
		cbSina = (CheckBox) findViewById(R.id.cbSina);
		cbRenren = (CheckBox) findViewById(R.id.cbRenren);
		
		// These tags identify the network in bindCheckChangeEvent, bindClick and onActivityResult,
		// so they must match the strings compared there.
		cbQQ.setTag("qq");
		cbSina.setTag("sina");
		cbRenren.setTag("renren");
		
		cbQQ.setChecked(Memory.isShareToQQ);
		cbSina.setChecked(Memory.isShareToSina);
		cbRenren.setChecked(Memory.isShareToRenren);
		
		// Listeners are attached after the initial setChecked calls, so restoring the Memory flags
		// does not start the binding check.
		cbQQ.setOnCheckedChangeListener(bindCheckChangeEvent);
		cbSina.setOnCheckedChangeListener(bindCheckChangeEvent);
		cbRenren.setOnCheckedChangeListener(bindCheckChangeEvent);
		
		//隐私设置
		entities_privacy = this.getResources().getStringArray(R.array.entities_privacy);
		// The preselected item is privacy - 1, the 0-based index of the default level 1.
		privacyDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_privacy_title)
				.setNegativeButton(R.string.cancel, null)
				.setSingleChoiceItems(entities_privacy, privacy - 1, privacyClick)
				.create();
		
		ivPrivacy = (ImageView)findViewById(R.id.ivPrivacy);
		ivPrivacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				privacyDialog.show();
			}
		});
		
		tvPrivacy = (TextView)findViewById(R.id.tvPrivacy);
		tvPrivacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				privacyDialog.show();
			}
		});
		
		// Runs after the boxes and their listeners exist, since it may uncheck and hide them.
		updatePrivacyDisplay(privacy);
		
		
		// The callback is set before startPhotoPick below, so a picked photo reaches
		// updatePhotoImage.
		mainActivity.setPhotoPickResult(new MainActivity.OnPhotoResultSave() {
			@Override
			public void onPhotoSaveToCache(String fileName) {
				updatePhotoImage(fileName);
			}
		});
		// Photo and food posts (types 3 and 4) open the picker at once, asking for 1280 by 960.
		if (Memory.submit_timeline_type == 3
				|| Memory.submit_timeline_type == 4) {
			mainActivity.startPhotoPick(R.string.photo_pick, 1280, 960);
		}
		
		bindDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_bind_title)
		.setPositiveButton(R.string.confrim, bindClick)
		.setNegativeButton(R.string.cancel, null)
		.create();
		
		
		switch (Memory.submit_timeline_type) {
		case 1:
			inputContent.setHint(R.string.departure_text);
			break;
		case 2:
			inputContent.setHint(R.string.arrive_text);
			break;
		case 3:
			inputContent.setHint(R.string.photo_text);
			break;
		case 4:
			inputContent.setHint(R.string.food_text);
			break;
		case 5:
			inputContent.setHint(R.string.record_text);
			break;
		case 6:
			inputContent.setHint(R.string.tips_text);
			break;
		default:
			break;
		}
		
		// submitTimeline and updatePhotoImage use form and feed, so they are created here before
		// any control can fire.
		initEntity();
		
		userWithDialog = new AlertDialog.Builder(this)
		.setItems(R.array.entities_tourist_operation, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				// Item 0 clears companions to an empty array, persists and redraws through the
				// handler; item 1 opens the friend picker.
				case 0:
					Memory.tourists = new JSONArray();
					savePreference();
					handler.sendEmptyMessage(WHAT_UPDATE_USER_WITH);
					break;
				case 1:
					SubmitActivity.this.startActivity(SelectFriendActivity.class.getName());
					break;
				}
			}
		}).create();
		
		destDialog = new AlertDialog.Builder(this)
		.setItems(R.array.entities_destination_operation, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				// Item 0 clears the destination, persists and redraws; item 1 opens the
				// single-choice destination picker.
				case 0:
					Memory.spot = null;
					savePreference();
					handler.sendEmptyMessage(WHAT_UPDATE_DESTINATION);
					break;
				case 1:
					selectDestination();
					break;
				}
			}
		}).create();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the image loader this screen created.
		imageLoader.finish();
	}
	
	@Override
	protected void onGestureToLeftBtn() {
		backToPreviousActivity();
	}
	

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "onActivityResult(" + requestCode + ",+ " + resultCode + "," + data + ")");

		// Only successful bind results are handled; a cancelled BindActivity leaves the boxes
		// unchanged.
		if (requestCode == REQUEST_BIND && resultCode == RESULT_OK) {
			if (data.getBooleanExtra("result", false)) {
				showOkMsg(R.string.toast_bind_success, 3000);
				// Listeners are removed while ticking the box so setChecked(true) does not rerun
				// the binding check and reopen the bind dialog.
				cbQQ.setOnCheckedChangeListener(null);
				cbSina.setOnCheckedChangeListener(null);
				cbRenren.setOnCheckedChangeListener(null);
				// Any type other than qq or renren is treated as sina.
				if ("qq".equals(bindType)) {
					cbQQ.setChecked(true);
					Memory.isShareToQQ = true;
				} else if ("renren".equals(bindType)) {
					cbRenren.setChecked(true);
					Memory.isShareToRenren = true;
				} else {
					cbSina.setChecked(true);
					Memory.isShareToSina = true;
				}
				
				cbQQ.setOnCheckedChangeListener(bindCheckChangeEvent);
				cbSina.setOnCheckedChangeListener(bindCheckChangeEvent);
				cbRenren.setOnCheckedChangeListener(bindCheckChangeEvent);
			} else {
				// On a failed bind, the err_str extra from BindActivity is shown.
				showErrMsg(data.getStringExtra("err_str"), 3000);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * The form targets the timeline create path; the feed starts unsynced and carries the current
	 * user and post type.
	 */
	private void initEntity() {
		form = new Form("/izy/timeline/create");
		
		feed = new TimeLine();
		feed.setSync(false);
		feed.setUser(Memory.mSelf);
		feed.setType(Memory.submit_timeline_type);
	}
	
	private void submitTimeline() {
		// The timestamp is taken at send time, not when the screen opened.
		feed.setCreateTime(TimeUtil.nowTimeStamp());

		HashMap<String, String> map = new HashMap<String, String>();

		feed.setContent(inputContent.getText().toString());
		// Location is whatever Memory.la and Memory.lo hold at send time.
		map.put("lat", "" + String.valueOf(Memory.la));
		map.put("lng", "" + String.valueOf(Memory.lo));
		map.put("type", "" + Memory.submit_timeline_type);// submenuid
		map.put("content", inputContent.getText().toString());

		// Companions are sent only when Memory.tourists is non-null; an empty array is still sent,
		// as "[]".
		if (Memory.tourists != null) {
			map.put("users_at", Memory.tourists.toString());
			feed.setTourists(Memory.tourists);
		}

		// Only privacy 1 sends share_3rd, matching updatePrivacyDisplay, which unchecks the boxes
		// for higher levels.
		feed.setPrivacy(privacy);
		map.put("privacy", "" + privacy);
		// 仅公开时分享到第三方
		if(privacy == 1 )
			map.put("share_3rd", getShareStr());

		// The spot may be null; spots_id is then left out.
		feed.setSpot(Memory.spot);
		if (Memory.spot != null)
			map.put("spots_id", "" + Memory.spot.getId());
		
		if (Memory.submit_timeline_type == 3) {
			map.put("image_type", String.valueOf(
					photoTypeController.getCurrnetPhotoType()));

		}
		
		// 带图片时附加图片滤镜统计
		if (form.getFilePath() != null && form.getFilePath().length() > 0) {
			// The filter report is attached only when updatePhotoImage has set a file path.
			map.put("_report_proxy", DataReporter.getImgFilterReport());
		}
		
		form.setParams(map);

		Log.d(TAG, "add feed to HomeTimeline");
		// The feed shows on the home timeline before upload; this needs HomeTimelineActivity to
		// have registered its handler.
		HandlerManager.getHandler(HomeTimelineActivity.class.getName())
				.obtainMessage(HomeTimelineActivity.WHAT_ADD_TIMELINE_ITEM, feed).sendToTarget();

		Log.d(TAG, "submit feed&form to SendingQueue");
		// MessageQueue gets form and feed together, in that order, as one array under
		// PublishListDao.TYPE_TIMELINE.
		Object[] dataObj = {form, feed};
		HandlerManager.getHandler(MessageQueue.class.getName())
				.obtainMessage(PublishListDao.TYPE_TIMELINE,
								dataObj).sendToTarget();
				
		showOkMsg(R.string.toast_submit_done, 3000);
				
		backToPreviousActivity();
	}
	
	// ---------- 拍照操作 ----------
	private void updatePhotoImage(String fileName) {
		// The feed keeps the cache file name for local display, the form gets the full path for
		// upload, and the bitmap previews the photo for the type picker.
		feed.setImagesPhonePic(fileName);
		form.setFilePath(
				FileUtil.getInstance().getFileFullName(fileName));
		Bitmap photo = FileUtil.getInstance().loadImage(fileName);
		// 添加 挑选照片类型控件的 样例照片
		photoTypeController.setPhoto(photo);
	}
	
	/**
	 * Joins checked networks with commas: QQ and Renren checked gives ",qq,renren", trimmed to
	 * "qq,renren"; none checked gives an empty string.
	 */
	private String getShareStr() {
		String share_3rd = "" ;
		if (cbQQ.isChecked())
			share_3rd += ",qq";
		if (cbSina.isChecked())
			share_3rd += ",sina";
		if (cbRenren.isChecked())
			share_3rd += ",renren";
		if (share_3rd.length() > 0)
			share_3rd = share_3rd.substring(1);
		return share_3rd;
	}
	
	/**
	 * privacy picks the icon and entities_privacy[privacy - 1]. Above 1 the boxes are unchecked,
	 * which through bindCheckChangeEvent also clears the matching Memory share flags, then
	 * disabled and hidden; returning to 1 shows them again but leaves them unchecked.
	 */
	private void updatePrivacyDisplay(int privacy) {
		switch (privacy) {
		case 1:
			ivPrivacy.setImageResource(R.drawable.icon_shareall);
			break;
		case 2:
			ivPrivacy.setImageResource(R.drawable.icon_sharefollow);
			break;
		case 3:
			ivPrivacy.setImageResource(R.drawable.icon_sharef);
			break;
		case 4:
			ivPrivacy.setImageResource(R.drawable.icon_shareonly);
			break;
		}
		
		if(privacy > 1){
			cbQQ.setChecked(false);
			cbQQ.setEnabled(false);
			cbQQ.setVisibility(View.INVISIBLE);
			cbSina.setChecked(false);
			cbSina.setEnabled(false);
			cbSina.setVisibility(View.INVISIBLE);
			cbRenren.setChecked(false);
			cbRenren.setEnabled(false);
			cbRenren.setVisibility(View.INVISIBLE);
		} else {
			cbQQ.setEnabled(true);
			cbQQ.setVisibility(View.VISIBLE);
			cbSina.setEnabled(true);
			cbSina.setVisibility(View.VISIBLE);
			cbRenren.setEnabled(true);
			cbRenren.setVisibility(View.VISIBLE);
		}
		
		tvPrivacy.setText(entities_privacy[privacy-1]);
	}
	
	//----- 目的地 -------
	private void selectDestination() {
		Bundle b = new Bundle();
		b.putInt("_mode", SelectDestActivity.SINGLE);
		startActivity(SelectDestActivity.class.getName(), b);
	}
	
	/**
	 * Checking an unbound network undoes the check at once and shows bindDialog, with bindType
	 * keeping the tag for the bind flow; the undo re-enters here with isChecked false and clears
	 * that flag. Checking a bound network sets its flag in Memory.
	 */
	private final CompoundButton.OnCheckedChangeListener bindCheckChangeEvent = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Log.i(TAG, "onCheckedChanged");
			if(isChecked) {
				
				bindType = buttonView.getTag().toString();
				
				if(!bindParser.isBinded(bindType)){
					buttonView.setChecked(false);
					bindDialog.show();
				} else if ("qq".equals(bindType)) {
					Memory.isShareToQQ = true;
				} else if ("renren".equals(bindType)) {
					Memory.isShareToRenren = true;
				} else {
					Memory.isShareToSina = true;
				}
				
			} else {
				// 取消勾选时以当前复选框为准
				String uncheckedType = buttonView.getTag().toString();
				// Any tag other than qq or renren maps to sina.
				if ("qq".equals(uncheckedType)) {
					Memory.isShareToQQ = false;
				} else if ("renren".equals(uncheckedType)) {
					Memory.isShareToRenren = false;
				} else {
					Memory.isShareToSina = false;
				}
			}
		}
	};
	
	private final DialogInterface.OnClickListener privacyClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Dialog items are 0-based, so the third item gives privacy 3.
			privacy = which + 1;
			updatePrivacyDisplay(privacy);
			dialog.dismiss();
		}
	};
	
	private final DialogInterface.OnClickListener bindClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Opens BindActivity for the network in bindType with the session token; the outcome
			// returns under REQUEST_BIND.
			Intent i = new Intent(SubmitActivity.this, BindActivity.class);
			i.putExtra("type", bindType);
			i.putExtra("token", Memory.token);
			startActivityForResult(i, REQUEST_BIND);
		}
	};
	
	//----------------- OptionPicker ----------------
	private final SubmitOptionPicker onOptionPicker = new SubmitOptionPicker() {

		@Override
		public void onPhotoPick() {
			mainActivity.startPhotoPick(R.string.photo_pick, 1280, 960);
		}

		@Override
		public void onUserWithPick() {
			// With companions already chosen, a menu offers clearing or changing them; otherwise
			// the friend picker opens directly.
			if (Memory.tourists != null && Memory.tourists.length() > 0) {
				userWithDialog.show();
			} else {
				SubmitActivity.this.startActivity(SelectFriendActivity.class.getName());
			}
		}
		
		@Override
		public void onDestinationPick() {
			// The destination follows the same pattern: a menu when one is set, the picker when
			// not.
			if (Memory.spot != null) {
				destDialog.show();
			} else {
				selectDestination();
			}
		}
	};
}
