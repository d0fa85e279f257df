/*
 * Lets the user edit their nickname, gender, head image and background, switch four privacy and
 * notification options, manage third-party account bindings and open password change. Row clicks
 * go through itemClickEvent. Text and option changes go to the server through ProfileUpdateTask. A
 * picked photo comes back through MainActivity's photo callback and is sent by ImageUploadTask.
 * Binding rows are handled by BindController, which calls back into UnbindTask, VerifyTask or
 * BindActivity. Memory.mSelf holds the loaded user and the Configer flags hold the options, and
 * both are shared with other screens. After nickname or image changes, other screens are told to
 * refresh through their HandlerManager handlers.
 */
package com.obmelix.app.activity.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.app.activity.MainActivity;
import com.obmelix.app.activity.base.BaseActivity;
import com.obmelix.app.activity.timeline.HomeTimelineActivity;
import com.obmelix.app.activity.timeline.UserTimelineActivity;
import com.obmelix.app.activity.web.BindActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.Form;
import com.obmelix.entity.HttpResult;
import com.obmelix.parser.HttpImageParser;
import com.obmelix.util.Configer;
import com.obmelix.util.FileUtil;
import com.obmelix.util.HandlerManager;
import com.obmelix.util.Log;
import com.obmelix.util.StringUtil;
import com.obmelix.widget.HeadView;
import com.obmelix.widget.TopBar;

import java.util.HashMap;

public final class AccountActivity extends BaseActivity {
	private static final String TAG = "AccountActivity";
	/**
	 * Request code that onActivityResult matches to pick out the result coming back from
	 * BindActivity.
	 */
	private static final int REQUEST_BIND = 2;

	/**
	 * handleMessage never checks msg.what, so any message sent to this screen's registered handler
	 * redraws the user info.
	 */
	public static final int WHAT_USER_UPDATE = 1;

	/**
	 * Holds the message shown when isAccountCreatedByWeibo blocks password change.
	 */
	private static final class ErrMsg {
		static final String CANNOT_MODIFY_WHEN_3RD_LOGIN = "第三方登陆无法修改密码";
	}

	// data
	private String[] entities_gender;
	/**
	 * Created in onCreate after setContentView, because its constructor looks up the bind rows in
	 * this layout.
	 */
	private BindController bindController;

	// dialog
	private Dialog genderDialog, nickDialog, picErrDialog;

	// views
	private TextView tvNick, tvGender;
	private HeadView ivHead;
	private ImageView ivBg;
	private ImageView ivShowMeNearBy;
	private ImageView ivNotifyNewFriend, ivNotifyTip, ivNotifyComment;

	// on photo pick
	private volatile boolean isHeadImage;
	/**
	 * Cached file name of the last submitted image; the retry button resends it, and a successful
	 * upload stores it into Memory.mSelf. isHeadImage, set before the picker starts, decides
	 * whether that file is the head image or the background.
	 */
	private String imgFileName;

	// The options as the server last saved them; an option update that fails sets the flags back
	// to these.
	private boolean[] savedOptions = { Configer.showMeNearby, Configer.allowNotifyFriendJoin,
			Configer.allowNotifyFriendUpdate, Configer.allowNotifyCommented };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_setting);
		((TopBar) findViewById(R.id.topBar)).setTitle(R.string.account_setting);

		tvNick = (TextView) findViewById(R.id.tvNick);
		tvGender = (TextView) findViewById(R.id.tvGender);
		ivHead = (HeadView) findViewById(R.id.ivHead);
		ivHead.setDefaultImg(R.drawable.head_60_bg, R.drawable.head_60_mask_white, R.drawable.head_60_shadow);
		ivBg = (ImageView) findViewById(R.id.ivBg);

		findViewById(R.id.itemShowMeNearBy).setOnClickListener(itemClickEvent);
		findViewById(R.id.itemNick).setOnClickListener(itemClickEvent);
		findViewById(R.id.itemGender).setOnClickListener(itemClickEvent);
		findViewById(R.id.itemHeadModify).setOnClickListener(itemClickEvent);
		findViewById(R.id.itemBgModify).setOnClickListener(itemClickEvent);
		findViewById(R.id.itemPwdModify).setOnClickListener(itemClickEvent);
		findViewById(R.id.itemNewFriend).setOnClickListener(itemClickEvent);
		findViewById(R.id.itemNewTrip).setOnClickListener(itemClickEvent);
		findViewById(R.id.itemNewComm).setOnClickListener(itemClickEvent);

		// BindController only finds its views after setContentView, so this must follow the layout
		// being set.
		bindController = new BindController(this);
		// An unbind runs UnbindTask, a successful bind's verify request runs VerifyTask again, and
		// a new bind opens BindActivity with the type and session token; its answer arrives in
		// onActivityResult.
		bindController.setOnBindOperationListener(new BindController.OnBindOperationListener() {
			@Override
			public void onUnbind(String type) {
				new UnbindTask().execute(type);
			}

			@Override
			public void onRequestUserVerify() {
				new VerifyTask().execute((Void) null);
			}

			@Override
			public void onBind(String type) {
				Intent intent = new Intent(AccountActivity.this, BindActivity.class);
				intent.putExtra("type", type);
				intent.putExtra("token", Memory.token);
				startActivityForResult(intent, REQUEST_BIND);
			}
		});

		ivShowMeNearBy = (ImageView) findViewById(R.id.ivShowMeNearBy);
		ivNotifyNewFriend = (ImageView) findViewById(R.id.ivNotifyNewFriend);
		ivNotifyTip = (ImageView) findViewById(R.id.ivNotifyTip);
		ivNotifyComment = (ImageView) findViewById(R.id.ivNotifyComment);
		// Draws the four checkbox icons from the current Configer flags before any request is
		// made.
		updateOptionDisplay();

		// With no loaded user, VerifyTask loads one in the background and redraws when done; the
		// dialogs built below use their no-user fallbacks meanwhile.
		if (Memory.mSelf == null)
			new VerifyTask().execute((Void) null);

		// The picker hands back a cached file name; the bitmap is previewed on the head or
		// background view, as isHeadImage chooses, and then uploaded. A file that fails to load is
		// neither shown nor uploaded.
		mainActivity.setPhotoPickResult(new MainActivity.OnPhotoResultSave() {
			@Override
			public void onPhotoSaveToCache(String fileName) {
				Bitmap bmp = FileUtil.getInstance().loadImage(
						fileName);
				if (bmp != null) {
					if (isHeadImage)
						ivHead.setHeadImage(bmp);
					else
						ivBg.setImageBitmap(bmp);

					submitImgUpdate(fileName);
				}
			}
		});

		entities_gender = getResources().getStringArray(R.array.entities_gender);
		// Genders are counted from 1 and dialog rows from 0, so gender 2 preselects
		// entities_gender[1]; without a loaded user -1 leaves no row checked.
		final int genderIndex = Memory.mSelf != null ? Memory.mSelf.getGender() - 1 : -1;
		genderDialog = new AlertDialog.Builder(this).setTitle(R.string.modify_gender)
				.setSingleChoiceItems(entities_gender, genderIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The picked row index is turned back into a gender, so row 0 becomes 1;
						// picking the current gender sends nothing.
						int newGender = which + 1;
						if (Memory.mSelf.getGender() != newGender) {
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("gender", String.valueOf(which + 1)); // 从1开始
							new ProfileUpdateTask().execute(params);
						}
					}
				}).create();

		// One EditText is made here and kept by nickDialog, so it is prefilled only once and later
		// shows keep whatever text it last held.
		final EditText input = new EditText(this);
		input.setPadding(5, 5, 5, 5);
		input.setText(Memory.mSelf != null ? Memory.mSelf.getNickName() : "");
		nickDialog = new AlertDialog.Builder(this).setTitle(R.string.modify_nickname).setView(input)
				.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confrim, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Trimming first makes whitespace-only input count as empty.
						String newNickname = input.getText().toString().trim();
						if (newNickname.length() == 0) {
							showErrMsg(R.string.toast_nickname_empty, 3000);
							return;
						}

						// A rejected nickname only shows a message; the positive button has
						// already closed the dialog, so the user must reopen it.
						if (StringUtil.chineseLength(newNickname) > Configer.NICKNAME_LENGTH_LIMIT) {
							showErrMsg(R.string.toast_nickname_max_20, 3000);
							return;
						}

						// An unchanged nickname sends no request.
						if (!Memory.mSelf.getNickName().equals(newNickname)) {
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("nickname", newNickname);
							new ProfileUpdateTask().execute(params);
						}
					}
				}).create();

		updateUserInfoDisplay();
		// Registered under this class's name so other code can reach the handler through
		// HandlerManager; onDestroy removes it.
		HandlerManager.putHandler(AccountActivity.class.getName(), handler);
	}

	@Override
	protected void onDestroy() {
		HandlerManager.removeHandler(AccountActivity.class.getName());
		super.onDestroy();
	}

	@Override
	protected void onGestureToLeftBtn() {
		backToPreviousActivity();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			updateUserInfoDisplay();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "onActivityResult(" + requestCode + ",+ " + resultCode + "," + data + ")");
		// Only an OK answer from BindActivity is handled, and data is read from it, so that answer
		// must carry an intent. The rows are redrawn, the clicked row's checkbox follows the
		// "result" extra, and a success also starts VerifyTask through the listener.
		if (requestCode == REQUEST_BIND && resultCode == RESULT_OK) {
			bindController.updateBindInfoDisplay();
			boolean bindSucceed = data.getBooleanExtra("result", false);
			bindController.updateBindResult(bindSucceed);
			if (bindSucceed)
				showOkMsg(R.string.toast_bind_success, 3000);
			else
				showErrMsg(data.getStringExtra("err_str"), 3000);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void updateUserInfoDisplay() {
		// Until VerifyTask has loaded the user, only the bind rows are drawn.
		if (Memory.mSelf != null) {
			tvNick.setText(Memory.mSelf.getNickName());

			// Keeps the index inside entities_gender; a gender of 0 or one past the array leaves
			// the old text.
			if (Memory.mSelf.getGender() - 1 >= 0 && (Memory.mSelf.getGender() - 1) < entities_gender.length)
				tvGender.setText(entities_gender[Memory.mSelf.getGender() - 1]);

			HttpImageParser.setImageByAsyncTask(ivHead.getHead(), Memory.mSelf.getFaceS());
			HttpImageParser.setImageByAsyncTask(ivBg, Memory.mSelf.getIzyBackground());
		}

		// The bind rows are redrawn even when no user is loaded yet.
		bindController.updateBindInfoDisplay();
	}

	private void updateOptionDisplay() {
		ivShowMeNearBy.setImageResource(Configer.showMeNearby ? R.drawable.icon_checkbox_over : R.drawable.icon_checkbox_normal);
		ivNotifyNewFriend
				.setImageResource(Configer.allowNotifyFriendJoin ? R.drawable.icon_checkbox_over : R.drawable.icon_checkbox_normal);
		ivNotifyTip.setImageResource(Configer.allowNotifyFriendUpdate ? R.drawable.icon_checkbox_over : R.drawable.icon_checkbox_normal);
		ivNotifyComment.setImageResource(Configer.allowNotifyCommented ? R.drawable.icon_checkbox_over : R.drawable.icon_checkbox_normal);
	}

	/**
	 * All four flags are sent as "1" or "0" on every toggle, not only the one that changed; the
	 * task snapshots these same flags when it is created.
	 */
	private void submitOptionUpdate() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("public", Configer.showMeNearby ? "1" : "0");
		params.put("new_friend", Configer.allowNotifyFriendJoin ? "1" : "0");
		params.put("new_dynamic", Configer.allowNotifyFriendUpdate ? "1" : "0");
		params.put("recomment", Configer.allowNotifyCommented ? "1" : "0");
		new ProfileUpdateTask().execute(params);
	}

	/**
	 * The head image uses Form's default file parameter name, while the background names it
	 * "background"; the file name is kept for retry and for storing on success.
	 */
	private void submitImgUpdate(String fileName) {
		imgFileName = fileName;
		String fileFullPath = FileUtil
				.getInstance().getFileFullName(fileName);
		Form form;
		if (isHeadImage) {
			form = new Form("/account/update_profile_image");
			form.setFilePath(fileFullPath);
		} else {
			form = new Form("/izy/user/update_background");
			form.setFileParamName("background");
			form.setFilePath(fileFullPath);
		}
		new ImageUploadTask().execute(form);
	}

	/**
	 * Any earlier failure dialog is closed first, so only one is ever shown. Retry resends
	 * imgFileName using isHeadImage as it stands when retry is pressed.
	 */
	private void showPicUploadFailedDialog() {
		if (picErrDialog != null) {
			picErrDialog.dismiss();
			picErrDialog = null;
		}

		String picType = isHeadImage ? "头像" : "背景";
		String msg = getString(R.string.fail_modify_pic_retry, picType);
		picErrDialog = new AlertDialog.Builder(this).setMessage(msg).setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (imgFileName != null && imgFileName.length() > 0)
							submitImgUpdate(imgFileName);
					}
				}).show();
	}

	// ==========================================================
	// private class
	// ==========================================================

	private final class ProfileUpdateTask extends AsyncTask<HashMap<String, String>, Void, HttpResult> {
		/**
		 * An empty name and -1 mean "not set"; onPostExecute reads these to tell a nickname,
		 * gender or option update apart.
		 */
		private volatile String modifiedNickName = "";
		private volatile int modifiedGender = -1;
		// The options this update sends, taken when submitOptionUpdate creates it.
		private final boolean[] options = { Configer.showMeNearby, Configer.allowNotifyFriendJoin,
				Configer.allowNotifyFriendUpdate, Configer.allowNotifyCommented };

		@Override
		protected HttpResult doInBackground(HashMap<String, String>... params) {
			// A null map gives a null result, which onPostExecute reports as a failed update.
			if (params[0] == null)
				return null;

			// A map has either a nickname or a gender key, checked in that order; an option map
			// has neither, so both fields keep their defaults.
			if (params[0].containsKey("nickname"))
				modifiedNickName = params[0].get("nickname");
			else if (params[0].containsKey("gender"))
				modifiedGender = Integer.parseInt(params[0].get("gender"));

			Form form = new Form("/izy/user/update_profile", params[0]);
			HttpResult ret = null;
			// Any exception becomes a null result, which onPostExecute reports as a failed update.
			try {
				ret = DataCenter.httpRequest(form);
			} catch (Exception e) {
			}
			return ret;
		}

		@Override
		protected void onPreExecute() {
			showProgress(R.string.progress_user_info_update);
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			hideProgress();

			if (result != null) {
				if (result.isSuccess()) {
					// On success, a nickname change updates the label and Memory and notifies
					// other screens. A gender change updates the label when it is in range, then
					// Memory. Anything else is an option update, and the flags it sent become the
					// new savedOptions.
					if (modifiedNickName.length() > 0) {
						tvNick.setText(modifiedNickName);
						Memory.mSelf.setNickName(modifiedNickName);
						noticeOtherActivity();
					} else if (modifiedGender > 0) {
						if (modifiedGender > 0 && modifiedGender <= entities_gender.length)
							tvGender.setText(entities_gender[modifiedGender - 1]);
						Memory.mSelf.setGender(modifiedGender);
					} else
						savedOptions = options;
				} else
					showErrMsg(result.getErrorInfo().getErrInfo(), 3000);
			} else
				showErrMsg(R.string.no_connect, 3000);

			// An option update that was not saved sets the flipped flag back.
			if ((result == null || !result.isSuccess()) && modifiedNickName.length() == 0 && modifiedGender < 0) {
				// For example, with showMeNearby saved as true, a tap sets it to false. If that
				// request fails, savedOptions[0] sets it back to true and the icon is redrawn.
				Configer.showMeNearby = savedOptions[0];
				Configer.allowNotifyFriendJoin = savedOptions[1];
				Configer.allowNotifyFriendUpdate = savedOptions[2];
				Configer.allowNotifyCommented = savedOptions[3];
				updateOptionDisplay();
			}
		}
	}

	/**
	 * Any exception in the request becomes a null result. Both null and an unsuccessful result
	 * open the retry dialog.
	 */
	private final class ImageUploadTask extends AsyncTask<Form, Void, HttpResult> {
		@Override
		protected HttpResult doInBackground(Form... params) {
			HttpResult ret = null;
			try {
				ret = DataCenter.httpRequest(params[0]);
			} catch (Exception e) {
			}
			return ret;
		}

		@Override
		protected void onPreExecute() {
			showProgress(R.string.progress_saving);
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			hideProgress();

			if (result == null)
				showPicUploadFailedDialog();
			else {
				if (!result.isSuccess())
					showPicUploadFailedDialog();
				else {
					showOkMsg(R.string.toast_save_success, 3000);
					if (isHeadImage) {
						// On success the cached file name becomes both face sizes or the
						// background in Memory, and other screens are told to redraw.
						Memory.mSelf.setFaceS(imgFileName);
						Memory.mSelf.setFaceM(imgFileName);
					} else
						Memory.mSelf.setIzyBackground(imgFileName);
					noticeOtherActivity();
				}
			}
		}
	}

	/**
	 * Runs verifyAction and then getBindAction off the UI thread; onPostExecute redraws user info
	 * and bind rows from what they loaded.
	 */
	private final class VerifyTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			verifyAction("");
			getBindAction();
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Void result) {
			updateUserInfoDisplay();
		}
	}

	/**
	 * Sends a GET to the unbind endpoint and ignores any exception. getBindAction runs whether or
	 * not the request worked, and onPostExecute redraws whatever the outcome.
	 */
	private final class UnbindTask extends AsyncTask<String, Void, HttpResult> {
		@Override
		protected HttpResult doInBackground(String... params) {
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("type", params[0]);
			Form form = new Form("/account/unbind", args);
			form.setMode(Form.REQUEST_MODE_GET);

			HttpResult result = null;
			try {
				result = DataCenter.httpRequest(form);
			} catch (Exception e) {
			}

			getBindAction();

			return result;
		}

		@Override
		protected void onPreExecute() {
			showProgress(R.string.progress_unbind);
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			hideProgress();
			updateUserInfoDisplay();
		}
	}

	// ==========================================================
	// event
	// ==========================================================

	private final View.OnClickListener itemClickEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each option row flips its flag, redraws and submits at once. The image rows set
			// isHeadImage before starting the picker, because the picker's callback reads it to
			// choose the target.
			switch (v.getId()) {
			case R.id.itemShowMeNearBy:
				// The flag is flipped and shown before the request is sent; ProfileUpdateTask
				// sets it back if the update fails.
				Configer.showMeNearby = !Configer.showMeNearby;
				updateOptionDisplay();
				submitOptionUpdate();
				break;

			case R.id.itemNick:
				nickDialog.show();
				break;

			case R.id.itemGender:
				genderDialog.show();
				break;

			case R.id.itemHeadModify:
				isHeadImage = true;
				mainActivity.startPhotoPick(R.string.modify_head, 180, 180);
				break;

			case R.id.itemBgModify:
				isHeadImage = false;
				mainActivity.startPhotoPick(R.string.modify_bg, 480, 480);
				break;

			case R.id.itemPwdModify:
				// Password change is refused, with a message, when the binding data says the
				// account came from that login.
				if (bindController.isAccountCreatedByWeibo()) {
					showErrMsg(ErrMsg.CANNOT_MODIFY_WHEN_3RD_LOGIN, 3000);
					return;
				}

				startActivity(PwdModifyActivity.class.getName());
				break;

			case R.id.itemNewFriend:
				Configer.allowNotifyFriendJoin = !Configer.allowNotifyFriendJoin;
				updateOptionDisplay();
				submitOptionUpdate();
				break;

			case R.id.itemNewTrip:
				Configer.allowNotifyFriendUpdate = !Configer.allowNotifyFriendUpdate;
				updateOptionDisplay();
				submitOptionUpdate();
				break;

			case R.id.itemNewComm:
				Configer.allowNotifyCommented = !Configer.allowNotifyCommented;
				updateOptionDisplay();
				submitOptionUpdate();
				break;
			}
		}
	};

	// ==========================================================
	// external affect
	// ==========================================================

	private void noticeOtherActivity() {
		// Sends an empty message to each of three screens' handlers; a screen with no registered
		// handler is skipped.
		Handler handler = HandlerManager.getHandler(QuickNavActivity.class.getName());
		if (handler != null)
			handler.sendEmptyMessage(QuickNavActivity.WHAT_UPDATE_USER_PIC);

		handler = HandlerManager.getHandler(UserTimelineActivity.class.getName());
		if (handler != null)
			handler.sendEmptyMessage(UserTimelineActivity.WHAT_UPDATE_USER_PIC);

		handler = HandlerManager.getHandler(HomeTimelineActivity.class.getName());
		if (handler != null)
			handler.sendEmptyMessage(HomeTimelineActivity.WHAT_UPDATE_FROM_SETTING);
	}
}
