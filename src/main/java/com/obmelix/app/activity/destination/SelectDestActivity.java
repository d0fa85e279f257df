/*
 * Lets the user pick a destination Spot from a list loaded around the stored location, with a
 * Baidu map pinning that location. GetSpots fills spotList, which DestAdapter shows. In SINGLE
 * mode, or when type is 1, the AutoLoadListView pages through radius results 20 at a time. SINGLE
 * mode also offers a search bar that replaces the list with name matches. A tap stores the spot in
 * Memory.spot, then either returns to SubmitActivity or asks MainActivity to open it. A broadcast
 * receiver recenters the map when the location in Memory changes.
 */
package com.obmelix.app.activity.destination;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.obmelix.R;
import com.obmelix.app.IZYApplication;
import com.obmelix.app.activity.MainActivity;
import com.obmelix.app.activity.base.BaseMapActivity;
import com.obmelix.app.activity.timeline.SubmitActivity;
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
import com.obmelix.widget.TopBar;

import java.util.ArrayList;
import java.util.HashMap;

public final class SelectDestActivity extends BaseMapActivity {

    /**
     * Values for KEY_OF_MODE. Only SINGLE is tested in this class, and GO is the default when the
     * extra is absent.
     */
    public static final int GO = 0;
    public static final int SIGN_IN = 1;
    public static final int SINGLE = -78;

    /**
     * KEY_OF_TYPE supplies type: 0 leads to submit_timeline_type 1, and any other value to 2.
     */
    public static final String KEY_OF_TYPE = "_type";
    public static final String KEY_OF_MODE = "_mode";

    private int mode;
    private TopBar topBar;
    private SearchBar search;
    private int type;

    private ArrayList<Spot> spotList = new ArrayList<Spot>();
    private DestAdapter destAdapter;
    private AutoLoadListView destListView;

    /**
     * True while spotList holds search results; it blocks paging.
     */
    private boolean isSearchMode = false;
    private Context mContext;
    /**
     * Sent with each radius request. It grows by 20 per page and is not reset in this class, so 0
     * marks the first page.
     */
    private int offset = 0;

    // map
    private PositionOverlay positionOverlay;
    /**
     * The last location the receiver centered on. Both start at 0, so the first broadcast with a
     * nonzero location always recenters.
     */
    private double lastLa;
    private double lastLo;

    private BroadcastReceiver LoacationReceiver = new BroadcastReceiver() {

	@Override
	public void onReceive(Context context, Intent intent) {
	    if (Memory.la != lastLa || Memory.lo != lastLo) {
		// GeoPoint takes integer microdegrees; for example, latitude 39.9 becomes 39900000.
		GeoPoint point = new GeoPoint(
			(int) (Memory.la * 1E6),
			(int) (Memory.lo * 1E6));
		mMapController.setCenter(point);
		// Removes every overlay so only the new pin remains.
		overlays.clear();
		positionOverlay = new PositionOverlay(point);
		overlays.add(positionOverlay);
		mMapController.setZoom(Configer.defaultMapZoom);
		lastLa = Memory.la;
		lastLo = Memory.lo;
	    }
	}
    };

    @Override
    protected boolean isRouteDisplayed() {
	return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.select_dest);
	mContext = this;

	// A missing extra means GO; only SINGLE shows the top bar and the search bar.
	mode = getIntent().getIntExtra(KEY_OF_MODE, GO);
	if (mode == SINGLE) {
	    topBar = (TopBar) findViewById(R.id.top_bar);
	    topBar.setVisibility(View.VISIBLE);
	    topBar.setTitle(Memory.submit_timeline_type == 1 ? R.string.departure_dest_set
		    : R.string.select_dest);
	    topBar.setLeftButtonText(R.string.cancel);
	    topBar.setLeftButtonOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    SelectDestActivity.this.backToPreviousActivity();
		}
	    });

	    search = (SearchBar) findViewById(R.id.search);
	    search.setVisibility(View.VISIBLE);
	    search.setOnSearchListener(new SearchBar.OnSearchListener() {
		@Override
		public void onSearch(String serachValue) {
		    if (!TextUtils.isEmpty(serachValue)) {
			new GetSpots().execute("/spots/search", serachValue);
		    }
		}
	    });
	}

	// The first page starts before type is read below. This works because the request does not use
	// type, and onPostExecute runs on the main thread only after onCreate returns.
	new GetSpots().execute("/izy/spots/lbs/radius");

	destListView = (AutoLoadListView) findViewById(R.id.dest_list);
	destAdapter = new DestAdapter();
	destListView.setAdapter(destAdapter);
	destListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view,
		    int position, long id) {
		Memory.spot = destAdapter.getItem(position);

		if (mode == SINGLE) {
		    // Returns first, then tells SubmitActivity's registered handler to refresh its
		    // destination; without a handler nothing is sent.
		    backToPreviousActivity();
		    Handler handler = HandlerManager.getHandler(SubmitActivity.class
			    .getName());
		    if (handler != null) {
			handler.sendEmptyMessage(SubmitActivity.WHAT_UPDATE_DESTINATION);
		    }

		} else {
		    if (type == 0) {
			Memory.submit_timeline_type = 1;
		    } else {
			Memory.submit_timeline_type = 2;
		    }
		    // Unlike the SINGLE branch, this needs MainActivity's handler to be registered. The
		    // message carries SubmitActivity's class name so that it opens and this screen closes.
		    Handler handler = HandlerManager.getHandler(MainActivity.class
			    .getName());
		    handler.obtainMessage(MainActivity.START_NEW_AND_CLOSE_CURRENT,
			    SubmitActivity.class.getName()).sendToTarget();
		}
	    }
	});

	destListView.setOnLoadListener(new AutoLoadListView.OnLoadListener() {
	    @Override
	    public void onLoad(int page) {
		// Paging applies only to radius results in type 1 or SINGLE mode. Offset moves by 20
		// before the request reads it, so the second page asks for offset 20.
		if (!isSearchMode
			&& (type == 1 || mode == SINGLE)) {
		    offset = offset + 20;
		    new GetSpots().execute("/izy/spots/lbs/radius");
		}
	    }
	});

	// The map manager must be set before onResume, which passes it to initMapActivity.
	mMapMgr = ((IZYApplication) getApplication()).getBMapManager();
	type = getIntent().getIntExtra(KEY_OF_TYPE, 0);

	IntentFilter intentFilter = new IntentFilter();
	intentFilter.addAction("location changed");
	// Registered here and unregistered in onDestroy; the two calls must stay paired.
	registerReceiver(LoacationReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
	unregisterReceiver(LoacationReceiver);
	super.onDestroy();
    }

    @Override
    protected void onGestureToLeftBtn() {
	super.onGestureToLeftBtn();
    }

    @Override
    protected void onPause() {
	super.onPause();
    }

    /**
     * Limits the initial centering to the first onResume, so later resumes keep the map where it
     * was left.
     */
    private boolean isFristCome = true;

    @Override
    protected void onResume() {
	try {
	    // A failure while initializing the map is printed, and the method continues.
	    super.initMapActivity(mMapMgr);
	} catch (Exception e) {
	    e.printStackTrace();
	}

	mMapView = (MapView) findViewById(R.id.map_view);
	overlays = mMapView.getOverlays();
	mMapController = mMapView.getController();

	if (isFristCome) {
	    // A coordinate of 0 counts as no known location: the map zooms out to level 5 with no pin.
	    if (Memory.lo != 0 && Memory.la != 0) {
		GeoPoint point = new GeoPoint((int) (Memory.la * 1E6),
			(int) (Memory.lo * 1E6));
		mMapController.setCenter(point);
		positionOverlay = new PositionOverlay(point);
		overlays.add(positionOverlay);
		mMapController.setZoom(Configer.defaultMapZoom);
	    } else {
		mMapController.setZoom(5);
	    }
	    isFristCome = false;
	}
	super.onResume();
    }

    private class DestAdapter extends BaseAdapter {
	@Override
	public int getCount() {
	    return spotList == null ? 0 : spotList.size();
	}

	@Override
	public Spot getItem(int position) {
	    return spotList.get(position);
	}

	@Override
	public long getItemId(int position) {
	    return 0;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
	    if (contentView == null) {
		contentView = View.inflate(mContext,
			R.layout.select_dest_item, null);
	    }

	    Spot spot = getItem(position);

	    TextView destName = (TextView) contentView
		    .findViewById(R.id.dest_name);
	    destName.setText(spot.getName());

	    TextView distance = (TextView) contentView
		    .findViewById(R.id.distance);
	    distance.setText(DistanceCalculator.getDistance(spot.getLa(),
		    spot.getLo()));

	    return contentView;
	}
    }

    class GetSpots extends AsyncTask<String, Void, HttpResult> {
	// This request's own mode; isSearchMode follows it on the main thread once its result is shown.
	private boolean searching = false;

	@Override
	protected void onPreExecute() {
	    super.onPreExecute();

	    hideInputKeyboard();
	    showProgress(R.string.loading);
	}

	@Override
	protected HttpResult doInBackground(String... args) {
	    HashMap<String, String> params = new HashMap<String, String>();
	    params.put("_iter", "1");
	    // Asks for 20 spots starting at offset, with type all and recommend=1.
	    if (args[0].equals("/izy/spots/lbs/radius")) {
		searching = false;

		params.put("lat", String.valueOf(Memory.la));
		params.put("lng", String.valueOf(Memory.lo));
		params.put("r", String.valueOf(Configer.radius));
		params.put("type", "all");
		params.put("recommend", "1");
		params.put("count", String.valueOf(20));
		params.put("offset", String.valueOf(offset));
		params.put(
			"_format",
			"/spots/*/_custom=id,name,lng,lat,near_num&/recommends/*/_custom=id,name,lng,lat,near_num");
	    } else if (args[0].equals("/spots/search")) {
		searching = true;

		params.put("name", args[1]);
		params.put("type", String.valueOf(2));
		params.put(
			"_format",
			"/spots/*/_custom=id,name,lng,lat,near_num&/recommends/*/_custom=id,name,lng,lat,near_num");
	    }
	    Form form = new Form(args[0], Form.REQUEST_MODE_GET, null, null, params);
	    HttpResult result = null;
	    try {
		// A failed request is printed and returns null.
		result = DataCenter.httpRequest(form);
	    } catch (Exception e) {
		e.printStackTrace();
	    }

	    return result;
	}

	@Override
	protected void onPostExecute(HttpResult result) {
	    hideProgress();

	    // A null result leaves the list and the mode unchanged.
	    if (result == null) {
		return;
	    }

	    if (result.isSuccess()) {
		// The mode changes only on success, so a failed search leaves paging as it was.
		isSearchMode = searching;
		if (isSearchMode) {
		    spotList = (ArrayList<Spot>) result.getResult();
		} else {
		    ArrayList<Spot>[] spotGroups = (ArrayList<Spot>[]) result
			    .getResult();
		    // In paging modes spotGroups[1] is appended. Otherwise, or when the first page's
		    // spotGroups[1] is empty, the whole list is replaced by spotGroups[0]; an empty later
		    // page keeps the list.
		    ArrayList<Spot> nearbySpots = spotGroups[1];
		    if (nearbySpots.size() > 0) {
			if (type == 1 || mode == SINGLE) {
			    // Appending keeps earlier pages. For example, offsets 0, 20 and 40, each adding 20
			    // spots, reach 60.
			    spotList.addAll(nearbySpots);
			    // stop auto-loading once 60 spots are listed
			    if (spotList.size() >= 60) {
				destListView.setEnd(true);
			    }
			} else {
			    spotList = spotGroups[0];
			}
		    } else if (offset == 0) {
			spotList = spotGroups[0];
		    }
		}

		// Refreshes the rows after every successful result, including an empty later page.
		destAdapter.notifyDataSetChanged();
	    } else {
		// Shows the error text carried by the result.
		Toast.makeText(mContext, result.getErrorInfo().getErrInfo(),
			Toast.LENGTH_LONG).show();
	    }
	}
    }

    /**
     * Draws the location pin on the map; the current instance is kept in positionOverlay.
     */
    class PositionOverlay extends Overlay {

	public PositionOverlay(GeoPoint geoPoint) {
	    this.geoPoint = geoPoint;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	    // Projects the stored point to screen pixels on each draw, so the pin follows panning and
	    // zoom. The bitmap's top-left corner sits at that pixel.
	    Point point = mapView.getProjection().toPixels(geoPoint, null);
	    canvas.drawBitmap(
		    BitmapFactory.decodeResource(getResources(),
			    R.drawable.icon_pin_red), point.x, point.y, null);
	    super.draw(canvas, mapView, shadow);
	}

	private GeoPoint geoPoint;
    }
}
