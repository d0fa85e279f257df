/*
 * Backs the comment ListView with an in-memory list of Comment entities. Server pages are appended
 * to the end and newly posted comments are put at the front. Rows are recycled through a
 * ViewHolder, and CommentParser fills each row's head image, content and time. Taps on a row or
 * its reply icon go through two shared view listeners. These read the row's position from the view
 * tag and forward it to the registered OnClickListener.
 */
package com.obmelix.app.activity.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.entity.Comment;
import com.obmelix.parser.AsyncImageLoader;
import com.obmelix.widget.HeadView;

import java.util.ArrayList;

final class CommentAdapter extends BaseAdapter {

    /**
     * The adapter owns this list; callers' lists are copied in, never kept.
     */
    private final ArrayList<Comment> data = new ArrayList<Comment>();
    private final LayoutInflater factory;
    private OnClickListener onClickListener;
    private AsyncImageLoader imageLoader;

    /**
     * The tag is the data index set in getView, so the listener gets the current item even after
     * rows are recycled.
     */
    private final View.OnClickListener replyBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 获取到点击按钮所在Item的位置，跳转到回复Activity
            int index = (Integer) v.getTag();
            onClickListener.onReplyClick(index);
        }
    };

    private final View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 获取到点击所在Item的位置，弹出操作对话框
            int index = (Integer) v.getTag();
            onClickListener.onItemClick(index);
        }
    };

    public CommentAdapter(Context context) {
        this.factory = LayoutInflater.from(context);
    }

    public void setImageLoader(AsyncImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Must be set before any row is clicked, since both shared listeners call it directly.
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Replaces all items with a copy of the given list.
     */
    public void setData(ArrayList<Comment> data) {
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void addData(ArrayList<Comment> data) {
        // Appends a loaded page after the items already shown.
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void addData(Comment entity) {
        // Inserts at index 0, so a newly posted comment appears first.
        this.data.add(0, entity);
        notifyDataSetChanged();
    }

    public void removeItem(int index) {
        // An out-of-range index is ignored, and no change is signalled.
        if (index >= 0 && index < this.data.size()) {
            data.remove(index);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Comment getItem(int position) {
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Listeners are attached only when a row is first inflated; recycled rows reuse them
        // through the holder.
        if (convertView == null) {
            convertView = factory.inflate(R.layout.comment_item, null);

            holder = new ViewHolder();
            holder.itemLayout = convertView.findViewById(R.id.itemLayout);
            holder.itemLayout.setOnClickListener(itemClick);

            HeadView hview = (HeadView) convertView.findViewById(R.id.ivHead);
            hview.setDefaultImg(R.drawable.head_60_bg, R.drawable.head_60_mask_white, R.drawable.head_60_shadow);
            holder.ivHead = hview.getHead();

            holder.tvContent = (TextView) convertView
                    .findViewById(R.id.tvContent);
            holder.tvTime = (TextView) convertView
                    .findViewById(R.id.tvTime);

            /**
             * 表明ReplyButton位置
             */
            holder.ivReply = (ImageView) convertView
                    .findViewById(R.id.ivReply);
            holder.ivReply.setOnClickListener(replyBtnClick);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The tags are rewritten on every bind, because a recycled row may now show a different
        // position.
        holder.ivReply.setTag(position);
        holder.itemLayout.setTag(position);

        Comment entity = data.get(position);
        CommentParser.displayCommentHead(holder.ivHead, entity, R.drawable.head_60_bg, imageLoader);
        CommentParser.displayCommentContent(holder.tvContent, entity);
        CommentParser.displayCommentTime(holder.tvTime, entity);

        return convertView;
    }

    private static class ViewHolder {
        View itemLayout;
        ImageView ivHead;
        TextView tvContent;
        TextView tvTime;
        ImageView ivReply;
    }

    /**
     * Callbacks receive indexes into the adapter's data, not ListView positions that include
     * headers.
     */
    interface OnClickListener {

        void onReplyClick(int position);

        void onItemClick(int position);

    }

}
