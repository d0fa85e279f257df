/*
 * Shows a tappable footer when scrolling stops at the bottom of the list. Tapping it hides the
 * footer and asks the listener for more rows. Only setOnLoadListener wires up the scroll detection
 * and the footer's click handler, and setEnd(true) keeps the footer from reappearing.
 */
package com.obmelix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelix.R;

public final class AutoLoadListView extends ListView {

	private boolean isEnd = false;
	private OnLoadListener onLoadListener;
	private TextView loadingBar;
	
	public interface OnLoadListener {
		public void onLoad(int curCount);
	}

	public AutoLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setFastScrollEnabled(true);
		loadingBar = new TextView(getContext());
		loadingBar.setPadding(0, 15, 0, 15);
		loadingBar.setGravity(android.view.Gravity.CENTER);
		loadingBar.setTextColor(android.graphics.Color.BLACK);
		loadingBar.setText(context.getString(R.string.more));
		// The footer starts hidden but stays in the adapter count, which is why the load count
		// subtracts the footer views.
		loadingBar.setVisibility(android.view.View.GONE);
		this.addFooterView(loadingBar);
	}

	public void setOnLoadListener(OnLoadListener Listener) {
		onLoadListener = Listener;
		this.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& !isEnd) {
					// With a footer present, getAdapter returns the wrapping adapter, so
					// totalCount - 1 is the footer's position.
					int totalCount = getAdapter().getCount();
					//when the last item is visible
					if (totalCount - 1 == view.getLastVisiblePosition()) {
						View lastItemView = view.getAdapter().getView(totalCount - 1, null, view);
						// Pixel threshold, within 200 of the list's own height.
						if (Math.abs(lastItemView.getBottom() - view.getHeight()) < 200) {
							loadingBar.setVisibility(android.view.View.VISIBLE);
						}
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		
		loadingBar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The count passed on is the number of items loaded, without the footer view (the
				// friend lists send it as the cursor of the next page).
				onLoadListener.onLoad(getAdapter().getCount() - getFooterViewsCount());
				// Once hidden, the footer returns only after another idle scroll that reaches the
				// end.
				loadingBar.setVisibility(android.view.View.GONE);
			}
		});
	}

	/**
	 * Setting true stops later scroll stops from showing the footer, but does not hide a footer
	 * already visible.
	 */
	public void setEnd(boolean isEnd) {
		this.isEnd = isEnd;
	}
}
