/*
 * Lets the user write a reply to one comment and send it. The comment arrives as a serializable
 * intent extra. The send button checks the trimmed text and starts an AsyncTask that posts it to
 * the reply endpoint. When the result arrives on the UI thread, a success closes this screen and
 * notifies the comments screen through the handler registered for it in HandlerManager; a failure
 * shows an error message.
 */
package com.obmelix.app.activity.timeline;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.obmelix.R;
import com.obmelix.app.activity.base.BaseActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.entity.Comment;
import com.obmelix.entity.Form;
import com.obmelix.entity.HttpResult;
import com.obmelix.util.Configer;
import com.obmelix.util.HandlerManager;
import com.obmelix.util.StringUtil;
import com.obmelix.widget.TopBar;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public final class CommentReplyActivity extends BaseActivity {
    /**
     * Intent extra key under which callers pass the Comment being replied to.
     */
    static final String EXTRA_COMMENT = "comment";

    private EditText inputReply;

    /**
     * Read once in onCreate; replyAction sends its id, and the screen leaves when it is absent.
     */
    private Comment comment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.comment_reply);

        TopBar topBar = (TopBar) this.findViewById(R.id.topBar);
        topBar.setTitle(R.string.comment_reply);
        topBar.setRightButtonText(R.string.send);
        topBar.setRightButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                replyAction();
            }
        });

        inputReply = (EditText) findViewById(R.id.inputReply);

        comment = (Comment) this.getIntent().getSerializableExtra(EXTRA_COMMENT);
        // Without a comment there is nothing to reply to, so the screen goes back at once and
        // skips the prefill and keyboard setup.
        if (comment == null) {
            this.backToPreviousActivity();
        } else {
            if (comment.getUser() != null) {
                // Prefills the input with a reply prefix built from the author's nickname. The
                // prefix stays part of the text and counts toward the length check when sending.
                inputReply.setText(getString(R.string.reply_to_sb, comment.getUser().getNickName()));
            }

            // The keyboard opens 1000 ms after creation. The task runs on the Timer's own thread,
            // which ends with it.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    showInputKeyboard();
                    timer.cancel();
                }
            }, 1000);

            mainActivity.setSoftKeyboardState(true);
        }
    }

    private void replyAction() {
        String content = inputReply.getText().toString().trim();
        // The text is trimmed first, so input made only of spaces counts as empty.
        if (content.length() == 0) {
            showErrMsg(R.string.toast_comment_empty, 3000);
            return;
        }
        // Length is measured with StringUtil.chineseLength, not String.length, before it is
        // compared with the feed content limit.
        if (StringUtil.chineseLength(content) > Configer.FEED_CONTENT_LENGTH_LIMIT) {
            showErrMsg(R.string.text_limit_140, 3000);
            return;
        }

        // The comment id is fixed when the task is created; the text is the single execute
        // argument, read back as str[0].
        new CommentReplyTask(comment.getId()).execute(content);
    }

    private final class CommentReplyTask extends AsyncTask<String, Void, HttpResult> {
        /**
         * Set in the constructor, read on the background thread, and zeroed once the result has
         * arrived.
         */
        private volatile long commentId;

        public CommentReplyTask(long commentId) {
            this.commentId = commentId;
        }

        @Override
        protected HttpResult doInBackground(String... str) {
            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("cid", String.valueOf(commentId));
            params.put("text", str[0]);
            params.put("_format", "/user=user_s&/to_user=user_s");

            Form form = new Form("/izy/timeline/comment/reply", params);
            HttpResult result = null;
            // Any exception from the request leaves result null, which onPostExecute reports as no
            // connection.
            try {
                result = DataCenter.httpRequest(form);
            } catch (Exception e) {}
            return result;
        }

        @Override
        protected void onPreExecute() {
            showProgress(R.string.progress_comment_reply);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            hideProgress();
            commentId = 0;
            // Only a success closes the screen and posts a message with what 0 and the result
            // object; a failure is shown and the typed reply stays.
            if (result != null && result.isSuccess()) {
                backToPreviousActivity();
                Handler handler = HandlerManager.getHandler(CommentActivity.class.getName());
                if (handler != null)
                    handler.obtainMessage(0, result.getResult()).sendToTarget();
            } else {
                showErrMsg(result == null ? getString(R.string.no_connect) : result.getErrorInfo().getErrInfo(), 3000);
            }
        }
    }

}
