/*
 * Shows a screen with three tabbed child activities and a search overlay for picking a spot. Two
 * tabs run SelectDestActivity with "_type" 0 and 1, and the third runs TravelResultActivity.
 * Search text starts a GetSpots background request, and its result replaces spotList and refreshes
 * DestAdapter. Tapping a row stores the spot and a timeline type in Memory, then asks
 * MainActivity's handler to open SubmitActivity. The top bar button shows the overlay on every tab
 * but the third; a back press, or touching the list while it is empty, hides it.
 */
package com.obmelix.app.activity.signin;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.app.activity.MainActivity;
import com.obmelix.app.activity.base.OnBackPressedListener;
import com.obmelix.app.activity.destination.SelectDestActivity;
import com.obmelix.app.activity.timeline.SubmitActivity;
import com.obmelix.app.activity.timeline.TravelResultActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.Form;
import com.obmelix.entity.HttpResult;
import com.obmelix.entity.Spot;
import com.obmelix.util.Configer;
import com.obmelix.util.DistanceCalculator;
import com.obmelix.util.HandlerManager;
import com.obmelix.widget.AutoLoadListView;
import com.obmelix.widget.SearchBar;
import com.obmelix.widget.TabWidget;
import com.obmelix.widget.TopBar;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * spotList is written only in GetSpots.onPostExecute on the UI thread and is read by DestAdapter,
 * so both touch it from one thread.
 */
public final class SignInActivity extends ActivityGroup implements OnBackPressedListener {
    private AutoLoadListView aListView;
    private DestAdapter destAdapter;
    private Context mContext;
    private SearchBar search;
    private View searchArea;
    private ArrayList<Spot> spotList;
    private TabWidget tab;
    private TopBar topBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.sign_in);

        searchArea = findViewById(R.id.search_area);
        topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setTitle(R.string.menu_title1);
        topBar.setRightButtonBackground(R.drawable.btn_search3);
        topBar.setRightButtonOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Index 2 is the TravelResultActivity tab, where tabSwitch also hides this button,
                // so search is never offered there.
                if (tab.getSelectedIndex() != 2)
                    searchArea.setVisibility(View.VISIBLE);
            }
        });

        tab = (TabWidget) findViewById(R.id.tab_widget);
        // The local activity manager is handed over before any addItem call, so the widget can
        // host the child activities it is given.
        tab.setLocalActivityMgr(getLocalActivityManager());
        tab.setTabSwitchListener(new TabWidget.OnTabSwitch() {
            public void tabSwitch(int selected) {
                if (selected == 2) {
                    topBar.setRightButtonVisibility(View.INVISIBLE);
                } else {
                    topBar.setRightButtonVisibility(View.VISIBLE);
                }
            }
        });

        Intent intentType0 = new Intent(this, SelectDestActivity.class);
        intentType0.putExtra("_type", 0);
        // Both destination tabs start the same class, and only the trailing underscore keeps their
        // ids apart.
        tab.addItem(R.drawable.btn_tm7_normal, R.drawable.btn_tm7_over, intentType0,
                SelectDestActivity.class.getName() + "_");

        Intent intentType1 = new Intent(this, SelectDestActivity.class);
        intentType1.putExtra("_type", 1);
        tab.addItem(R.drawable.btn_tm6_normal, R.drawable.btn_tm6_over, intentType1, SelectDestActivity.class.getName());

        tab.addItem(R.drawable.btn_tm8_normal, R.drawable.btn_tm8_over, new Intent(this, TravelResultActivity.class),
                TravelResultActivity.class.getName());

        search = (SearchBar) findViewById(R.id.search);
        search.setOnSearchListener(new SearchBar.OnSearchListener() {
            public void onSearch(String value) {
                if (!TextUtils.isEmpty(value)) {
                    // The first element picks the endpoint and parameter set in doInBackground,
                    // and the second is the query; null or empty text sends nothing.
                    new GetSpots().execute(new String[] {"/spots/search", value});
                }
            }
        });

        aListView = (AutoLoadListView) findViewById(R.id.list);
        destAdapter = new DestAdapter();
        aListView.setAdapter(destAdapter);
        aListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tab 0 maps to type 1 and any other tab to type 2. For example, a row picked on
                // tab 1 stores 2.
                Memory.spot = destAdapter.getItem(position);
                if (tab.getSelectedIndex() == 0)
                    Memory.submit_timeline_type = 1;
                else
                    Memory.submit_timeline_type = 2;

                // Navigation goes through MainActivity's registered handler, with the target class
                // name carried as the message object.
                Handler handler = HandlerManager.getHandler(MainActivity.class.getName());
                handler.obtainMessage(MainActivity.START_NEW_AND_CLOSE_CURRENT, SubmitActivity.class.getName()).sendToTarget();
            }
        });
        aListView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false after this check lets the list still process the touch for
                // scrolling and clicks.
                if (spotList == null || spotList.size() == 0)
                    searchArea.setVisibility(View.GONE);
                return false;
            }
        });
    }

    @Override
    public boolean backPressed() {
        // Returning true reports that the press was used up closing the overlay, and false lets
        // the caller handle it.
        if (searchArea.isShown()) {
            searchArea.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    private class DestAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Before the first successful search spotList is null, so the list shows zero rows.
            return spotList == null ? 0 : spotList.size();
        }

        @Override
        public Spot getItem(int position) {
            // The list asks only for positions below getCount, so spotList is non-null whenever
            // this runs.
            return spotList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the click handler works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View contentView;
            // A recycled row is refilled in place rather than inflated again.
            if (convertView == null) {
                contentView = View.inflate(mContext, R.layout.select_dest_item, null);
            } else {
                contentView = convertView;
            }

            Spot spot = getItem(position);
            TextView destNameView = (TextView) contentView.findViewById(R.id.dest_name);
            destNameView.setText(spot.getName());
            TextView distanceView = (TextView) contentView.findViewById(R.id.distance);
            // The distance text comes from the spot's latitude and longitude.
            distanceView.setText(DistanceCalculator.getDistance(spot.getLa(), spot.getLo()));
            return contentView;
        }
    }

    /**
     * params[0] is the request path, and params[1] is the search text used by the "/spots/search"
     * path.
     */
    class GetSpots extends AsyncTask<String, Void, HttpResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading message shown here is hidden in onPostExecute whatever the outcome.
            MainActivity.getActivity().showLoadingMsg(getString(R.string.loading));
        }

        @Override
        protected HttpResult doInBackground(String... params) {
            HashMap<String, String> hashMap = new HashMap<String, String>();
            // "_iter" is sent on every path, including paths that match neither branch below.
            hashMap.put("_iter", "1");
            // This path builds a radius query from the location stored in Memory and the radius in
            // Configer, and asks for recommendations as well.
            if (params[0].equals("/izy/spots/lbs/radius")) {
                hashMap.put("lat", String.valueOf(Memory.la));
                hashMap.put("lng", String.valueOf(Memory.lo));
                hashMap.put("r", String.valueOf(Configer.radius));
                hashMap.put("recommend", "1");
                hashMap.put(
                         "_format", "/spots/*/_custom=id,name,lng,lat,near_num&/recommends/*/_custom=id,name,lng,lat,near_num"
                        );
            } else if (params[0].equals("/spots/search")) {
                hashMap.put("name", params[1]);
                // Search requests always send type 2 with the name typed by the user.
                hashMap.put("type", String.valueOf(2));
                hashMap.put(
                         "_format", "/spots/*/_custom=id,name,lng,lat,near_num&/recommends/*/_custom=id,name,lng,lat,near_num"
                        );
            }

            // The request is sent as a GET with the collected parameters, and any other path
            // carries "_iter" alone.
            Form form = new Form(params[0], Form.REQUEST_MODE_GET, null, null, hashMap);
            HttpResult result = null;
            try {
                // Any exception is printed and leaves result null, so onPostExecute only hides the
                // loading message.
                result = DataCenter.httpRequest(form);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            // A null or failed result keeps the previous list shown; a failed one shows its error.
            if (result != null) {
                if (result.isSuccess()) {
                    // The cast assumes a successful result holds an ArrayList of Spot, and the
                    // adapter is then told to redraw from the new list.
                    spotList = (ArrayList<Spot>) result.getResult();
                    destAdapter.notifyDataSetChanged();
                } else {
                    MainActivity.getActivity().showToast(R.drawable.icon_error, result.getErrorInfo().getErrInfo(), 3000);
                }
            }
            // Runs after success, failure and a null result alike, so the loading message never
            // stays up.
            MainActivity.getActivity().hidePopupMsg();
        }
    }
}
