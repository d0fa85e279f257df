/*
 * Shows a row of page indicator icons. setPageCount builds one ImageView per page. setCurrentPage
 * gives the icon at the index the selected image and every other icon the unselected one.
 * setPageIcon must come before setCurrentPage, because icons get images only there.
 */
package com.obmelix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * 分级页面的分页标识提示
 */
public final class PageView extends LinearLayout {

	private ArrayList<ImageView> pageIconArray;
	private int selectedResId, unSelectedResId;
	private static final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PageView(Context context) {
		super(context);
		init();
	}

	private final void init() {
		this.setOrientation(LinearLayout.HORIZONTAL);
		pageIconArray = new ArrayList<ImageView>();
		lp.weight = 1;
		lp.leftMargin = 5;
		lp.rightMargin = 5;
	}

	public void setPageIcon(int resIdSelected, int resIdUnselected) {
		this.selectedResId = resIdSelected;
		this.unSelectedResId = resIdUnselected;
	}

	/**
	 * Rebuilt icons have no image until setCurrentPage runs again.
	 */
	public final void setPageCount(int pageCount) {
		this.removeAllViews();
		pageIconArray.clear();

		for (int i = 0; i < pageCount; i++) {
			ImageView iv = new ImageView(getContext());
			this.addView(iv, lp);
			pageIconArray.add(iv);
		}
	}

	/**
	 * An index outside 0 to pageCount - 1 marks every icon unselected.
	 */
	public final void setCurrentPage(int pageIndex) {
		int i = 0;
		for (ImageView iv : pageIconArray) {
			iv.setImageResource(i == pageIndex ? this.selectedResId : this.unSelectedResId);
			i++;
		}
	}
}
