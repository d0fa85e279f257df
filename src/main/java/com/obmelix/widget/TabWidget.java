/*
 * Builds a tab bar that hosts activities. Each addItem call adds an image tab to a top row and
 * stores its resources, Intent and id in an Info tag. Selecting a tab starts that activity through
 * the LocalActivityManager and shows its window's decor view in the content area below. The first
 * tab is selected as soon as it is added, so setLocalActivityMgr must be called before the first
 * addItem. Clicking another tab switches the content and then gives the listener the new index.
 */
package com.obmelix.widget;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obmelix.dataaccess.Memory;

/**
 * 标签
 *
 */
public final class TabWidget extends LinearLayout {
	private LocalActivityManager lMgr;

	/**
	 * Both are created at field initialization, before the constructor body adds them as the
	 * header and content children.
	 */
	private LinearLayout headLayout = new LinearLayout(getContext());
	private LinearLayout contentView = new LinearLayout(getContext());
	private OnTabSwitch onTabSwitchListener;

	/** 当前选中的页面 */
	private int selected;

	/*
	 * 必须设置此LocalActivityManager类的对象
	 */
	public void setLocalActivityMgr(LocalActivityManager lMgr) {
		this.lMgr = lMgr;
	}

	public TabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(VERTICAL);

		addView(headLayout);
		addView(contentView);
	}

	private int offset = 0;

	/*
	 * bgResId 背景 selectedResId 选中时的背景资源 id 标识符
	 */
	public void addItem(int bgResId, int selectedResId, Intent intent, String id) {
		ImageView item = new ImageView(getContext());
		item.setBackgroundResource(bgResId);

		Info info = new Info();
		info.normalId = bgResId;
		info.overId = selectedResId;
		info.intent = intent;
		info.id = id;
		info.index = offset;
		offset++;
		// 保存tab的信息，在改变背景图案时根据这些信息来站位
		item.setTag(info);

		item.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The stored index equals the child position, since both count up from zero in the
				// order tabs are added, so it can be compared with selected.
				if (((Info) v.getTag()).index != selected) {//如果是重复的就不执行后面的操作
					try {
						setSelectedView(v);
						if (onTabSwitchListener != null)
							onTabSwitchListener.tabSwitch(selected);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}

			}
		});
		// Each tab is screenWidth / 3 + 1 wide; with 720 that is 241, so three tabs span 723.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Memory.screenWidth / 3 + 1, LinearLayout.LayoutParams.WRAP_CONTENT);
		item.setLayoutParams(lp);
		headLayout.addView(item);

		if (headLayout.getChildCount() == 1) {// 第一个元素
			try {

				setSelectedView(item);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	private void setSelectedView(View v) throws ClassNotFoundException {
		if (lMgr == null)
			throw new NullPointerException("lMgr is null");

		int count = headLayout.getChildCount();
		// 确定选择的是哪一个
		for (int i = 0; i < count; i++) {
			View child = headLayout.getChildAt(i);
			Info info = (Info) child.getTag();
			if (child.equals(v)) {
				selected = i;
				child.setBackgroundResource(info.overId);

				contentView.removeAllViews();
				contentView.addView(lMgr.startActivity(info.id, info.intent).getDecorView());
			} else {
				child.setBackgroundResource(info.normalId);
			}
		}
	}

	public int getSelectedIndex() {
		return selected;
	}

	class Info {
		/** 默认的背景 */
		int normalId;
		/** 选中是的背景 */
		int overId;
		int index;

		Intent intent;
		String id;
	}

	public interface OnTabSwitch {
		/**
		 * 协议上的index与选择是的index是恒定相等的
		 */
		public void tabSwitch(int index);
	}

	public void setTabSwitchListener(OnTabSwitch onTabSwitchListener) {
		this.onTabSwitchListener = onTabSwitchListener;
	}
}
