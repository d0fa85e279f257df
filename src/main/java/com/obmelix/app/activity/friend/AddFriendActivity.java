/*
 * Hub screen that routes to the different ways of finding friends: tourist, shake, nearby,
 * contacts and weibo. Each entry is a view whose id selects the activity to start. A non-empty
 * search opens FriendSearchResultActivity with the query under KEY_OF_SEARCH. The weibo entry
 * first checks for a "sina" binding. Without one, it asks the user to confirm and calls
 * request3rdBind, and onBindSucceed then opens WeiBoFriendActivity.
 */
package com.obmelix.app.activity.friend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.obmelix.R;
import com.obmelix.app.activity.base.BaseBindActivity;
import com.obmelix.app.activity.web.BindParser;
import com.obmelix.widget.SearchBar;
import com.obmelix.widget.TopBar;

public final class AddFriendActivity extends BaseBindActivity {

	/**
	 * Public so the search result screen can read the query from its extras.
	 */
	public static final String KEY_OF_SEARCH = "search_value";
	private TopBar topBar;
	private SearchBar searchView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_friend);

		topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setTitle(R.string.add_friend);

		// A single listener serves all five entries and chooses the target by view id.
		ClickListener clickeListener = new ClickListener();
		findViewById(R.id.contact).setOnClickListener(clickeListener);
		findViewById(R.id.near_by).setOnClickListener(clickeListener);
		findViewById(R.id.weibo).setOnClickListener(clickeListener);
		findViewById(R.id.shark).setOnClickListener(clickeListener);
		findViewById(R.id.tourist).setOnClickListener(clickeListener);

		searchView = (SearchBar) findViewById(R.id.search);
		searchView.setOnSearchListener(new SearchBar.OnSearchListener() {

			@Override
			public void onSearch(String searchValue) {
				// Empty searches are ignored, so no result screen is opened.
				if (!TextUtils.isEmpty(searchValue)) {
					Bundle bundle = new Bundle();
					bundle.putString(KEY_OF_SEARCH, searchValue);
					startActivity(FriendSearchResultActivity.class.getName(), bundle);
				}
			}
		});

		// On Android, setting even a null click listener makes the view clickable, so the
		// background consumes taps without acting on them.
		findViewById(R.id.bg).setOnClickListener(null);
	}

	@Override
	protected void onGestureToLeftBtn() {
		backToPreviousActivity();
	}

	@Override
	protected void onBindSucceed(String type) {
		super.onBindSucceed(type);

		startActivity(WeiBoFriendActivity.class.getName());
	}

	class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Stays null for unknown ids, and then nothing is started.
			String className = null;

			switch (v.getId()) {
			case R.id.tourist:
				className = TouristActivity.class.getName();
				break;

			case R.id.shark:
				className = ShakeActivity.class.getName();
				break;

			case R.id.near_by:
				className = NearByFriendActivity.class.getName();
				break;

			case R.id.contact:
				className = ContactsActivity.class.getName();
				break;

			case R.id.weibo:
				BindParser parser = new BindParser();
				// With a "sina" binding the weibo friend list opens directly; otherwise the user
				// is asked to bind first.
				if (parser.isBinded("sina")) {
					className = WeiBoFriendActivity.class.getName();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage(R.string.bind_tips);
					builder.setPositiveButton(R.string.confrim, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							request3rdBind("sina");
						}
					});
					builder.setNegativeButton(R.string.cancel, null);
					builder.create().show();
					// Returns early because the dialog is the whole response; the bind result
					// arrives later through onBindSucceed.
					return;
				}

				break;

			default:
				break;
			}

			if (className != null) {
				startActivity(className);
			}
		}
	}

}
