/*
 * Wraps an inflated list footer that holds a progress spinner and a text line, and switches it
 * between the loading, more, reload and empty states; only the loading state shows the spinner.
 */
package com.obmelix.app.activity;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obmelix.R;

public final class FootViewController {
	private final View footView;
	private final ProgressBar progress;
	private final TextView txt;

	private final String strGetDataFail;

	public FootViewController(Context context){
		footView = View.inflate(context, R.layout.loading_item, null);
		progress = (ProgressBar) footView.findViewById(R.id.progress);
		txt = (TextView) footView.findViewById(R.id.loading_tip);
		// This text is used as a format string that receives the error message in
		// showReloadStatus, so the resource must hold exactly one format slot.
		strGetDataFail = context.getString(R.string.fail_to_get_data_reload);
	}

	public View getFootView() {
		return footView;
	}

	public void setPadding(int left, int top, int right, int bottom) {
		footView.setPadding(left, top, right, bottom);
	}

	/**
	 * Only the text line takes clicks, not the whole footer.
	 */
	public void setOnClickListener(View.OnClickListener l) {
		txt.setOnClickListener(l);
	}

	public void showLoadingStatus() {
		progress.setVisibility(View.VISIBLE);
		txt.setText(R.string.loading);
	}

	public void showMoreStatus() {
		progress.setVisibility(View.GONE);
		txt.setText(R.string.more);
	}

	public void showReloadStatus(String originError) {
		progress.setVisibility(View.GONE);
		txt.setText(String.format(strGetDataFail, originError));
	}

	public void showEmptyStatus(String emptyTip) {
		progress.setVisibility(View.GONE);
		txt.setText(emptyTip);
	}
}
