/*
 * Shows one timeline feed with its paged comments, lets the user post, reply to, copy and delete
 * comments, and lets the feed's owner delete the feed. The feed comes either as an intent entity
 * or is fetched by id through TimelineGetTask. CommentGetTask then loads comment pages into
 * CommentAdapter. The footer view requests further pages until the adapter holds totalNumber
 * items. New comments reach the list as Comment messages on the handler, which HandlerManager
 * registers under this class name. CommentGetTask, CommentPostTask and CommentDelTask share the
 * isAsyncTaskRunning flag, so only one of them is started at a time from the UI.
 */
package com.obmelix.app.activity.timeline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obmelix.R;
import com.obmelix.app.activity.FootViewController;
import com.obmelix.app.activity.base.BaseNoFlipActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.dataaccess.Memory;
import com.obmelix.dataaccess.TimeLineDao;
import com.obmelix.entity.CommListResult;
import com.obmelix.entity.Comment;
import com.obmelix.entity.Form;
import com.obmelix.entity.HttpResult;
import com.obmelix.entity.TimeLine;
import com.obmelix.entity.User;
import com.obmelix.parser.AsyncImageLoader;
import com.obmelix.util.Configer;
import com.obmelix.util.EntityUtil;
import com.obmelix.util.HandlerManager;
import com.obmelix.util.Log;
import com.obmelix.util.StringUtil;
import com.obmelix.widget.TopBar;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看、添加留言
 */
public final class CommentActivity extends  BaseNoFlipActivity {

    /**
     * TimeLine的id, long 类型
     */
    public static final String EXTRA_TIMELINE_ID = "timeline_id";
    /**
     * 可以选的传递TimeLine的Entity, TimeLine类型
     */
    public static final String EXTRA_TIMELINE_ENTITY = "timeline_entity";

    private ListView listView;
    private EditText inputComment;

    private CommentAdapter adapter;
    private FootViewController footViewControl;
    private CommentHeadManager commentHead;
    private EmpHeadManager empHeadManager;
    /**
     * One loader is shared by the adapter rows and the feed header, and it is finished in
     * onDestroy.
     */
    private final AsyncImageLoader imageLoader = new AsyncImageLoader();

    private Dialog feedDelDialog;
    private Dialog itemOperationDialog;

    /**
     * Server-reported total, compared against adapter.getCount() to decide whether the "load more"
     * footer stays; local posts increment it so the comparison stays in step.
     */
    private volatile int totalNumber = 0; // 评论总数
    /**
     * 1-based page number read by CommentGetTask; the footer click increments it before each
     * further request.
     */
    private volatile int currentPage = 1;
    private volatile long timelineId; // 当前TimeLineId
    /**
     * Index into the adapter's data (not a ListView position, which would include the two
     * headers); CommentDelTask removes this index when the delete succeeds.
     */
    private int currentItemPosition; // 当前选中Item位置
    private TimeLine parentFeed;

    /**
     * Set in onPreExecute and cleared in onPostExecute by the comment get, post and delete tasks;
     * TimelineGetTask and TimelineDelTask never touch it.
     */
    private boolean isAsyncTaskRunning;

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The sender must put a Comment in obj; a null obj is ignored and changes nothing.
            Comment entity = (Comment) msg.obj;
            if (entity != null) {
                // 更新UI
                adapter.addData(entity);
                // Counting the new comment keeps the footer check correct: with 20 total and 20
                // loaded, a post makes it 21 of 21, so the footer stays removed.
                totalNumber++;

                // Positions 0 and 1 are the two header views, so position 1 puts the
                // EmpHeadManager header at the top with the new comment, prepended at data index
                // 0, just below it.
                listView.setSelectionFromTop(1, 0);

                // 已经加载完所有数据，就将FootView去除
                if (totalNumber <= adapter.getCount()) {
                    listView.removeFooterView(footViewControl.getFootView());
                }
                // 如果还没有加载完全的数据，就检查FooterView是否显示
                else if (listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(footViewControl.getFootView());
                }
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.comment);

        // Paired with removeHandler in onDestroy, so messages sent through HandlerManager only
        // reach a live activity.
        HandlerManager.putHandler(CommentActivity.class.getName(), handler);

        TopBar topBar = (TopBar) this.findViewById(R.id.topBar);
        topBar.setTitle(R.string.comment);
        topBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Position 0 is the feed header, so tapping the top bar scrolls back to the feed
                // itself.
                listView.setSelectionFromTop(0, 0);
            }

        });

        // 上拉加载更多控件
        footViewControl = new FootViewController(this);
        footViewControl.setPadding(5, 5, 5, 5);
        footViewControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 判断是否要启动AsyncTask
                if (!isAsyncTaskRunning
                        && adapter.getCount() < totalNumber) {

                    // 累积请求的页数
                    currentPage++;
                    // currentPage is raised before the task reads it: after page 1, the first
                    // click requests page 2. Nothing is requested once every comment is loaded or
                    // while another task runs.
                    new CommentGetTask().execute(new Void[]{null});
                }
            }
        });

        adapter = new CommentAdapter(this);
        adapter.setImageLoader(imageLoader);
        adapter.setOnClickListener(new CommentAdapter.OnClickListener() {

            @Override
            public void onReplyClick(int position) {
                /**
                 * 点击回复按钮，确定点击的Item位置，
                 * 跳转到回复页面
                 */
                empHeadManager.hideEmpIcons();

                // The adapter reports its own data index, so it can be passed straight to getItem.
                currentItemPosition = position;
                Comment entity = adapter.getItem(position);
                replyAction(entity);
            }

            @Override
            public void onItemClick(int position) {
                empHeadManager.hideEmpIcons();

                /**
                 * 点击ItemLayout，弹出对话框(查看游记，回复，复制，删除【仅自己的评论】)
                 */
                currentItemPosition = position;
                Comment entity = adapter.getItem(position);
                displayCommentItemDialog(entity);
            }

        });

        commentHead = new CommentHeadManager(this);
        commentHead.setImageLoader(imageLoader);

        empHeadManager = new EmpHeadManager(this);
        empHeadManager.setOnDelBtnClickListener(new EmpHeadManager.OnDelBtnClickListener() {
            @Override
            public void onDelClick() {
                if(parentFeed != null)
                    feedDelDialog.show();
            }
        });


        listView = (ListView) this.findViewById(R.id.commentList);
        listView.addHeaderView(commentHead.getHeadView());
        listView.addHeaderView(empHeadManager.getHeadView());
        // Both headers and the footer are attached before setAdapter, the order older ListView
        // versions require.
        listView.addFooterView(footViewControl.getFootView());
        listView.setAdapter(adapter);
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                empHeadManager.hideEmpIcons();

                // Returning false leaves the touch to the list, so scrolling still works while the
                // delete icons are hidden.
                return false;
            }
        });

        /**
         * 点击留言区域，隐藏删除Icon
         */
        inputComment = (EditText) this.findViewById(R.id.inputComment);
        inputComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                empHeadManager.hideEmpIcons();
            }
        });

        /**
         * 点击背景，隐藏删除Icon
         */
        this.findViewById(R.id.bg).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                empHeadManager.hideEmpIcons();

                return false;
            }
        });

        /**
         * 点击留言按钮
         */
        this.findViewById(R.id.btnComment).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideInputKeyboard();

                String comments = inputComment.getText().toString();
                // A click while a tracked task is running does nothing, so a comment cannot be
                // posted twice in parallel.
                if (!isAsyncTaskRunning) {
                    if (comments.length() == 0) {
                        showErrMsg(R.string.toast_comment_empty, 3000);
                    } else if (StringUtil.chineseLength(comments) > Configer.FEED_CONTENT_LENGTH_LIMIT) {
                        showErrMsg(R.string.text_limit_140, 3000);
                    } else {
                        new CommentPostTask().execute(comments);
                    }
                }
            }
        });



        parentFeed = (TimeLine) this.getIntent().getSerializableExtra(EXTRA_TIMELINE_ENTITY);



        // When the caller passes the entity, the header and delete rights are set at once and no
        // feed request is made.
        if (parentFeed != null) {
            timelineId = parentFeed.getId();
            commentHead.updateFeedInfo(parentFeed);
            // 判断删除图标是否应该显示
            if (parentFeed.getUser() != null && Memory.mSelf != null
                    && parentFeed.getUser().getId() == Memory.mSelf.getId()) {
                // 显示删除图标
                empHeadManager.setDeleteAble(true);
            } else {
                // 隐藏删除图标
                empHeadManager.setDeleteAble(false);
            }
        } else {
            // Without an entity, the id extra defaults to 0, and an id of 0 or below loads neither
            // the feed nor its comments.
            timelineId = this.getIntent().getLongExtra(EXTRA_TIMELINE_ID, 0);
            if (timelineId > 0) {
                new TimelineGetTask().execute();
            }
        }

        // TimelineGetTask never sets isAsyncTaskRunning, so this comment fetch starts alongside it
        // when the feed is fetched by id.
        if (timelineId > 0 && !isAsyncTaskRunning) {
            empHeadManager.setTimeLineId(timelineId);
            new CommentGetTask().execute(new Void[]{null});
        }

        // The header's delete button only shows this dialog when parentFeed is set; confirming
        // deletes that feed.
        feedDelDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.feed_delete_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confrim,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                new TimelineDelTask().execute(parentFeed);
                            }
                        }).create();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        HandlerManager.removeHandler(CommentActivity.class.getName());
        // Called on the loader that the rows and the header share.
        imageLoader.finish();
    }

    private final void displayCommentItemDialog(final Comment entity) {

        // 先销毁已经显示的dialog
        if (itemOperationDialog != null) {
            // Only one operation dialog exists at a time; a previous one is closed before a new
            // one is built.
            itemOperationDialog.dismiss();
            itemOperationDialog = null;
        }

        // A comment without a user gets no dialog at all, because the first option needs the
        // user's nickname and id.
        if (entity.getUser() != null) {
            String nickname = entity.getUser().getNickName();
            String[] items;
            // 如果用户登录了，并且评论的人是自己
            if (Memory.mSelf != null && entity.getUser() != null
                    && Memory.mSelf.getId() == entity.getUser().getId()) {
                // 显示删除选项
                items = new String[]{getString(R.string.check_sb_trip, nickname),
                        getString(R.string.reply),
                        getString(R.string.copy),
                        getString(R.string.delete)};
            } else {
                items = new String[]{getString(R.string.check_sb_trip, nickname),
                        getString(R.string.reply),
                        getString(R.string.copy)};
            }

            final DialogInterface.OnClickListener dialogItemClick = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // 先销毁Dialog
                    dialog.dismiss();

                    // The which values follow the order of the items array; 3 (delete) can only
                    // occur when the comment is the logged-in user's own.
                    if (which == 0) {
                        // 查看游记
                        gotoUserTimeline(entity.getUser());
                    } else if (which == 1) {
			  /* 回复 */
                        replyAction(entity);
                    } else if (which == 2) {
			  /* 复制到剪贴板 */
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CommentActivity.CLIPBOARD_SERVICE);
                        clipboard.setText(entity.getContent());
                        // Copying also appends the text to the input box, besides putting it on
                        // the clipboard.
                        inputComment.append(entity.getContent());
                    } else if (which == 3) {
			  /* 删除 */
                        if (!isAsyncTaskRunning) {
                            // The server is told the comment id; on success the row at
                            // currentItemPosition is removed.
                            new CommentDelTask().execute(entity.getId());
                        }
                    }
                }
            };

            itemOperationDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.select_pls)
                    .setNegativeButton(R.string.cancel, null)
                    .setItems(items, dialogItemClick)
                    .show();
        }
    }

    private final void gotoUserTimeline(User user) {
        Bundle bundle = new Bundle();
        bundle.putLong("uid", user.getId());
        this.startActivity(UserTimelineActivity.class.getName(), bundle);
    }

    /**
     * 回复评论
     *
     * @param entity
     */
    private final void replyAction(Comment entity) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("comment", entity);
        this.startActivity(CommentReplyActivity.class.getName(), bundle);
    }

    /**
     * Deletes one comment on the server by its id, shows a progress indicator meanwhile, and drops
     * the row only after a successful result.
     */
    private final class CommentDelTask extends AsyncTask<Long, Void, HttpResult> {

        @Override
        protected HttpResult doInBackground(Long... params) {

            HashMap<String, String> valuePairs = new HashMap<String, String>();
            valuePairs.put("cid", String.valueOf(params[0]));
            Form form = new Form(
                    "/izy/timeline/comment/delete", valuePairs);
            form.setMode(Form.REQUEST_MODE_GET);

            HttpResult result = null;

            try {
                // Any exception leaves result null, so the row stays and no message is shown.
                result = DataCenter.httpRequest(form);
            } catch (Exception e) {
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            isAsyncTaskRunning = true;
            showProgress(R.string.progress_comment_delete);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            hideProgress();

            isAsyncTaskRunning = false;

            if (result != null && result.isSuccess()) {
                adapter.removeItem(currentItemPosition);
            }
        }

    }

    /**
     * Fetches page currentPage of the comments for timelineId and appends it to the adapter; it is
     * the only place totalNumber is taken from the server.
     */
    private final class CommentGetTask extends AsyncTask<Void, Void, CommListResult> {

        @Override
        protected CommListResult doInBackground(Void... params) {

            // Runs off the UI thread, which is why timelineId and currentPage are volatile.
            return DataCenter.getCommentData(timelineId, currentPage);
        }

        @Override
        protected void onPreExecute() {
            isAsyncTaskRunning = true;
            footViewControl.showLoadingStatus();
        }

        @Override
        protected void onPostExecute(CommListResult result) {

            isAsyncTaskRunning = false;
            footViewControl.showMoreStatus();

            // A null result keeps the previous totalNumber; on the first load that is 0, so the
            // footer is removed.
            if (result != null) {

                // 更新评论总数
                totalNumber = result.getTotalNumber();

                // 更新UI
                adapter.addData(result.getList());
            }

            // 已经加载完所有数据，就将FootView去除
            if (totalNumber <= adapter.getCount()) {
                // Example: 25 total with 20 loaded keeps the footer; after page 2 brings 25 of 25,
                // it is removed.
                listView.removeFooterView(footViewControl.getFootView());
            }
            // 如果还没有加载完全的数据，就检查FooterView是否显示
            else if (listView.getFooterViewsCount() == 0) {
                // Re-adds the footer if an earlier pass removed it but the total now exceeds what
                // is loaded.
                listView.addFooterView(footViewControl.getFootView());
            }

        }

    }


    /**
     * Posts the input text as a new comment on timelineId and hands the created comment to the
     * activity's handler.
     */
    private final class CommentPostTask extends AsyncTask<String, Void, HttpResult> {

        @Override
        protected HttpResult doInBackground(String... params) {
            HashMap<String, String> valuePairs = new HashMap<String, String>();
            valuePairs.put("id", String.valueOf(timelineId));
            valuePairs.put("text", params[0]);
            valuePairs.put("_format", "/user=user_s&/to_user=user_s");
            Form form = new Form(
                    "/izy/timeline/comment/post",
                    valuePairs);

            HttpResult result = null;
            try {
                // An exception leaves result null, and then onPostExecute shows no message.
                result = DataCenter.httpRequest(form);
            } catch (Exception e) {
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            isAsyncTaskRunning = true;
            showProgress(R.string.progress_comment_submit);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            hideProgress();

            isAsyncTaskRunning = false;

            if (result != null) {
                if (result.isSuccess()) {
                    // handleMessage casts the result object to Comment, then prepends it and bumps
                    // totalNumber.
                    handler.obtainMessage(0, result.getResult()).sendToTarget();
                    // The input is cleared only once the comment is posted.
                    inputComment.setText("");
                } else if (result.getErrorInfo().getErrNo().equals("105002")) {
                    // One specific error number gets this localized message; any other failure
                    // shows the server's own error text.
                    showErrMsg(R.string.operation_frequently, 3000);
                } else {
                    showErrMsg(result.getErrorInfo().getErrInfo(), 3000);
                }
            }
        }

    }


    /**
     * Deletes the feed from the local cache and the server, then closes this screen and tells the
     * home timeline to drop the item.
     */
    private final class TimelineDelTask extends AsyncTask<TimeLine, Void, Void> {

        @Override
        protected Void doInBackground(TimeLine... params) {
            // 删除本地缓存
            if (params[0].getLocalId() > 0) {
                // Only feeds with a positive local id are in the cache; the DAO is scoped to the
                // logged-in user's id.
                new TimeLineDao(Memory.mSelf.getId()).delete(params[0].getLocalId());
            }

            // 删除远程数据
            if (params[0].getId() > 0) {
                HashMap<String, String> valuePairs = new HashMap<String, String>();
                valuePairs.put("timeline_id", String.valueOf(params[0].getId()));

                Form form = new Form(
                        "/izy/timeline/delete", valuePairs);

                try {
                    // The server response and any exception are ignored, so the screen closes
                    // whether or not the remote delete worked.
                    DataCenter.httpRequest(form);
                } catch (Exception e) {
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            showProgress(R.string.progress_delete);
        }

        @Override
        protected void onPostExecute(Void result) {
            hideProgress();

            CommentActivity.this.backToPreviousActivity();

            // The home timeline is notified only if its handler is currently registered with
            // HandlerManager.
            Handler handler = HandlerManager
                    .getHandler(HomeTimelineActivity.class.getName());
            if (handler != null) {
                handler.obtainMessage(HomeTimelineActivity.WHAT_REMOVE_ITEM, parentFeed).sendToTarget();
            }
        }

    }

    /**
     * Loads the feed for timelineId when only an id was passed, then fills the header and sets
     * delete rights the same way onCreate does for a passed entity.
     */
    private final class TimelineGetTask extends AsyncTask<Void, Void, HttpResult> {

        @Override
        protected HttpResult doInBackground(Void... params) {
            HashMap<String, String> valuePairs = new HashMap<String, String>();
            valuePairs.put("ids", String.valueOf(timelineId));
            valuePairs.put("_format", "/*/user=user_s&/*/spots=spot_s&/*/images/*/_custom=phone_pic,original_pic&"
                    + "/*/comments/*/user=user_s&/*/ext/fuser/*/_custom=id,nickname&/*/ext/spots=spot_s");
            Form form = new Form(
                    "/izy/timeline/get", valuePairs);
            form.setMode(Form.REQUEST_MODE_GET);

            HttpResult result = null;
            try {
                result = DataCenter.httpRequest(form);
            } catch (Exception e) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            if (result != null && result.isSuccess()) {
                try {
                    JSONObject jObj = new JSONObject(result.getResult()
                            .toString());
                    // The response object is keyed by the timeline id as a string, so the feed is
                    // read from that key.
                    parentFeed = (TimeLine) EntityUtil.jSONTOEntity(
                            jObj.getJSONObject(String.valueOf(timelineId)),
                            TimeLine.class);

                    if (parentFeed != null) {
                        commentHead.updateFeedInfo(parentFeed);
                        // 判断删除图标是否应该显示
                        if (parentFeed.getUser() != null && Memory.mSelf != null
                                && parentFeed.getUser().getId() == Memory.mSelf.getId()) {
                            // 显示删除图标
                            empHeadManager.setDeleteAble(true);
                        } else {
                            // 隐藏删除图标
                            empHeadManager.setDeleteAble(false);
                        }
                    }

                } catch (JSONException e) {
                    // On a parse failure the error is logged and the header stays empty; comments
                    // still load through their own task.
                    Log.e("CommmentActivity", "onTimelineGetRequest "
                            + e.getMessage());
                }
            }
        }

    }


}
