/*
 * Builds and fills the header view shown above one timeline entry's comments. The constructor
 * inflates the layout once and caches its child views. It also sizes the pin icon, crops a
 * placeholder picture and hands the picture width to TimelineParser through a static call.
 * setImageLoader should be called before updateFeedInfo, so the author avatar gets a loader.
 * updateFeedInfo can then be called again for each new entry: it resets the optional views and
 * lets TimelineParser fill the title, content, picture and time according to the entry's type.
 */
package com.obmelix.app.activity.timeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.TimeLine;
import com.obmelix.parser.AsyncImageLoader;
import com.obmelix.util.ImageUtil;
import com.obmelix.widget.HeadView;

final class CommentHeadManager {
    private final View headView;

    private final HeadView ivHead;
    private final ImageView ivType;
    private final TextView  txtTitle;
    private final ImageView ivPic;
    private final TextView  txtTime;
    private final ImageView ivContentPrefix;
    private final TextView  txtContent;

    private final Drawable locationAt;
    /**
     * Type names loaded from a string array resource, passed to TimelineParser only for the
     * default header text.
     */
    private final String[] timeline_type_entities;

    /**
     * Placeholder picture, already cropped to the content width; it is set on the picture view at
     * the start of every update.
     */
    private Bitmap defaultPic;

    /**
     * Stays null until setImageLoader is called; it is passed through unchanged to the avatar
     * loading in updateFeedInfo.
     */
    private AsyncImageLoader imageLoader;

    public CommentHeadManager(Context context) {
        headView = View.inflate(context, R.layout.comment_head_feed, null);

        ivHead = (HeadView) headView.findViewById(R.id.ivHead);
        ivHead.setDefaultImg(R.drawable.head_60_bg, R.drawable.head_60_mask_timeline,
                R.drawable.head_60_shadow);

        ivType = (ImageView) headView.findViewById(R.id.ivType);
        txtTitle = (TextView) headView.findViewById(R.id.txtHead);
        ivPic = (ImageView) headView.findViewById(R.id.ivPic);
        txtTime = (TextView) headView.findViewById(R.id.txtTime);
        ivContentPrefix = (ImageView) headView.findViewById(R.id.ivContentPrefix);
        txtContent = (TextView) headView.findViewById(R.id.txtContent);

        timeline_type_entities = context.getResources().getStringArray(R.array.entities_timeline_type);
        locationAt = context.getResources().getDrawable(R.drawable.icon_pin_red);
        // A Drawable draws nothing until it has bounds, so the pin is sized to its intrinsic width
        // and height before TimelineParser receives it.
        locationAt.setBounds(0, 0, locationAt.getIntrinsicWidth(), locationAt.getIntrinsicHeight());

        float dpScale = context.getResources().getDisplayMetrics().density;
        // The content picture width is the screen width minus 108dp. For example, density 2.0 and
        // a 720 px screen give an offset of 216.5 and a picSize of (int) 503.5 = 503.
        final float offset = 108 * dpScale + 0.5f;
        int picSize = (int) (Memory.screenWidth - offset);
        defaultPic = BitmapFactory.decodeResource(context.getResources(), R.drawable.tlpic_bg);
        defaultPic = ImageUtil.getCenterDropImage(defaultPic, picSize, -1);

        // The width goes to TimelineParser through a static call rather than to this instance's
        // views.
        TimelineParser.setContentImageWidth(picSize);
    }

    public View getHeadView() {
        return headView;
    }

    public void setImageLoader(AsyncImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void updateFeedInfo(TimeLine entity) {
        /* set user head image */
        TimelineParser.setAuthorHeadImg(ivHead.getHead(), entity, R.drawable.head_60_bg, imageLoader);

        // Content text, prefix icon and picture are hidden, and the picture is reset to the
        // placeholder, before the type switch. Otherwise a previous entry's content would stay
        // visible when the new type fills only the title.
        ivContentPrefix.setVisibility(View.GONE);
        txtContent.setVisibility(View.GONE);
        ivPic.setImageBitmap(defaultPic);
        ivPic.setVisibility(View.GONE);

        /* set type icon */
        TimelineParser.setTypeIcon(ivType, entity);

        /* set content */
        switch (entity.getType()) {
            case 8:
                /* extend timeline template */
                TimelineParser.displagExtYoujiTitle(entity, txtTitle);
                TimelineParser.setContentText(entity.getContent(), txtContent, ivContentPrefix);
                TimelineParser.setAsyncTimelineImage(ivPic, entity.getImagesPhonePicUrl());
                break;
            case 9:
                /* extend timeline template */
                TimelineParser.displayExtFollow(entity, txtTitle);
                break;
            case 11:// extend timeline template
                TimelineParser.displayExtSpotsWantTo(entity, txtTitle);
                break;
            case 10:// extend timeline template
                TimelineParser.displayExtSpotsGoBefore(entity, txtTitle);
                break;
            case 12:// extend timeline template
                TimelineParser.displayExtHeadEdit(entity, txtTitle);
                break;
            case 13:// extend timeline template
                TimelineParser.displayExtBgEdit(entity, txtTitle);
                break;
            default:
                TimelineParser.setTimelineHeadText(entity, txtTitle, timeline_type_entities, locationAt);
                TimelineParser.setContentText(entity.getContent(), txtContent, ivContentPrefix);
                TimelineParser.setAsyncTimelineImage(ivPic, entity.getImagesPhonePicUrl());
                break;
        }

        /* set post time */
        TimelineParser.displayCreateTime(entity, txtTime);
    }

}
