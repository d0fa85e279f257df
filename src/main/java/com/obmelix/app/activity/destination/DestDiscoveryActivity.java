/*
 * Shows spots in two ways. One is a grouped, expandable list loaded by a radius request around the
 * stored location. The other is a flat list filled by a name search from the search bar. GetSpots
 * fills both: it builds the GET parameters off the main thread, then on the main thread stores the
 * result in spotData or searchList, notifies the matching adapter and switches which list is
 * visible. The two adapters read those fields directly and treat a null field as empty. Tapping a
 * spot in either list opens DestTimeLineActivity with that Spot in the bundle under "spot".
 */
package com.obmelix.app.activity.destination;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.app.activity.MainActivity;
import com.obmelix.app.activity.base.BaseActivity;
import com.obmelix.app.activity.timeline.DestTimeLineActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.Form;
import com.obmelix.entity.HttpResult;
import com.obmelix.entity.Spot;
import com.obmelix.util.Configer;
import com.obmelix.util.DistanceCalculator;
import com.obmelix.util.ImageUtil;
import com.obmelix.widget.SearchBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DestDiscoveryActivity extends BaseActivity {
	private SpotAdapter spotAdapter;
	private ExpandableListView eListView;

	private SearchBar search;
	/**
	 * One list per group, as returned by the radius request. Index 0 is shown as recommended spots
	 * and every other index as nearby spots. It stays null until the first successful radius load.
	 */
	private ArrayList<Spot>[] spotData;

	/**
	 * Holds the result of the latest successful name search and is null until then.
	 */
	private ArrayList<Spot> searchList;
	private SearchDestAdapter searchDataAdapter;
	private ListView searchDestListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dest_discovery);

		// Stretches the bg_bj drawable to the screen size stored in Memory through
		// ImageUtil.expandBitmap.
		Drawable bg = createExpandedBg(R.drawable.bg_bj, Memory.screenWidth,
				Memory.screenHeight);
		findViewById(R.id.bg).setBackgroundDrawable(bg);

		search = (SearchBar) findViewById(R.id.search);
		search.setOnSearchListener(new SearchBar.OnSearchListener() {
			@Override
			public void onSearch(String searchValue) {
				// An empty query sends no request; a non-empty one is passed to GetSpots as
				// args[1].
				if (!TextUtils.isEmpty(searchValue)) {
					new GetSpots().execute("/spots/search", searchValue);
				}
			}
		});
		search.setOnEditTextChangedListener(new SearchBar.OnEditTextChangedListener() {
			@Override
			public void onEditTextChanged(String content) {
				// Clearing the search text brings back the grouped list without reloading it. This
				// listener only fires on later edits, after eListView and searchDestListView have
				// been assigned below.
				if (content.equals("")) {
					eListView.setVisibility(View.VISIBLE);
					searchDestListView.setVisibility(View.GONE);
				}
			}
		});

		eListView = (ExpandableListView) findViewById(R.id.dest_list);
		spotAdapter = new SpotAdapter();
		eListView.setAdapter(spotAdapter);
		eListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("spot",
								spotAdapter.getChild(groupPosition, childPosition));
						// Opens the timeline by class name with the tapped Spot; returning false
						// reports the click as not consumed.
						startActivity(DestTimeLineActivity.class.getName(), bundle);
						return false;
					}
				});
		// spotData is still null here, so getGroupCount is 0 and nothing expands; groups are
		// expanded again after each radius load.
		expandGroup();

		searchDataAdapter = new SearchDestAdapter();
		searchDestListView = (ListView) findViewById(R.id.search_list);
		searchDestListView.setAdapter(searchDataAdapter);
		searchDestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("spot",
						searchDataAdapter.getItem(position));
				startActivity(DestTimeLineActivity.class.getName(), bundle);
			}
		});

		// Initial load of spots around Memory.la and Memory.lo.
		new GetSpots().execute("/izy/spots/lbs/radius");
	}

	@Override
	protected void onGestureToRightBtn() {
		// Goes back with MainActivity's IN_TO_LEFT and OUT_FROM_LEFT animation ids, then lets the
		// base class handle the gesture.
		backToPreviousActivity(MainActivity.ANIMATION_ID_IN_TO_LEFT, MainActivity.ANIMATION_ID_OUT_FROM_LEFT);
		super.onGestureToRightBtn();
	}

	private Drawable createExpandedBg(int resid, int width, int height) {
		Bitmap bg = BitmapFactory.decodeResource(getResources(), resid);
		return ImageUtil.expandBitmap(bg, width, height);
	}

	private void expandGroup() {
		// Groups start collapsed, so every group is opened after each data change; with no data
		// the loop runs zero times.
		for (int i = 0; i < spotAdapter.getGroupCount(); i++) {
			eListView.expandGroup(i);
		}
	}

	/**
	 * Each instance runs one request: args[0] picks the endpoint, and for a search args[1] holds
	 * the name. An AsyncTask runs only once, so every load creates a new GetSpots.
	 */
	class GetSpots extends AsyncTask<String, Void, HttpResult> {
		// Each request keeps its own mode, so a search started while a radius load is pending does
		// not change how the radius result is handled.
		private boolean isSearchMode = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Hides the keyboard so a search submitted from the bar does not leave it covering the
			// list while loading.
			hideInputKeyboard();
			showProgress(R.string.loading);
		}

		@Override
		protected HttpResult doInBackground(String... args) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("_iter", "1");
			// Radius mode sends the location from Memory, the radius from Configer.radius and
			// recommend=1. The _format value asks for id, name, lng, lat and near_num of both
			// spots and recommends.
			if (args[0].equals("/izy/spots/lbs/radius")) {
				isSearchMode = false;
				params.put("lat", String.valueOf(Memory.la));
				params.put("lng", String.valueOf(Memory.lo));
				params.put("r", String.valueOf(Configer.radius));
				params.put("recommend", "1");
				params.put(
						"_format",
						"/spots/*/_custom=id,name,lng,lat,near_num&/recommends/*/_custom=id,name,lng,lat,near_num");
			} else if (args[0].equals("/spots/search")) {
				// Search mode sends only the typed name, a fixed type value and the same field
				// selection.
				isSearchMode = true;

				params.put("name", args[1]);
				params.put("type", String.valueOf(2));
				params.put(
						"_format",
						"/spots/*/_custom=id,name,lng,lat,near_num&/recommends/*/_custom=id,name,lng,lat,near_num");
			}
			Form form = new Form(args[0], Form.REQUEST_MODE_GET, null, null, params);
			HttpResult result = null;
			// Any failure in the request is printed and becomes a null result, which onPostExecute
			// treats as nothing to show.
			try {
				result = DataCenter.httpRequest(form);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			hideProgress();

			// The visible list follows this request's mode before the null check, so a search that
			// returns null still switches the screen to the search list.
			searchDestListView.setVisibility(isSearchMode ? View.VISIBLE : View.GONE);
			eListView.setVisibility(isSearchMode ? View.GONE : View.VISIBLE);
			
			if (result == null)
				return;

			if (result.isSuccess()) {
				if (isSearchMode) {
					// A search result is a single list of Spot; a radius result is an array of
					// lists, one per group.
					searchList = (ArrayList<Spot>) result.getResult();
					searchDataAdapter.notifyDataSetChanged();
				} else {
					spotData = (ArrayList<Spot>[]) result
							.getResult();
				}

				// Sorting reads spotData[1], so a radius result must hold at least two lists.
				// Notifying and then expanding makes the new groups show open.
				if (!isSearchMode) {
					// group 1 holds the nearby spots
					Collections.sort(spotData[1],
							new SpotComparator());
					spotAdapter.notifyDataSetChanged();
					expandGroup();
				}
			} else
				showErrMsg(R.string.faild_to_get_spot, 1);
		}
	}

	/**
	 * Flat list for search results, backed by searchList. getCount returns 0 while that is null,
	 * so getItem is only reached after a search succeeds.
	 */
	private class SearchDestAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return searchList == null ? 0 : searchList.size();
		}

		@Override
		public Spot getItem(int position) {
			return searchList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			// Reuses the recycled row when the list hands one in; otherwise it inflates dest_item.
			if (contentView == null) {
				contentView = View.inflate(mContext, R.layout.dest_item, null);
			}

			Spot spot = getItem(position);

			TextView nameView = (TextView) contentView
					.findViewById(R.id.dest_name);
			nameView.setText(spot.getName());

			TextView nearByCountView = (TextView) contentView
					.findViewById(R.id.near_by_count);
			// Shows getNearNum() followed directly by the dest_str1 resource text, with no
			// separator added.
			nearByCountView.setText(new StringBuilder().append(
					spot.getNearNum()).append(
					getResources().getText(R.string.dest_str1).toString())
					.toString());

			TextView distanceView = (TextView) contentView
					.findViewById(R.id.distance);
			// The distance text comes from DistanceCalculator for the spot's latitude and
			// longitude.
			distanceView.setText(DistanceCalculator.getDistance(spot.getLa(),
					spot.getLo()));

			return contentView;
		}
	}

	/**
	 * Backs the expandable list with spotData: one group per list in the array and one child per
	 * Spot.
	 */
	class SpotAdapter extends BaseExpandableListAdapter {
		@Override
		public Spot getChild(int groupPosition, int childPosition) {
			// Only called for groups that exist, since getGroupCount is 0 while spotData is null.
			return spotData[groupPosition].get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View contentView, ViewGroup parent) {
			if (contentView == null) {
				contentView = View.inflate(mContext, R.layout.dest_item, null);
			}

			Spot spot = getChild(groupPosition, childPosition);

			TextView nameView = (TextView) contentView
					.findViewById(R.id.dest_name);
			nameView.setText(spot.getName());

			TextView nearByCountView = (TextView) contentView
					.findViewById(R.id.near_by_count);
			nearByCountView.setText(new StringBuilder().append(
					spot.getNearNum()).append(
					getResources().getText(R.string.dest_str1).toString())
					.toString());

			TextView distanceView = (TextView) contentView
					.findViewById(R.id.distance);
			distanceView.setText(DistanceCalculator.getDistance(spot.getLa(),
					spot.getLo()));

			return contentView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return spotData[groupPosition].size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return spotData == null ? 0 : spotData.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View contentView, ViewGroup parent) {
			// Group rows ignore the recycled view and inflate a fresh header each time.
			contentView = View.inflate(mContext, R.layout.dest_group_item, null);

			TextView title = (TextView) contentView.findViewById(R.id.title);
			// Group 0 is titled as recommended destinations, and every other group as nearby ones.
			title.setText(groupPosition == 0 ? getString(R.string.recommand_dest)
					: getString(R.string.near_by_dest));
			title.setPadding(0, 0, 0, 1);

			return contentView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Must return true for the child click listener set in onCreate to receive taps.
			return true;
		}
	}
}
