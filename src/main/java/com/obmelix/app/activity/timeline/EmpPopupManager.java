/*
 * Shows a drop-down popup for a timeline item with its view count, five attitude icons, delete and
 * comment buttons, and a grid of up to ten attitudes. showInViewGroup inflates a fresh view on
 * each call, remembers the id, shows the popup under the anchor and starts a fetch that later
 * fills the grid. Every click first checks Memory.token; when it is empty, the listener's
 * onNoLoginNotice runs instead of the action. Icon clicks post the chosen attitude, and it is
 * added to the grid on success. setDeleteAble only works after showInViewGroup, which is where
 * btnDel is assigned.
 */
package com.obmelix.app.activity.timeline;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.app.activity.MainActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.AttitudeListResult;
import com.obmelix.entity.Form;
import com.obmelix.entity.HttpResult;
import com.obmelix.util.HandlerManager;
import com.obmelix.widget.ExpressHistoryLayout;

import java.util.HashMap;

final class EmpPopupManager {

	interface OnDelBtnClickListener {
		void onDelBtnClick();

		void onNoLoginNotice();
	}

	/**
	 * Set on the UI thread and read in doInBackground, hence volatile.
	 */
	private volatile int empIndex;
	private volatile long timeLineId;
	private final String strViewCountSuffix;
	private final LayoutInflater layoutInflater;
	private OnDelBtnClickListener listener;
	private PopupWindow popupWindow;
	private Button btnDel;
	private ExpressHistoryLayout empLayout;

	public EmpPopupManager(Context context) {
		layoutInflater = LayoutInflater.from(context);
		strViewCountSuffix = context.getString(R.string.view_count);
	}

	public void setOnDelBtnClickListener(OnDelBtnClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Nulls the window after dismissing, so isShowing reports false and repeated calls do nothing.
	 */
	public void destory() {
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	public boolean isShowing() {
		return popupWindow != null ? popupWindow.isShowing() : false;
	}

	public void showInViewGroup(long timeLineId, int viewCount, View anchor) {
		View popupView = layoutInflater.inflate(R.layout.timeline_item_emp, null);

		btnDel = (Button) popupView.findViewById(R.id.btnDel);
		btnDel.setOnClickListener(btnClickEvent);
		popupView.findViewById(R.id.btnComment).setOnClickListener(btnClickEvent);

		popupView.findViewById(R.id.ivEmp1).setOnClickListener(empIconClickEvent);
		popupView.findViewById(R.id.ivEmp2).setOnClickListener(empIconClickEvent);
		popupView.findViewById(R.id.ivEmp3).setOnClickListener(empIconClickEvent);
		popupView.findViewById(R.id.ivEmp4).setOnClickListener(empIconClickEvent);
		popupView.findViewById(R.id.ivEmp5).setOnClickListener(empIconClickEvent);

		empLayout = (ExpressHistoryLayout) popupView.findViewById(R.id.empLayout);
		// Ten items in two rows, matching the count of "10" requested by AttitudeGetTask.
		empLayout.setRowItemCount(10, 2);

		TextView tvViewCount = (TextView) popupView.findViewById(R.id.tvViewCount);
		tvViewCount.setText(viewCount + strViewCountSuffix);

		popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The popup is visible before the data arrives; the grid is filled when the fetch
		// completes.
		popupWindow.showAsDropDown(anchor);
		this.timeLineId = timeLineId;
		new AttitudeGetTask().execute();
	}

	public void setDeleteAble(boolean deleteAble) {
		btnDel.setVisibility(deleteAble ? View.VISIBLE : View.GONE);
	}

	private final View.OnClickListener empIconClickEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An empty token counts as not logged in.
			if (Memory.token.length() == 0) {
				if (listener != null)
					listener.onNoLoginNotice();
			} else {
				empIndex = Integer.parseInt(v.getTag().toString());
				new AttitudeSetTask().execute();
			}
		}
	};

	private final View.OnClickListener btnClickEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (Memory.token.length() == 0) {
				if (listener != null)
					listener.onNoLoginNotice();
			} else {
				switch (v.getId()) {
				case R.id.btnDel:
					// The popup is dismissed before the listener is told, so the listener sees it
					// already closed.
					destory();
					if (listener != null)
						listener.onDelBtnClick();
					break;
				case R.id.btnComment:
					Bundle bundle = new Bundle();
					bundle.putLong("timeline_id", timeLineId);
					// The message carries the target activity's class name as its object and the
					// timeline id in its data bundle.
					Handler handler = HandlerManager.getHandler(MainActivity.class.getName());
					Message msg = handler.obtainMessage(MainActivity.SWITCH_ACTIVITY,
							CommentActivity.class.getName());
					msg.setData(bundle);
					msg.sendToTarget();
					destory();
					break;
				}
			}
		}
	};

	private final class AttitudeGetTask extends AsyncTask<Void, Void, HttpResult> {

		@Override
		protected HttpResult doInBackground(Void... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("timeline_id", String.valueOf(timeLineId));
			// No page parameter is sent, unlike the paged header.
			map.put("count", "10");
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
				empLayout.setAttitudeData(result.getList());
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
			// Unlike the header, the chosen attitude is added regardless of paging, since the
			// popup has one page.
			if (httpResult != null && httpResult.isSuccess()) {
				empLayout.addCurrentAttitude(empIndex);
			}
		}
	}
}
