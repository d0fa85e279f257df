/*
 * Shows timeline entries for one destination spot, using the list, paging and navigation hooks of
 * TimelineActivity. Every load in this class goes through TimeLineTask. An argument of -1 reloads
 * the newest page and replaces the list, while a positive entry id loads older entries and appends
 * them. There are two filter bars, one in the list head and one pinned bar shown once the head
 * scrolls out. The filter chosen in either bar is kept in a shared field that the background
 * request reads. Item clicks on type 8 entries go to gotoYoujiWebActivity from every click target;
 * other types act per target.
 */
package com.obmelix.app.activity.timeline;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.app.activity.friend.NearByFriendActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.entity.HttpResult;
import com.obmelix.entity.Spot;
import com.obmelix.entity.TimeLine;
import com.obmelix.entity.TimelineListResult;
import com.obmelix.entity.Tourist;
import com.obmelix.parser.TouristsParser;
import com.obmelix.widget.DestTimelineFilter;

import java.util.ArrayList;

/**
 * 基于目的地的timeline信息列表
 */
public final class DestTimeLineActivity extends TimelineActivity {
    /**
     * Intent extra key for the Spot shown here; onCreate reads it and uses its name without a null
     * check.
     */
    public static final String EXTRA_SPOT = "spot";

    private Spot spot;
    /**
     * Suffix appended to the nearby-people count in the head view.
     */
    private String strPeopleAtSuffix;

    private View ivReload;
    private ImageView ivBg;

    private TextView tvPeopleAt;
    /**
     * Volatile because the UI thread writes it on a filter change and the task's background thread
     * reads it. It stays empty until a filter is chosen.
     */
    private volatile String strFilter = "";

    /**
     * Pinned filter bar from the activity layout, shown or hidden by the head scroll hooks.
     */
    private DestTimelineFilter filter;
    private DestTimelineFilter headFilter;

    /**
     * Both filter bars share this listener, and each is updated with the chosen filter, so both
     * show the same selection. The list then scrolls to the top and reloads the newest page with
     * the new filter.
     */
    private final DestTimelineFilter.OnFilterChangeListener onFilterSet = new DestTimelineFilter.OnFilterChangeListener() {

        @Override
        public void onFilterChange(String filter) {
            DestTimeLineActivity.this.filter.updateItemStatus(filter);
            headFilter.updateItemStatus(filter);

            strFilter = filter;
            scrollListToFirstItem();
            new TimeLineTask().execute(-1L);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spot = (Spot) this.getIntent().getSerializableExtra(EXTRA_SPOT);
        topBar.setTitle(spot.getName());

        strPeopleAtSuffix = this.getString(R.string.dest_str1);
        filter = (DestTimelineFilter) findViewById(R.id.filter);
        filter.setOnFilterChangeListener(onFilterSet);

        // For a type 8 entry every click target goes to gotoYoujiWebActivity. For other types each
        // target has its own action or none.
        setTimelineAdapterCallback(new TimelineAdapter.OnTimelineItemClickListener() {

            @Override
            public void onTitleClick(int position) {
                TimeLine entity = getAdapterEntity(position);
                if (entity.getType() == 8) {
                    gotoYoujiWebActivity(entity);
                } else {
                    // Parses the entry's tourists with the "local" argument. The dialog, with its
                    // fixed title, opens only when at least one tourist results.
                    ArrayList<Tourist> tourists = TouristsParser.getTouristsArray(entity.getTourists(),
                            "local");
                    if (tourists.size() > 0) {
                        showFeedDialog("执行操作", tourists);
                    }
                }
            }

            @Override
            public void onContentPicClick(int position) {
                TimeLine entity = getAdapterEntity(position);
                final int type = entity.getType();
                // Type 8 goes to gotoYoujiWebActivity, types 3 and 4 open the picture screen, and
                // any other type ignores a picture click.
                if (type == 8) {
                    gotoYoujiWebActivity(entity);

                } else if (type == 4 || type == 3) {
                    gotoPicActivity(getAdapterEntity(position));
                }
            }

            @Override
            public void onContentTxtClick(int position) {
                TimeLine entity = getAdapterEntity(position);
                // Only type 8 reacts to a text click.
                if (entity.getType() == 8) {
                    gotoYoujiWebActivity(entity);

                }
            }

            @Override
            public void onViewBtnClick(int position, View v) {
                TimeLine entity = getAdapterEntity(position);
                if (entity.getType() == 8) {
                    gotoYoujiWebActivity(entity);
                } else {
                    showPopupEmpWindow(position, v);
                }
            }

            @Override
            public void onCommentClick(int position) {
                TimeLine entity = getAdapterEntity(position);
                if (entity.getType() == 8) {
                    gotoYoujiWebActivity(entity);
                } else {
                    gotoCommentActivity(entity);
                }
            }

            @Override
            public void onHeadPicClick(int position) {
                TimeLine entity = getAdapterEntity(position);
                if (entity.getType() == 8) {
                    gotoYoujiWebActivity(entity);
                } else {
                    gotoUserTimeline(entity.getUser());
                }
            }

            @Override
            public void onBackgroundClick(int position) {
                TimeLine entity = getAdapterEntity(position);
                if (entity.getType() == 8) {
                    gotoYoujiWebActivity(entity);
                } else {
                    gotoUserTimeline(entity.getUser());
                }
            }
        });

        // The first load runs after the item callback is set; -1 asks for the newest page.
        reloadTimelineData();
    }

    @Override
    protected void onGestureToLeftBtn() {
        backToPreviousActivity();
    }

    @Override
    protected View createListHeadView() {
        View v = View.inflate(this, R.layout.timeline_head_dest, null);
        ivBg = (ImageView) v.findViewById(R.id.ivBg);
        ivReload = v.findViewById(R.id.ivReload);
        ivReload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The reload icon animates from a task's onPreExecute until its onPostExecute, so
                // a tap during that time starts no second request.
                if (v.getAnimation() == null) {
                    new TimeLineTask().execute(-1L);
                }
            }
        });

        v.findViewById(R.id.peopleAtLayout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("spot", spot);
                // Opens the nearby-friends screen with this spot stored under the key "spot".
                startActivity(NearByFriendActivity.class.getName(), bundle);
            }
        });
        tvPeopleAt = (TextView) v.findViewById(R.id.tvPeopleAt);

        headFilter = (DestTimelineFilter) v.findViewById(R.id.headFilter);
        headFilter.setOnFilterChangeListener(onFilterSet);

        return v;
    }

    @Override
    protected void reloadTimelineData() {
        new TimeLineTask().execute(-1L);
    }

    @Override
    protected void loadPreviousTimelineData(TimeLine lastEntity) {
        // An id of 0 or less starts no request. The task decides between appending and replacing
        // with maxId > 0, so such an id could not page back anyway.
        if (lastEntity.getId() > 0) {
            new TimeLineTask().execute(lastEntity.getId());
        }
    }

    @Override
    protected void onListHeadViewScrollOut() {
        // Guards against scroll calls that arrive before onCreate has assigned filter.
        if (filter != null) {
            filter.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onListHeadViewScrollIn() {
        if (filter != null) {
            filter.setVisibility(View.GONE);
        }
    }

    private final class TimeLineTask extends AsyncTask<Long, Void, HttpResult> {
        /**
         * Holds this run's argument: -1 for a reload, otherwise the entry id to page back from.
         * onPostExecute reads it to choose append or replace.
         */
        private volatile long maxId = -1;

        @Override
        protected HttpResult doInBackground(Long... arg) {
            maxId = arg[0];
            // Reads spot and strFilter when the request is built, so a filter changed during the
            // request only affects the next one.
            return DataCenter.getDestinationTimeLine(spot.getId(), maxId, strFilter);
        }

        @Override
        protected void onPreExecute() {
            // Starting the animation here marks a load in progress for the reload button's check.
            ivReload.startAnimation(loadingAnimation);
            setListLoadingStatus();
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            ivReload.clearAnimation();
            // A null result shows no message and keeps the current list; only the footer is
            // restored.
            if (result == null) {
                setListMoreStatus(getString(R.string.name_timeline_spot, spot.getName()));

            } else if (!result.isSuccess()) {
                showErrMsg(result.getErrorInfo().getErrInfo(), 3000);
                setListMoreStatus(getString(R.string.name_timeline_spot, spot.getName()));

            } else {
                TimelineListResult listResult = (TimelineListResult) result.getResult();
                // Only a positive maxId appends; -1 replaces the whole list with the returned
                // page.
                if (maxId > 0) {// load previous timeline data
                    addTimelineData(listResult.getList());
                    setListMoreStatus(getString(R.string.name_timeline_spot, spot.getName()));

                } else {// reload timeline data
                    // The head background and nearby count are updated only on a reload. A near
                    // count of 12 shows "12" followed by the suffix, and missing spot info shows
                    // 0.
                    if (listResult.getSpot() != null) {
                        ivBg.setTag(listResult.getSpot().getIzyBackground());
                        imageLoader.loadBitmap(ivBg);
                        tvPeopleAt.setText(listResult.getSpot().getNearNum() + strPeopleAtSuffix);
                    } else {
                        tvPeopleAt.setText("0" + strPeopleAtSuffix);
                    }
                    setTimelineData(listResult.getList());

                    // An empty first page switches to the empty-list footer. Otherwise the footer
                    // offers more, with a fixed label in place of the spot name.
                    if (listResult.getList().size() > 0) {
                        setListMoreStatus(getString(R.string.name_timeline_spot, "该"));
                    } else {
                        setListEmptyStatus(getString(R.string.timeline_spot_empty, "该"));
                    }
                }
            }
        }
    }
}
