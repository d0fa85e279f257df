/*
 * Shows a grid of user head icons, each with an attitude icon laid over it. setRowItemCount builds
 * the grid row by row, and it is then filled by position from a user list. setAttitudeData copies
 * the list and draws each user into the cell with the same index. addCurrentAttitude moves
 * Memory.mSelf to the front with a new attitude and redraws every cell. Users past the built cell
 * count are skipped, so setRowItemCount must run before any data is set, and setDefaultImg must
 * run before setRowItemCount for the defaults to apply. Head images load through the
 * AsyncImageLoader when one is set, and through HttpImageParser otherwise.
 */
package com.obmelix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obmelix.R;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.Attitude;
import com.obmelix.entity.User;
import com.obmelix.parser.AsyncImageLoader;
import com.obmelix.parser.HttpImageParser;
import com.obmelix.util.Log;

import java.util.ArrayList;

/**
 * 用于表情历史的显示
 *
 */
public final class ExpressHistoryLayout extends LinearLayout {

	private final ArrayList<RoundImageView> headViews = new ArrayList<RoundImageView>();
	private final ArrayList<ImageView> attitudeViews = new ArrayList<ImageView>();
	private final ArrayList<User> users = new ArrayList<User>();

	private static final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
			LayoutParams.WRAP_CONTENT);
	private int itemCount;

	private AsyncImageLoader imageLoader;
	private int defaultBgResId = -1, defaultImgResId = -1;

	private GestureDetector gestureDetector;

	/**
	 * Every cell forwards its touches to the gesture detector; with no detector set, touches are
	 * not consumed here.
	 */
	private final OnTouchListener onIconTouch = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector != null ? gestureDetector.onTouchEvent(event) : false;
		}
	};

	public ExpressHistoryLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public ExpressHistoryLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public void setImageLoader(AsyncImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	public void setGestureDetector(GestureDetector mGestureDetector) {
		this.gestureDetector = mGestureDetector;
	}

	/**
	 * 设置表情图标列表子元素个数
	 * 
	 * @param itemCount
	 * @param rowCount
	 */
	public void setRowItemCount(int itemCount, int rowCount) {
		// Only whole rows are built, so items beyond them get no cell.
		this.itemCount = itemCount / rowCount * rowCount;
		// The grid is rebuilt from scratch, so heads and attitudes drawn before are lost until
		// data is set again.
		headViews.clear();
		attitudeViews.clear();
		removeAllViews();

		Context context = getContext();
		// Example: itemCount 10 over rowCount 3 gives 3 cells per row and 9 cells, the same as the
		// stored itemCount; a rowCount of zero throws ArithmeticException.
		int rowItemCount = itemCount / rowCount;
		for (int i = 0; i < rowCount; i++) {
			LinearLayout row = new LinearLayout(context);
			addView(row, rowParams);

			for (int j = 0; j < rowItemCount; j++) {
				View itemLayout = View.inflate(context, R.layout.emp_item, null);
				itemLayout.setOnTouchListener(onIconTouch);
				row.addView(itemLayout);

				RoundImageView ivHead = (RoundImageView) itemLayout.findViewById(R.id.ivHead);

				if (defaultBgResId > 0)
					ivHead.setImageResource(defaultBgResId);

				if (defaultImgResId > 0)
					((ImageView) itemLayout.findViewById(R.id.ivAttitude)).setImageResource(defaultImgResId);

				headViews.add(ivHead);

				// The attitude icon starts hidden and is shown only once updateAttitudeImg draws
				// that cell.
				ImageView ivAttitude = (ImageView) itemLayout.findViewById(R.id.ivAttitude);
				attitudeViews.add(ivAttitude);
				ivAttitude.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void setDefaultImg(int userImgResId, int attitudeImgResId) {
		this.defaultBgResId = userImgResId;
		this.defaultImgResId = attitudeImgResId;
	}

	public void setAttitudeData(ArrayList<User> users) {
		this.users.clear();
		// The list is copied, so later changes to the caller's list do not move users between
		// cells.
		this.users.addAll(users);
		int size = users.size();
		for (int i = 0; i < size; i++) {
			updateHeadBg(i, users.get(i));
			updateAttitudeImg(i, users.get(i).getAttitude());
		}
	}

	/**
	 * Example: users [A, self, B] become [self, A, B]. Only the first entry whose id matches is
	 * removed. The object stored and given the new attitude is Memory.mSelf itself.
	 */
	public void addCurrentAttitude(int attitudeIndex) {
		// 删除之前的
		int size = users.size();
		for (int i = 0; i < size; i++) {
			if (users.get(i).getId() == Memory.mSelf.getId()) {
				users.remove(i);
				break;
			}
		}

		Attitude mAttitude = new Attitude();
		mAttitude.setSubType(attitudeIndex);
		users.add(0, Memory.mSelf);
		users.get(0).setAttitude(mAttitude);

		size = users.size();
		for (int i = 0; i < size; i++) {
			updateHeadBg(i, users.get(i));
			updateAttitudeImg(i, users.get(i).getAttitude());
		}
	}

	/**
	 * Indexes at or past itemCount, and null users, are skipped, so a long list draws only its
	 * first itemCount entries.
	 */
	private final void updateHeadBg(int index, User user) {
		if (index >= itemCount || user == null) {
			return;
		}

		if (imageLoader != null) {
			// The face URL is set as the view's tag before loadBitmap is called with the view
			// alone.
			headViews.get(index).setTag(user.getFaceS());
			imageLoader.loadBitmap(headViews.get(index));
		} else {
			HttpImageParser.setImage(headViews.get(index), user.getFaceS());
		}
	}

	private final void updateAttitudeImg(int index, Attitude att) {
		if (index >= itemCount || att == null) {
			return;
		}
		Log.i("UI", att + "");
		ImageView iv = attitudeViews.get(index);
		iv.setVisibility(View.INVISIBLE);

		switch (att.getSubType()) {
		case 1:
			iv.setImageResource(R.drawable.icon_semp1);
			break;
		case 2:
			iv.setImageResource(R.drawable.icon_semp2);
			break;
		case 3:
			iv.setImageResource(R.drawable.icon_semp3);
			break;
		case 4:
			iv.setImageResource(R.drawable.icon_semp4);
			break;
		case 5:
			iv.setImageResource(R.drawable.icon_semp5);
			break;
		default:
			break;
		}

		// The icon is made visible even for a subtype outside 1 to 5, and then it keeps whatever
		// image it had before, such as the default from setRowItemCount.
		iv.setVisibility(View.VISIBLE);
	}
	

}
