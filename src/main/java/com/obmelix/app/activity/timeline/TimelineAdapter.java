/*
 * Fills a list of timeline rows from an in-memory list of TimeLine records. It reuses row views
 * through a ViewHolder and hands the per-type title, icon, text and picture to TimelineParser and
 * the comment previews to CommentParser. Every clickable child shares one click listener, and
 * getView writes the row position into each child's tag so the listener can report the row to the
 * registered OnTimelineItemClickListener. The list changes through addData, setData and
 * removeItem, and only removeItem calls notifyDataSetChanged itself. setImageLoader should be
 * called before rows are shown, or avatars are set through HttpImageParser.setImage instead.
 */
package com.obmelix.app.activity.timeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.Comment;
import com.obmelix.entity.TimeLine;
import com.obmelix.parser.AsyncImageLoader;
import com.obmelix.util.ImageUtil;
import com.obmelix.widget.HeadView;

import java.util.ArrayList;

final class TimelineAdapter extends BaseAdapter {
	/**
	 * Labels from the entities_timeline_type array, passed to setTimelineHeadText for rows of the
	 * default types.
	 */
	private final String[] timeline_type_entities;
	private final LayoutInflater layoutInflater;
	/**
	 * Pin icon, with its bounds set in the constructor, drawn in front of the titles of types 3, 4
	 * and 6.
	 */
	private final Drawable locationAt;
	private ArrayList<TimeLine> data;
	private AsyncImageLoader imageLoader;
	/**
	 * Placeholder set on the row picture before each bind, so a recycled row does not keep the
	 * previous row's photo while the new one loads.
	 */
	private Bitmap defaultPic;

	/**
	 * Content picture width in pixels, also pushed to TimelineParser so its loader thread scales
	 * downloads to it.
	 */
	private int elementImgSize;
	private final Drawable contentPrefix;
	private OnTimelineItemClickListener listener;
	/**
	 * When false the avatar is made INVISIBLE, so it keeps its space, and no avatar load starts.
	 */
	private boolean showUserFace;

	/**
	 * Shared by every clickable child. The Integer tag holds the position written in getView, so a
	 * reused view reports the row it shows now. Both empLayout and the view count forward the
	 * clicked view itself to onViewBtnClick.
	 */
	private final View.OnClickListener onChildClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				int position = (Integer) v.getTag();
				switch (v.getId()) {
				case R.id.ivHead:
					listener.onHeadPicClick(position);
					break;
				case R.id.empLayout:
					listener.onViewBtnClick(position, v);
					break;
				case R.id.bgLayout:
					listener.onBackgroundClick(position);
					break;
				case R.id.txtHead:
					listener.onTitleClick(position);
					break;
				case R.id.txtContent:
					listener.onContentTxtClick(position);
					break;
				case R.id.picLayout:
					listener.onContentPicClick(position);
					break;
				case R.id.txtViewCount:
					listener.onViewBtnClick(position, v);
					break;
				case R.id.commentLayout:
					listener.onCommentClick(position);
					break;
				}
			}
		}
	};

	public TimelineAdapter(Context context) {
		data = new ArrayList<TimeLine>();
		// The 220 is replaced a few lines below by a width derived from the screen.
		elementImgSize = 220;
		showUserFace = true;
		timeline_type_entities = context.getResources().getStringArray(R.array.entities_timeline_type);
		layoutInflater = LayoutInflater.from(context);
		locationAt = context.getResources().getDrawable(R.drawable.icon_pin_red);
		locationAt.setBounds(0, 0, locationAt.getIntrinsicWidth(), locationAt.getIntrinsicHeight());
		float scale = context.getResources().getDisplayMetrics().density;
		// The content width is the screen width less 108dp. At density 2.0 the margin is
		// 108*2+0.5=216.5, so a 720-pixel screen gives (int)(720-216.5)=503.
		float width = 108 * scale + 0.5f;
		elementImgSize = (int) (Memory.screenWidth - width);

		defaultPic = BitmapFactory.decodeResource(context.getResources(), R.drawable.tlpic_bg);
		// Cropped once here to the content width so every row can reuse the same bitmap.
		defaultPic = ImageUtil.getCenterDropImage(defaultPic, elementImgSize, -1);

		contentPrefix = context.getResources().getDrawable(R.drawable.timeline_i);
		contentPrefix.setBounds(0, 0, contentPrefix.getIntrinsicWidth(), contentPrefix.getIntrinsicHeight());
	}

	public void addData(TimeLine item) {
		// The newest item goes to the top. Neither addData nor setData notifies the list, so the
		// caller must call notifyDataSetChanged.
		data.add(0, item);
	}

	public void addData(ArrayList<TimeLine> data) {
		this.data.addAll(data);
	}

	public void setData(ArrayList<TimeLine> data) {
		// The elements are copied into the adapter's own list, so later changes to the caller's
		// list are not seen here.
		this.data.clear();
		this.data.addAll(data);
	}

	public void setImageLoader(AsyncImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	public void removeItem(int position) {
		// A position out of range is ignored, and the list is not notified.
		if (position >= 0 && position < data.size()) {
			data.remove(position);
			notifyDataSetChanged();
		}
	}

	public void removeItem(TimeLine entity) {
		if (entity != null) {
			// List.remove matches with equals. If it finds nothing, the loop falls back to
			// matching by id and removes only the first match. The list is notified only when
			// something was removed.
			if (!data.remove(entity)) {
				// 再搜索一遍
				boolean find = false;
				int icount = data.size();
				for (int i = 0; i < icount; i++) {
					if (entity.getId() == data.get(i).getId()) {
						data.remove(i);
						find = true;
						break;
					}
				}
				if (find) {
					notifyDataSetChanged();
				}
			} else {
				notifyDataSetChanged();
			}

		}
	}

	public void setOnTimelineItemClickListener(OnTimelineItemClickListener listener) {
		this.listener = listener;
	}

	public void setShowUserFace(boolean cansee) {
		this.showUserFace = cansee;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public TimeLine getItem(int position) {
		// A position out of range yields a fresh empty TimeLine rather than null.
		if (position >= 0 && position < data.size()) {
			return data.get(position);
		}
		return new TimeLine();
	}

	@Override
	public long getItemId(int position) {
		// The ids are positions, so they shift whenever rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// On first use a row's layout is inflated, the shared listener is wired once, and the
		// child views are cached in a ViewHolder kept as the row's tag. Recycled rows skip all of
		// this.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.timeline_item, null);
			vh = new ViewHolder();
			vh.bgLayout = (ViewGroup) convertView.findViewById(R.id.bgLayout);
			vh.bgLayout.setOnClickListener(onChildClick);

			vh.ivHead = (HeadView) convertView.findViewById(R.id.ivHead);
			vh.ivHead.setDefaultImg(R.drawable.head_60_bg, R.drawable.head_60_mask_timeline,
					R.drawable.head_60_shadow);
			vh.ivHead.setOnClickListener(onChildClick);

			vh.ivType = (ImageView) convertView.findViewById(R.id.ivType);
			vh.txtTitle = (TextView) convertView.findViewById(R.id.txtHead);
			vh.txtTitle.setOnClickListener(onChildClick);

			vh.txtContent = (TextView) convertView.findViewById(R.id.txtContent);
			vh.txtContent.setOnClickListener(onChildClick);

			vh.picLayout = (ViewGroup) convertView.findViewById(R.id.picLayout);
			vh.picLayout.setOnClickListener(onChildClick);
			vh.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
			vh.ivContentPrefix = (ImageView) convertView.findViewById(R.id.ivContentPrefix);

			vh.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
			vh.txtViewCount = (TextView) convertView.findViewById(R.id.txtViewCount);
			vh.txtViewCount.setOnClickListener(onChildClick);

			vh.empLayout = (ViewGroup) convertView.findViewById(R.id.empLayout);
			vh.empLayout.setOnClickListener(onChildClick);

			// commentLayout
			vh.commentLayout = (ViewGroup) convertView.findViewById(R.id.commentLayout);
			vh.commentLayout.setOnClickListener(onChildClick);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// Positions are rewritten on every bind because a recycled row's children still carry the
		// position of the row they showed before.
		vh.bgLayout.setTag(position);
		vh.ivHead.setTag(position);
		vh.txtTitle.setTag(position);
		vh.txtContent.setTag(position);
		vh.picLayout.setTag(position);
		vh.empLayout.setTag(position);
		vh.txtViewCount.setTag(position);
		vh.commentLayout.setTag(position);

		// This width is a static in TimelineParser that its loader thread reads when it scales a
		// downloaded picture.
		TimelineParser.setContentImageWidth(elementImgSize);
		TimeLine item = data.get(position);

		vh.ivHead.setVisibility(showUserFace ? View.VISIBLE : View.INVISIBLE);
		if (showUserFace && item.getUser() != null) {
			// 作者头像
			TimelineParser.setAuthorHeadImg(vh.ivHead.getHead(), item, R.drawable.head_60_bg, imageLoader);
		}
		// Content, prefix icon and picture are hidden before the switch because only type 8 and
		// the default branch fill them. Without this, a recycled row of another type would keep
		// stale content.
		vh.ivContentPrefix.setVisibility(View.GONE);
		vh.txtContent.setVisibility(View.GONE);
		vh.ivPic.setImageBitmap(defaultPic);
		vh.picLayout.setVisibility(View.GONE);
		vh.ivPic.setVisibility(View.GONE);

		TimelineParser.setTypeIcon(vh.ivType, item);

		// Types 9 to 13 show only a title built from the item's data. Type 8 and all types not
		// listed also show content text and a picture.
		switch (item.getType()) {
		case 8: {
			// 游记
			TimelineParser.displagExtYoujiTitle(item, vh.txtTitle);
			TimelineParser.setContentText(item.getContent(), vh.txtContent, vh.ivContentPrefix);
			TimelineParser.setAsyncTimelineImage(vh.picLayout, vh.ivPic, item.getImagesPhonePicUrl());
		}
			break;
		case 13: {
			// 修改背景
			TimelineParser.displayExtBgEdit(item, vh.txtTitle);
		}
			break;
		case 12: {
			// 修改头像
			TimelineParser.displayExtHeadEdit(item, vh.txtTitle);
		}
			break;
		case 11: {
			// 想去,目的地
			TimelineParser.displayExtSpotsWantTo(item, vh.txtTitle);
		}
			break;
		case 10: {
			// 去过的地点
			TimelineParser.displayExtSpotsGoBefore(item, vh.txtTitle);
		}
			break;
		case 9: {
			// 关注
			TimelineParser.displayExtFollow(item, vh.txtTitle);
		}
			break;
		default: {
			// 出发，到达，返程,记录
			TimelineParser.setTimelineHeadText(item, vh.txtTitle, timeline_type_entities, locationAt);
			TimelineParser.setContentText(item.getContent(), vh.txtContent, vh.ivContentPrefix);
			TimelineParser.setAsyncTimelineImage(vh.picLayout, vh.ivPic, item.getImagesPhonePicUrl());
		}
			break;
		}

		TimelineParser.displayCreateTime(item, vh.txtTime);
		vh.txtViewCount.setText(String.valueOf(item.getViewCount()));

		displayCommentsInfo(vh.commentLayout, item.getComments());

		return convertView;
	}

	private void displayCommentsInfo(ViewGroup commentLayout, ArrayList<Comment> commList) {
		// The layout is cleared first because it is reused along with the row. At most the first
		// two comments are inflated, and an empty list leaves the layout empty.
		commentLayout.removeAllViews();

		View child;
		HeadView ivHead;
		TextView tvText;
		TextView tvTime;
		int icount = 2;
		for (int i = 0; i < icount && i < commList.size(); i++) {
			child = layoutInflater.inflate(R.layout.timeline_item_comment, null);

			commentLayout.addView(child);

			ivHead = (HeadView) child.findViewById(R.id.ivHead);
			ivHead.setDefaultImg(R.drawable.head_40_bg, R.drawable.head_40_mask_white, R.drawable.head_40_shadow);
			tvText = (TextView) child.findViewById(R.id.tvText);
			tvTime = (TextView) child.findViewById(R.id.tvTime);

			// 内容
			Comment comment = commList.get(i);
			CommentParser.displayCommentHead(ivHead.getHead(), comment, R.drawable.head_40_bg, imageLoader);
			CommentParser.displayCommentContent(tvText, comment);
			CommentParser.displayCommentTime(tvTime, comment);
		}
	}

	/*
	 * 监听器作用： Adapter需要将每条记录的事件传递给调用者。
	 * 通过此接口变量事件数据前将事件通知调用者，并把事件数据传递给调用者。由调用者进一步处理。
	 */
	public static interface OnTimelineItemClickListener {
		public void onHeadPicClick(int position);

		public void onBackgroundClick(int position);

		public void onTitleClick(int position);

		public void onContentTxtClick(int position);

		public void onContentPicClick(int position);

		public void onViewBtnClick(int position, View view);

		public void onCommentClick(int position);

	}

	/**
	 * Caches a row's child views so recycled rows avoid findViewById on each bind.
	 */
	private static class ViewHolder {
		ViewGroup bgLayout;
		HeadView ivHead;
		ImageView ivType;
		TextView txtTitle;
		TextView txtContent;
		ImageView ivContentPrefix;
		ViewGroup picLayout;
		ImageView ivPic;
		ViewGroup empLayout;
		TextView txtViewCount;
		TextView txtTime;
		ViewGroup commentLayout;
	}
}
