/*
 * Base screen for a scrolling timeline list whose subclasses supply the list header, paging of
 * older entries and full reloads, while this class owns the adapter, the footer, the loading views
 * and the per-item popup. Subclasses start their own async load in timelineTask and bracket it
 * with setListLoadingStatus and then setListMoreStatus or setListEmptyStatus; those calls set and
 * clear isAsynctaskRunning, which the footer click checks so that only one load runs at a time.
 * Touching, scrolling, pausing, destroying and the bloom button all close the popup. Every
 * navigation helper cancels timelineTask before it leaves the screen.
 */
package com.obmelix.app.activity.timeline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.obmelix.R;
import com.obmelix.app.activity.FootViewController;
import com.obmelix.app.activity.base.BaseActivity;
import com.obmelix.app.activity.signin.SignInActivity;
import com.obmelix.app.activity.timeline.EmpPopupManager.OnDelBtnClickListener;
import com.obmelix.app.activity.timeline.TimelineAdapter.OnTimelineItemClickListener;
import com.obmelix.app.activity.web.YoujiActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.HttpResult;
import com.obmelix.entity.Spot;
import com.obmelix.entity.TimeLine;
import com.obmelix.entity.Tourist;
import com.obmelix.entity.User;
import com.obmelix.parser.AsyncImageLoader;
import com.obmelix.parser.TouristsParser;
import com.obmelix.widget.BloomButton;
import com.obmelix.widget.BloomButton.OnBloomButtonCallback;
import com.obmelix.widget.LoadingPoints;
import com.obmelix.widget.TopBar;

import java.util.ArrayList;

abstract class TimelineActivity extends BaseActivity {

    /**
     * True between setListLoadingStatus and the matching setListMoreStatus or setListEmptyStatus;
     * while set, footer clicks are ignored.
     */
    protected boolean isAsynctaskRunning;

    /**
     * Only one feed dialog is kept; each showFeedDialog dismisses the previous one before building
     * a new one.
     */
    private Dialog feedDialog;

    protected TopBar topBar;

    private TimelineAdapter timelineAdapter;

    private ListView timelineList;

    protected AsyncImageLoader imageLoader = new AsyncImageLoader();

    private EmpPopupManager popupManager;

    private FootViewController footViewControl;

    /**
     * Adapter position of the item the popup was last opened for; the delete callback reads it
     * later, so it must still point at that item when the button is pressed.
     */
    private int empPopupPosition;

    /**
     * Mirrors the last value passed to setContentVisible; subclasses can read it.
     */
    protected boolean isContentVisible = true;

    private ViewGroup contentLayout;

    private ViewGroup loadingLayout;

    private LoadingPoints loadingPoints;

    private ImageView loadingIcon;

    protected Animation loadingAnimation;

    /**
     * Assigned by subclasses; navigation and showLoginDialog cancel it with cancel(true), which
     * also interrupts its worker thread.
     */
    protected AsyncTask<Long, Void, HttpResult> timelineTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timeline);

        // A linear interpolator makes the loaded rotation turn at a constant speed instead of
        // easing in and out.
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.reload_rotate);
        loadingAnimation.setInterpolator(new LinearInterpolator());

        topBar = (TopBar) findViewById(R.id.topBar);
        // Tapping the top bar jumps the list back to its first row.
        topBar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                scrollListToFirstItem();
            }
        });

        BloomButton bb = (BloomButton) findViewById(R.id.bloom);
        bb.setOnBloomButtonCallback(bloomBtnCallback);
        popupManager = new EmpPopupManager(this);
        popupManager.setOnDelBtnClickListener(new OnDelBtnClickListener() {

            @Override
            public void onDelBtnClick() {
                // The entity is fetched before the adapter removes it; in the reverse order the
                // position would already hold the next item and the wrong entry would leave
                // DataCenter.
                DataCenter.removeTimelineItem(getAdapterEntity(empPopupPosition));
                timelineAdapter.removeItem(empPopupPosition);
            }

            @Override
            public void onNoLoginNotice() {
                // The popup is closed before the login dialog opens so the two never show
                // together.
                popupManager.destory();
                showLoginDialog();
            }
        });

        footViewControl = new FootViewController(this);
        footViewControl.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignores taps while a load is in flight, so repeated taps cannot start parallel
                // requests.
                if (isAsynctaskRunning) return;

                // With items present the footer pages backwards from the last (oldest shown)
                // entry; with an empty list it falls back to a full reload.
                if (timelineAdapter.getCount() > 0) {
                    TimeLine entity = timelineAdapter.getItem(timelineAdapter.getCount() - 1);
                    loadPreviousTimelineData(entity);
                } else {
                    reloadTimelineData();
                }
            }
        });
        timelineList = (ListView) findViewById(R.id.timelineList);
        // Header and footer are added before setAdapter, which older ListView versions require;
        // the header therefore sits at list position 0.
        timelineList.addHeaderView(createListHeadView());
        timelineList.addFooterView(footViewControl.getFootView());
        timelineAdapter = new TimelineAdapter(this);
        timelineAdapter.setImageLoader(imageLoader);
        timelineList.setAdapter(timelineAdapter);

        timelineList.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list closes the popup; returning false leaves the touch to the
                // list, so scrolling and item clicks still work.
                popupManager.destory();
                return false;
            }
        });


        timelineList.setOnScrollListener(onScrollListener);

        contentLayout = (ViewGroup) findViewById(R.id.contentLayout);
        loadingLayout = (ViewGroup) findViewById(R.id.loadingLayout);

        loadingPoints = (LoadingPoints) findViewById(R.id.loadingPoints);
        loadingPoints.setPointResources(R.drawable.icon_iball, R.drawable.ball_over);

        loadingIcon = (ImageView) findViewById(R.id.loadingIcon);
        loadingIcon.setVisibility(View.GONE);
    }

    /**
     * Bloom button: an item click closes the popup, then opens the login dialog when the token is
     * empty, SignInActivity when Memory.submit_timeline_type is 1, otherwise SubmitActivity.
     * Expanding also closes the popup.
     */
    private final OnBloomButtonCallback bloomBtnCallback = new OnBloomButtonCallback() {

        @Override
        public void onItemClick() {
            popupManager.destory();
            if (Memory.token.length() == 0)
                showLoginDialog();
            else if (Memory.submit_timeline_type == 1) startActivity(SignInActivity.class.getName());
            else startActivity(SubmitActivity.class.getName());
        }

        @Override
        public void onExpand() {
            popupManager.destory();
        }

        @Override
        public void onCollapse() {}
    };

    private final OnScrollListener onScrollListener = new OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {

            popupManager.destory();

            // Because the header is list position 0, a first visible position above 0 means it has
            // fully scrolled off; for example, firstVisibleItem 2 calls onListHeadViewScrollOut, 0
            // calls onListHeadViewScrollIn.
            if (firstVisibleItem > 0) {
                onListHeadViewScrollOut();
            } else {
                onListHeadViewScrollIn();
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}
    };

    /**
     * Hooks called on every scroll event, not only on changes, so overrides should tolerate
     * repeated calls.
     */
    protected void onListHeadViewScrollOut() {}

    protected void onListHeadViewScrollIn() {}

    protected abstract View createListHeadView();

    protected abstract void loadPreviousTimelineData(TimeLine entity);

    protected abstract void reloadTimelineData();

    @Override
    protected void onDestroy() {
        // Popup and loading points are stopped before the activity's teardown, and the image
        // loader is finished last.
        popupManager.destory();
        loadingPoints.stopLoading();
        super.onDestroy();
        imageLoader.finish();
    }

    @Override
    protected void onPause() {
        popupManager.destory();
        super.onPause();
    }

    protected final void scrollListToFirstItem() {
        timelineList.setSelectionFromTop(0, 0);
    }

    protected final void removeFeed(TimeLine entity) {
        timelineAdapter.removeItem(entity);
    }

    /**
     * Marks a load as running and shows the footer's loading state; the spinning icon appears only
     * when the list already has items.
     */
    protected final void setListLoadingStatus() {
        isAsynctaskRunning = true;

        footViewControl.showLoadingStatus();

        if (timelineAdapter.getCount() > 0) {
            loadingIcon.setVisibility(View.VISIBLE);
            // One full turn about the icon's centre every 1200 ms, repeated without end until
            // setListMoreStatus or setListEmptyStatus clears it.
            RotateAnimation rAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rAnim.setDuration(1200);
            rAnim.setInterpolator(new LinearInterpolator());
            rAnim.setRepeatCount(Animation.INFINITE);
            loadingIcon.setAnimation(rAnim);
            rAnim.startNow();
        }
    }

    /**
     * Ends a load: clears the busy flag and stops the icon. The footer offers more when items
     * exist, or a reload prompt built from name when the list is empty.
     */
    protected final void setListMoreStatus(String name) {
        isAsynctaskRunning = false;
        loadingIcon.clearAnimation();
        loadingIcon.setVisibility(View.GONE);

        if (timelineAdapter.getCount() > 0) {
            footViewControl.showMoreStatus();
        } else {
            footViewControl.showReloadStatus(name);
        }
    }

    /**
     * Ends a load with the footer's empty state showing text, whatever the list holds.
     */
    protected final void setListEmptyStatus(String text) {
        isAsynctaskRunning = false;
        loadingIcon.clearAnimation();
        loadingIcon.setVisibility(View.GONE);

        footViewControl.showEmptyStatus(text);
    }

    protected final void setShowUserFaceInList(boolean showUserFace) {
        timelineAdapter.setShowUserFace(showUserFace);
    }

    /**
     * Toggle: tapping the item whose popup is already showing closes it; any other tap opens a
     * popup for the new position.
     */
    protected final void showPopupEmpWindow(int position, View view) {
        if (empPopupPosition != position || !popupManager.isShowing()) {
            TimeLine item = getAdapterEntity(position);

            // A null item or one with id 0 gets a three second toast instead of a popup.
            if (item == null || item.getId() == 0) {
                showErrMsg(R.string.toast_sending_no_emp, 3000);
                return;
            }

            empPopupPosition = position;

            // The old popup is closed before the new one is shown, and deletability is set after
            // showing.
            popupManager.destory();
            popupManager.showInViewGroup(item.getId(), item.getViewCount(), view);
            // Delete is allowed only when the token is non-empty, the own user is known, the
            // item's author id equals the own id and the item id is positive; any missing piece
            // disables it.
            if (Memory.token.length() > 0 && Memory.mSelf != null && item.getUser() != null
                    && item.getUser().getId() == Memory.mSelf.getId() && item.getId() > 0) {
                popupManager.setDeleteAble(true);
            } else {
                popupManager.setDeleteAble(false);
            }
        } else {
            popupManager.destory();
        }
    }

    protected final void hidePopupEmpWindow() {
        popupManager.destory();
    }

    protected final void showLoginDialog() {
        if (timelineTask != null) timelineTask.cancel(true);
        mainActivity.showLoginDialog();
    }

    protected final TimeLine getAdapterEntity(int position) {
        return timelineAdapter.getItem(position);
    }

    protected final void setTimelineAdapterCallback(OnTimelineItemClickListener event) {
        timelineAdapter.setOnTimelineItemClickListener(event);
    }

    /**
     * true fades the loading layer out and shows the content only when the fade ends; false swaps
     * to the loading layer at once and starts the loading points.
     */
    protected final void setContentVisible(boolean visible) {

        isContentVisible = visible;

        if (visible) {

            Animation alphaOut = AnimationUtils.loadAnimation(this, R.anim.alpha_out);
            alphaOut.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The loading layer is hidden and its animation cleared before the content
                    // appears, so the two layers never show together.
                    loadingLayout.setVisibility(View.GONE);
                    loadingLayout.clearAnimation();
                    contentLayout.setVisibility(View.VISIBLE);
                }
            });

            loadingPoints.stopLoading();
            loadingLayout.startAnimation(alphaOut);

        } else {

            contentLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);

            loadingPoints.startLoading();
        }
    }

    /**
     * The task is cancelled and the popup closed even when spot is null; only the launch is
     * skipped.
     */
    protected final void gotoDestTimeline(final Spot spot) {
        if (timelineTask != null) timelineTask.cancel(true);

        popupManager.destory();
        if (spot != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("spot", spot);
            startActivity(DestTimeLineActivity.class.getName(), bundle);
        }
    }

    /**
     * Unlike the User overload, this one opens the user timeline without checking the token.
     */
    protected final void gotoUserTimeline(final Tourist tourist) {
        if (timelineTask != null) timelineTask.cancel(true);

        popupManager.destory();
        if (tourist != null) {
            Bundle bundle = new Bundle();
            bundle.putLong("uid", tourist.getUid());
            startActivity(UserTimelineActivity.class.getName(), bundle);
        }
    }

    /**
     * Needs a non-empty token; otherwise shows the login dialog. A null user opens nothing.
     */
    protected final void gotoUserTimeline(final User user) {
        if (timelineTask != null) timelineTask.cancel(true);

        popupManager.destory();
        if (Memory.token.length() == 0) showLoginDialog();
        else if (user != null) {
            Bundle bundle = new Bundle();
            bundle.putLong("uid", user.getId());
            startActivity(UserTimelineActivity.class.getName(), bundle);
        }
    }

    /**
     * Checks run in order: empty token opens login, then a null entity or id 0 shows a toast, and
     * only then CommentActivity opens.
     */
    protected final void gotoCommentActivity(final TimeLine entity) {
        if (timelineTask != null) timelineTask.cancel(true);

        popupManager.destory();
        if (Memory.token.length() == 0) showLoginDialog();
        else if (entity == null || entity.getId() == 0) showErrMsg(R.string.toast_sending_no_comment,
                3000);
        else {
            Bundle bundle = new Bundle();
            bundle.putSerializable("timeline_entity", entity);
            startActivity(CommentActivity.class.getName(), bundle);
        }
    }

    /**
     * Hands the entity's phone-size picture URLs to the main activity's picture viewer.
     */
    protected final void gotoPicActivity(final TimeLine entity) {
        if (timelineTask != null) timelineTask.cancel(true);

        popupManager.destory();
        mainActivity.showUrlPicture(entity.getImagesPhonePicUrl());
    }

    /**
     * Opens the web page for the entry's related id, passed as a string extra, with the entry
     * content as the title; entries with id 0 are skipped.
     */
    protected final void gotoYoujiWebActivity(TimeLine entity) {
        if (timelineTask != null) timelineTask.cancel(true);

        if (entity != null && entity.getId() != 0) {
            long youjiId = entity.getRelId();

            startActivity(new Intent(this, YoujiActivity.class)
                    .putExtra("youji_id", String.valueOf(youjiId))
                    .putExtra("title", entity.getContent()));
        }
    }

    /**
     * Row 0 stands for the spot and row n for tourists.get(n - 1), so the second row opens the
     * first tourist's timeline.
     */
    protected final void showFeedDialog(String title, final Spot spot,
            final ArrayList<Tourist> tourists) {
        if (feedDialog != null) {
            feedDialog.dismiss();
            feedDialog = null;
        }

        final String[] items = TouristsParser.getTouristsGroup(spot.getName(), tourists);
        feedDialog = new AlertDialog.Builder(this).setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == 0) gotoDestTimeline(spot);
                        else gotoUserTimeline(tourists.get(which - 1));
                    }
                }).show();
    }

    /**
     * Requires a non-empty token. Here rows map straight to tourists, row n opening
     * tourists.get(n).
     */
    protected final void showFeedDialog(String title, final ArrayList<Tourist> tourists) {
        if (Memory.token.length() == 0) {
            showLoginDialog();
            return;
        }

        if (feedDialog != null) {
            feedDialog.dismiss();
            feedDialog = null;
        }

        final String[] items = TouristsParser.getTouristsGroup(tourists);
        feedDialog = new AlertDialog.Builder(this).setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if (timelineTask != null) timelineTask.cancel(true);

                        gotoUserTimeline(tourists.get(which));
                    }
                }).show();
    }

    /**
     * An empty list changes nothing and skips the adapter refresh.
     */
    protected final void addTimelineData(ArrayList<TimeLine> data) {
        if (data.size() > 0) {
            timelineAdapter.addData(data);
            timelineAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the adapter's data and refreshes it, even when the new list is empty.
     */
    protected final void setTimelineData(ArrayList<TimeLine> data) {
        timelineAdapter.setData(data);
        timelineAdapter.notifyDataSetChanged();
    }

    /**
     * Passes a single item to the adapter's addData and refreshes the list.
     */
    protected final void addItemToListTop(TimeLine item) {
        timelineAdapter.addData(item);
        timelineAdapter.notifyDataSetChanged();
    }

    protected final boolean isAdapterEmpty() {
        return timelineAdapter.getCount() == 0;
    }
}
