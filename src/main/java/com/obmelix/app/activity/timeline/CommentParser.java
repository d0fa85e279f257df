/*
 * Static helpers that render one Comment into existing views. The text helpers leave their view
 * untouched when the comment is null, while the head helper still shows its default image.
 */
package com.obmelix.app.activity.timeline;

import android.widget.ImageView;
import android.widget.TextView;

import com.obmelix.entity.Comment;
import com.obmelix.parser.AsyncImageLoader;
import com.obmelix.parser.HttpImageParser;
import com.obmelix.util.TimeUtil;

final class CommentParser {
    public static void displayCommentContent(TextView view, Comment comment) {
        // With a target user the prefix is cleared. Otherwise the prefix is the author's nickname
        // plus a full-width colon, falling back to a fixed label, so author "Ann" with content
        // "hi" gives "Ann：hi".
        if (comment != null) {
            if (comment.getToUser() != null) {
                view.setText("");
            } else {
                view.setText("Unknown：");
                if (comment.getUser() != null) {
                    view.setText(comment.getUser().getNickName() + "：");
                }
            }
            view.append(comment.getContent());
        }
    }

    public static void displayCommentHead(ImageView view, Comment comment, int defaultImgResId,
            AsyncImageLoader imageLoader) {
        // The default image is set first, so it shows while a load runs or when there is no user.
        // With a loader, the avatar URL travels in the view's tag.
        view.setImageResource(defaultImgResId);

        if (comment != null && comment.getUser() != null) {
            if (imageLoader != null) {
                view.setTag(comment.getUser().getFaceS());
                imageLoader.loadBitmap(view);
            } else {
                HttpImageParser.setImage(view, comment.getUser().getFaceS());
            }
        }
    }

    public static void displayCommentTime(TextView view, Comment comment) {
        if (comment != null) {
            view.setText(TimeUtil.toDateString(comment.getCreateTime()));
        }
    }
}
