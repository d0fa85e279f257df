/*
 * Builds and drives a timeline item's header: a view-count label, a row of five attitude icons
 * shown and hidden by fading, an optional delete button, and a paged grid of users' attitudes that
 * the user swipes between. Setting the timeline id starts a background fetch of the current page.
 * The result updates the count text, the page indicator and the grid in currentEmpLayout.
 * Horizontal flings reach the gesture detector through onTouch; they move currentPage, swap in a
 * freshly built page and fetch again. Clicking an icon records its index, hides the icons and
 * posts the choice.
 */
package com.obmelix.app.activity.timeline;

import android.content.Context;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.obmelix.R;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.entity.AttitudeListResult;
import com.obmelix.entity.Form;
import com.obmelix.entity.HttpResult;
import com.obmelix.parser.AsyncImageLoader;
import com.obmelix.widget.ExpressHistoryLayout;
import com.obmelix.widget.PageView;

import java.util.HashMap;

final class EmpHeadManager implements View.OnTouchListener {

	interface OnDelBtnClickListener {
		public void onDelClick();
	}

	/**
	 * Items per page: used as the request's count, in the page arithmetic, and as the grid's item
	 * count with two rows.
	 */
	private static final int attitudeItemsCount = 16;

	private AsyncImageLoader imageLoader;
	private OnDelBtnClickListener onDelBtnClickListener;
	/**
	 * Written on the UI thread and read in the tasks' doInBackground, hence volatile.
	 */
	private volatile long timeLineId;
	/**
	 * Zero-based; the request sends currentPage + 1.
	 */
	private volatile int currentPage;
	/**
	 * Stays 0 until the first fetch returns, so before that rightEmpPage's check (0 < -1) fails
	 * and no swipe to the right works.
	 */
	private int pageCount;
	/**
	 * Always the most recently built page; fetch results and newly set attitudes land here.
	 */
	private ExpressHistoryLayout currentEmpLayout;
	private volatile int empIndex;

	private final Context context;
	private final Animation slideInLeft;
	private final Animation slideInRight;
	private final Animation slideOutLeft;
	private final Animation slideOutRight;
	private final Animation alphaIn;
	private final Animation alphaOut;
	private final String strViewCountSuffix;
	private final View headView;
	private final TextView tvViewCount;
	private final View empLayout;
	private final View historyLayout;
	private final ViewAnimator empFlipper;
	private final GestureDetector mGestureDetector;
	private final PageView pageView;
	private final ImageView ivHistory;

	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A vertical speed of 500 or more returns false so the fling is not consumed.
			// Otherwise, for example, velocityX -900 with velocityY 200 pages right, +900 pages
			// left, and speeds within ±700 fall through to the default handler.
			boolean ret = true;
			if (Math.abs(velocityY) >= 500)
				ret = false;
			else {
				if (velocityX < -700) {
					rightEmpPage();
				} else if (velocityX > 700) {
					leftEmpPage();
				} else {
					ret = super.onFling(e1, e2, velocityX, velocityY);
				}
			}
			return ret;
		}
	};

	public EmpHeadManager(Context context) {
		this.context = context;
		strViewCountSuffix = context.getString(R.string.view_count);

		slideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
		slideInRight = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
		slideOutLeft = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
		slideOutRight = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
		alphaIn = AnimationUtils.loadAnimation(context, R.anim.emp_right_in);
		alphaOut = AnimationUtils.loadAnimation(context, R.anim.emp_right_out);
		// Fading in makes the icons visible at its start; fading out hides them only at its end,
		// so both fades are seen.
		alphaIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				empLayout.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
			}
		});
		alphaOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				empLayout.setVisibility(View.INVISIBLE);
			}
		});

		headView = View.inflate(context, R.layout.comment_head, null);

		tvViewCount = (TextView) headView.findViewById(R.id.tvViewCount);
		empLayout = headView.findViewById(R.id.empLayout);
		headView.findViewById(R.id.btnEmp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the icon row according to its current visibility.
				if (empLayout.getVisibility() == View.VISIBLE)
					empLayout.startAnimation(alphaOut);
				else
					empLayout.startAnimation(alphaIn);
			}
		});
		headView.findViewById(R.id.btnDel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onDelBtnClickListener != null)
					onDelBtnClickListener.onDelClick();
			}
		});
		// Hidden until setDeleteAble(true) is called.
		headView.findViewById(R.id.btnDel).setVisibility(View.GONE);

		ivHistory = (ImageView) headView.findViewById(R.id.ivHistory);
		// Shows or collapses the history area and swaps the arrow image to match.
		headView.findViewById(R.id.empController).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (historyLayout.getVisibility() == View.VISIBLE) {
					ivHistory.setImageResource(R.drawable.icon_godown_normal);
					historyLayout.setVisibility(View.GONE);
				} else {
					ivHistory.setImageResource(R.drawable.icon_gotop_normal);
					historyLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		// Each icon's tag must parse as an int, because empClickEvent reads it as the attitude
		// index.
		headView.findViewById(R.id.ivEmp1).setOnClickListener(empClickEvent);
		headView.findViewById(R.id.ivEmp2).setOnClickListener(empClickEvent);
		headView.findViewById(R.id.ivEmp3).setOnClickListener(empClickEvent);
		headView.findViewById(R.id.ivEmp4).setOnClickListener(empClickEvent);
		headView.findViewById(R.id.ivEmp5).setOnClickListener(empClickEvent);

		historyLayout = headView.findViewById(R.id.historyLayout);
		empFlipper = (ViewAnimator) headView.findViewById(R.id.empFlipper);
		empFlipper.setLongClickable(true);
		empFlipper.setOnTouchListener(this);
		// The detector is made before the first page, which takes it.
		mGestureDetector = new GestureDetector(gestureListener);
		empFlipper.addView(buileEmpHistory());

		// The indicator starts at a single page, because the real count is unknown until the first
		// fetch.
		pageView = (PageView) headView.findViewById(R.id.pageView);
		pageView.setPageIcon(R.drawable.ball_over, R.drawable.ball);
		pageView.setPageCount(1);
		pageView.setCurrentPage(0);
	}

	public View getHeadView() {
		return headView;
	}

	public void setTimeLineId(long timeLineId) {
		this.timeLineId = timeLineId;
		// Fetches whatever currentPage holds at this moment; neither the page nor the page count
		// is reset here.
		new AttitudeGetTask().execute();
	}

	public void setDeleteAble(boolean deleteAble) {
		headView.findViewById(R.id.btnDel).setVisibility(
				deleteAble ? View.VISIBLE : View.GONE);
	}

	public void setImageLoader(AsyncImageLoader imageLoader) {
		this.imageLoader = imageLoader;
		// The page already built gets it too; later pages take it in buileEmpHistory.
		currentEmpLayout.setImageLoader(imageLoader);
	}

	public void setOnDelBtnClickListener(OnDelBtnClickListener onDelBtnClickListener) {
		this.onDelBtnClickListener = onDelBtnClickListener;
	}

	public void hideEmpIcons() {
		if (empLayout.getVisibility() == View.VISIBLE)
			empLayout.startAnimation(alphaOut);
	}

	/**
	 * Every call makes a new page and makes it currentEmpLayout, so later results go to the newest
	 * page rather than the one sliding out.
	 */
	private View buileEmpHistory() {
		ExpressHistoryLayout empLayout = new ExpressHistoryLayout(context);
		if (imageLoader != null)
			empLayout.setImageLoader(imageLoader);
		empLayout.setGestureDetector(mGestureDetector);
		empLayout.setDefaultImg(R.drawable.head_40_bg,
				R.drawable.head_commentlist);
		empLayout.setRowItemCount(attitudeItemsCount, 2);
		currentEmpLayout = empLayout;
		return empLayout;
	}

	private final View.OnClickListener empClickEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A tag that is not an integer throws NumberFormatException here.
			empIndex = Integer.parseInt(v.getTag().toString());
			empLayout.startAnimation(alphaOut);
			new AttitudeSetTask().execute();
		}
	};

	/**
	 * Keeps the flipper at no more than two children by dropping the oldest before adding the new
	 * page. showNext then animates from the shown page to the new one, which fetches its own data.
	 */
	private void leftEmpPage() {
		if (currentPage > 0) {
			currentPage--;
			pageView.setCurrentPage(currentPage);
			if (empFlipper.getChildCount() > 1)
				empFlipper.removeViewAt(0);
			empFlipper.addView(buileEmpHistory());
			// Going back slides the pages rightward; rightEmpPage uses the leftward pair.
			empFlipper.setInAnimation(slideInRight);
			empFlipper.setOutAnimation(slideOutRight);
			empFlipper.showNext();
			new AttitudeGetTask().execute();
		}
	}

	private void rightEmpPage() {
		if (currentPage < pageCount - 1) {
			currentPage++;
			pageView.setCurrentPage(currentPage);
			if (empFlipper.getChildCount() > 1)
				empFlipper.removeViewAt(0);
			empFlipper.addView(buileEmpHistory());
			empFlipper.setInAnimation(slideInLeft);
			empFlipper.setOutAnimation(slideOutLeft);
			empFlipper.showNext();
			new AttitudeGetTask().execute();
		}
	}

	/**
	 * Ceiling division: 33 gives 2 with remainder 1, so 3 pages; 32 gives exactly 2; 0 gives 0.
	 */
	private int calculatePageCount(int viewCount) {
		int pageCount = viewCount / attitudeItemsCount;
		if (viewCount % attitudeItemsCount > 0)
			pageCount++;
		return pageCount;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector's result is returned, so the flipper's touches are consumed only when the
		// detector handles them.
		return mGestureDetector.onTouchEvent(event);
	}

	private final class AttitudeGetTask extends AsyncTask<Void, Void, HttpResult> {

		@Override
		protected HttpResult doInBackground(Void... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("timeline_id", String.valueOf(timeLineId));
			// The server's page numbers start at 1.
			map.put("page", String.valueOf(currentPage + 1));
			map.put("count", String.valueOf(attitudeItemsCount));
			map.put("_iter", "1");
			map.put("_format", "/list/*/_custom=id,face_s,attitude");
			Form form = new Form("/izy/timeline/users", map);
			form.setMode(Form.REQUEST_MODE_GET);
			HttpResult httpResult = null;
			try {
				httpResult = DataCenter.httpRequest(form);
			} catch (Exception e) {
			}
			return httpResult;
		}

		@Override
		protected void onPostExecute(HttpResult httpResult) {
			if (httpResult != null && httpResult.isSuccess()) {
				AttitudeListResult result = (AttitudeListResult) httpResult.getResult();
				// Total shown is the server's total count followed by the localized suffix.
				tvViewCount.setText(result.getTotalNumber() + strViewCountSuffix);
				int newPageCount = calculatePageCount(result.getTotalNumber());
				// The indicator is rebuilt only when the total changes the number of pages, and
				// the current page is restored on it.
				if (pageCount != newPageCount) {
					pageCount = newPageCount;
					pageView.setPageCount(pageCount);
					pageView.setCurrentPage(currentPage);
				}
				currentEmpLayout.setAttitudeData(result.getList());
			}
		}

	}

	private final class AttitudeSetTask extends AsyncTask<Void, Void, HttpResult> {

		@Override
		protected HttpResult doInBackground(Void... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("timeline_id", String.valueOf(timeLineId));
			map.put("attitude", String.valueOf(empIndex));
			Form form = new Form("/izy/attitude/set", map);
			HttpResult httpResult = null;
			try {
				httpResult = DataCenter.httpRequest(form);
			} catch (Exception e) {
			}
			return httpResult;
		}

		@Override
		protected void onPostExecute(HttpResult httpResult) {
			// A new attitude is added to the grid only while the first page is shown.
			if (httpResult != null && httpResult.isSuccess() && currentPage == 0) {
				currentEmpLayout.addCurrentAttitude(empIndex);
			}
		}
	}
}
