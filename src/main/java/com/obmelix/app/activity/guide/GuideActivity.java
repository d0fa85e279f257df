/*
 * Shows a four-page swipe guide and, from its last page, routes the user onward. onCreate gives a
 * ViewPager a GuideAdapter and registers this activity as its listener, so onPageSelected keeps
 * the indicator row in pageView in step with the visible page. The adapter inflates the last page,
 * attaching btnClick and capturing ckbShare there. btnClick reads the shared Memory login state
 * and asks MainActivity's handler to open either the home timeline or the welcome screen.
 */
package com.obmelix.app.activity.guide;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.app.activity.MainActivity;
import com.obmelix.app.activity.WelcomeActivity;
import com.obmelix.app.activity.timeline.HomeTimelineActivity;
import com.obmelix.dataaccess.Memory;
import com.obmelix.util.HandlerManager;

/**
 * 引导类
 * 
 */
public final class GuideActivity extends Activity implements OnPageChangeListener {
    private Context       mContext;

    private ViewGroup     pageView;
    private CheckBox      ckbShare;
    /**
     * Bind info equal to this string, or empty, means no accounts are bound, so the share checkbox
     * on the last page is hidden.
     */
    private final static String EMPTY_BIND= "[]";
    private final SharePusher sharePusher = new SharePusher();

    /**
     * Only attached to the access button on the last page, which is inflated in the same step that
     * assigns ckbShare, so ckbShare is set whenever this runs.
     */
    private final OnClickListener btnClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Handler handler = HandlerManager.getHandler(MainActivity.class
                    .getName());
            // message codes are interpreted by MainActivity's handler
            if (Memory.token.length() > 0 && Memory.mSelf != null) {
                // The box is INVISIBLE when nothing is bound, so a user with no bound accounts
                // never triggers a share even if the box is checked.
                if (ckbShare.getVisibility() == View.VISIBLE
                        && ckbShare.isChecked()) {
                    sharePusher.submit(Memory.shareText);
                }

                // Assumes this activity is hosted inside MainActivity; the cast fails if it runs
                // on its own.
                MainActivity mainActivity = (MainActivity) getParent();
                mainActivity.removeActivityHistory();
                handler.obtainMessage(MainActivity.SWITCH_ACTIVITY,
                        HomeTimelineActivity.class.getName()).sendToTarget();
                System.gc();
            } else {
                // A missing token or self user sends the user to the welcome screen, using a
                // different message code than the logged-in branch.
                handler.obtainMessage(MainActivity.START_NEW_AND_CLOSE_CURRENT,
                        WelcomeActivity.class.getName()).sendToTarget();
                System.gc();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        System.gc();

        setContentView(R.layout.guide);

        this.pageView = (ViewGroup) super.findViewById(R.id.page);
        ViewPager viewPager = (ViewPager) super.findViewById(R.id.view_pager);
        viewPager.setAdapter(new GuideAdapter());
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Every indicator but the selected one gets the normal background and hidden, cleared text.
     */
    @Override
    public void onPageSelected(int position) {
        int size = pageView.getChildCount();
        for (int i = 0; i < size; i++) {
            LinearLayout ll = (LinearLayout) pageView.getChildAt(i);
            TextView tv = (TextView) ll.getChildAt(0);
            if (i == position) {
                ll.setBackgroundResource(R.drawable.np_over);
                tv.setVisibility(View.VISIBLE);
                // Numbers are 1-based, e.g. position 2 displays "3"; the trailing empty string
                // turns the sum into text.
                tv.setText(position + 1 + "");
            } else {
                ll.setBackgroundResource(R.drawable.np_normal);
                tv.setVisibility(View.GONE);
                tv.setText("");
            }
        }
    }

    /**
     * 引导页适配器
     * 
     * 
     */
    class GuideAdapter extends PagerAdapter {
        /**
         * Must match the cases in instantiateItem; a position with no case leaves contentView
         * null.
         */
        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so the two match only when
            // they are the same view.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View contentView = null;

            switch (position) {
            case 0:
                contentView = new View(mContext);
                contentView.setBackgroundResource(R.drawable.p1);
                break;

            case 1:
                contentView = new View(mContext);
                contentView.setBackgroundResource(R.drawable.p2);
                break;

            case 2:
                contentView = new View(mContext);
                contentView.setBackgroundResource(R.drawable.p3);
                break;
            case 3:
                contentView = View.inflate(GuideActivity.this,
                        R.layout.guide_page4, null);
                contentView.findViewById(R.id.access_btn).setOnClickListener(
                        btnClick);
                ckbShare = (CheckBox) contentView
                        .findViewById(R.id.check_share);
                // Decided each time this page is instantiated, so it reflects Memory.bindInfo at
                // that moment.
                if(EMPTY_BIND.equals(Memory.bindInfo) || Memory.bindInfo.length()==0){
                    ckbShare.setVisibility(View.INVISIBLE);
                }else{
                    ckbShare.setVisibility(View.VISIBLE);
                }               

                break;
            }
            container.addView(contentView);
            return contentView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key object is the page view, so it is removed directly.
            container.removeView((View) object);
            Log.d("destroyItem", container.getChildCount() + "");
        }
    }
}
