/*
 * Lists device contacts that have a name and a phone number, grouped under a first-letter key from
 * CnToSpell and shown in an expandable list with every group open. Each group is a one-entry map
 * in data. The groups are sorted with ContactComparator, and that sorted order drives both the
 * adapter and the side letter index. Pressing a letter selects the group at the same position.
 * Tapping a contact opens ContactsDetailActivity with its id, photo id and name. The query cursor
 * stays open in c until onDestroy closes it.
 */
package com.obmelix.app.activity.friend;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.app.activity.base.BaseActivity;
import com.obmelix.entity.Contact;
import com.obmelix.util.CnToSpell;
import com.obmelix.widget.HeadView;
import com.obmelix.widget.LetterIndex;
import com.obmelix.widget.TopBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class ContactsActivity extends BaseActivity {

	/**
	 * Every map holds exactly one key. A group's list position is its adapter group position and
	 * its index position in the letter bar.
	 */
	private List<HashMap<String, ArrayList<Contact>>> data = new ArrayList<HashMap<String, ArrayList<Contact>>>();
	private ContactsAdapter adapter;
	private ExpandableListView contacts;
	/**
	 * Kept as a field so onDestroy can close it.
	 */
	private Cursor c;

	/**
	 * The order here must match the SUMMARY_* index constants below, since rows are read by
	 * position.
	 */
	static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] { Contacts._ID, // 0
			Contacts.DISPLAY_NAME, // 1
			Contacts.STARRED, // 2
			Contacts.TIMES_CONTACTED, // 3
			Contacts.CONTACT_PRESENCE, // 4
			Contacts.PHOTO_ID, // 5
			Contacts.LOOKUP_KEY, // 6
			Contacts.HAS_PHONE_NUMBER, // 7
	};
	// The column index for the Contacts._ID column
	static final int SUMMARY_ID_COLUMN_INDEX = 0;
	// The column index for the Contacts.DISPLAY_NAME column
	static final int SUMMARY_NAME_COLUMN_INDEX = 1;
	// The column index for the STARRED column
	static final int SUMMARY_STARRED_COLUMN_INDEX = 2;
	// The column index for the TIMES_CONTACTED column
	static final int SUMMARY_TIMES_CONTACTED_COLUMN_INDEX = 3;
	// The column index for the CONTACT_PRESENCE column
	static final int SUMMARY_PRESENCE_STATUS_COLUMN_INDEX = 4;
	// The column index for the PHOTO_ID column
	static final int SUMMARY_PHOTO_ID_COLUMN_INDEX = 5;
	// The column index for the Contacts.LOOKUP_KEY column
	static final int SUMMARY_LOOKUP_KEY = 6;
	// The column index for the Contacts.HAS_PHONE_NUMBER column
	static final int SUMMARY_HAS_PHONE_COLUMN_INDEX = 7;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts);

		TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setTitle(R.string.friend_of_contacts);

		// Keeps only contacts whose display name is neither null nor empty and that have a phone
		// number.
		String select = "((" + Contacts.DISPLAY_NAME + " NOTNULL) AND " + "(" + Contacts.HAS_PHONE_NUMBER + "=1) AND "
				+ "(" + Contacts.DISPLAY_NAME + " != '' ))";
		// Rows come sorted by primary display name in localized order, and contacts keep that
		// order inside their letter group.
		c = getContentResolver().query(Contacts.CONTENT_URI, CONTACTS_SUMMARY_PROJECTION, select, null,
				Contacts.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC");
		while (c.moveToNext()) {
			Contact con = new Contact();
			con.setId(c.getInt(SUMMARY_ID_COLUMN_INDEX));
			String name = c.getString(SUMMARY_NAME_COLUMN_INDEX);
			con.setNickName(name);
			con.setPicId(c.getInt(SUMMARY_PHOTO_ID_COLUMN_INDEX));

			String fristLetter = CnToSpell.getFristLetter(name);
			boolean isExist = false;
			// Linear search for an existing group with this letter; a new one-entry map is
			// appended only when none is found. For example, if names yield the keys "B", "A",
			// "A", the result is [B:[1 contact], A:[2 contacts]] until the sort below.
			for (int i = 0; i < data.size(); i++) {
				HashMap<String, ArrayList<Contact>> map = data.get(i);
				ArrayList<Contact> contacts = map.get(fristLetter);
				if (contacts != null) {
					contacts.add(con);
					isExist = true;
					break;
				}
			}

			if (!isExist) {
				ArrayList<Contact> contacts = new ArrayList<Contact>();
				contacts.add(con);
				HashMap<String, ArrayList<Contact>> map = new HashMap<String, ArrayList<Contact>>();
				map.put(fristLetter, contacts);
				data.add(map);
			}

		}

		contacts = (ExpandableListView) findViewById(R.id.contacts);
		// Sorting must happen before the adapter is created and before the letters array is built,
		// so that group i and letter i refer to the same group.
		Collections.sort(data, new ContactComparator());
		adapter = new ContactsAdapter();
		contacts.setAdapter(adapter);
		// Expands every group so all contacts are visible at once.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			contacts.expandGroup(i);
		}

		final TextView selectedLetter = (TextView) findViewById(R.id.selected_letter);
		LetterIndex index = (LetterIndex) findViewById(R.id.index);
		// Built from the sorted data, so letters[i] is the key of group i, which onLetterPressDown
		// relies on when it selects group position.
		String[] letters = new String[data.size()];
		for (int i = 0; i < data.size(); i++) {
			HashMap<String, ArrayList<Contact>> map = data.get(i);
			String fristLetter = map.keySet().iterator().next();
			letters[i] = fristLetter;
		}
		index.setLetterIndexs(letters);
		index.setOnLetterPressListener(new LetterIndex.OnLetterPressListener() {

			@Override
			public void onLetterPressUp(int position, String content) {
				// Hides the large letter overlay 1000 ms after the press ends.
				selectedLetter.postDelayed(new Runnable() {

					@Override
					public void run() {
						selectedLetter.setVisibility(View.GONE);
					}
				}, 1000);
			}

			@Override
			public void onLetterPressDown(int position, String content) {
				contacts.setSelectedGroup(position);
				selectedLetter.setText(content);
				selectedLetter.setVisibility(View.VISIBLE);
			}
		});

		// With no matching contacts the letter index is hidden.
		if (data.size() == 0) {
			index.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Closes the cursor opened in onCreate.
		if (c != null) {
			c.close();
		}

		super.onDestroy();
	}

	@Override
	protected void onGestureToLeftBtn() {
		backToPreviousActivity();
	}

	class ContactsAdapter extends BaseExpandableListAdapter {

		@Override
		public Contact getChild(int groupPosition, int childPosition) {
			// Each group map has one key, so key[0] is that group's letter and its list holds the
			// children in cursor order.
			HashMap<String, ArrayList<Contact>> map = data.get(groupPosition);
			String[] key = map.keySet().toArray(new String[0]);
			ArrayList<Contact> contacts = map.get(key[0]);
			return contacts.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Every id is 0, which goes with hasStableIds returning false.
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			// A recycled row is reused; otherwise a new row is inflated.
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.contacts_item, null);
			}

			Contact con = getChild(groupPosition, childPosition);
			final int id = con.getId();
			final int photoId = con.getPicId();
			final String name = con.getNickName();

			TextView nameView = (TextView) convertView.findViewById(R.id.name);
			nameView.setText(name);
			HeadView headView = (HeadView) convertView.findViewById(R.id.head);
			headView.setDefaultImg(R.drawable.head_60_bg, R.drawable.head_60_mask_white,
					R.drawable.head_60_shadow);
			// Only a positive photo id is loaded, as a URI under ContactsContract.Data. A contact
			// with id 0 keeps the default head images set just above.
			if(photoId > 0) {
				headView.getHead().setImageURI(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId));
			}

			// A new listener is set on every bind, so a recycled row opens the contact it
			// currently shows. The extras keys must match those read by ContactsDetailActivity.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putInt("contact_id", id);
					bundle.putInt("pic_id", photoId);
					bundle.putString("name", name);
					startActivity(ContactsDetailActivity.class.getName(), bundle);
				}
			});

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			HashMap<String, ArrayList<Contact>> map = data.get(groupPosition);
			String[] key = map.keySet().toArray(new String[0]);
			ArrayList<Contact> contacts = map.get(key[0]);
			return contacts.size();
		}

		@Override
		public String getGroup(int groupPosition) {
			HashMap<String, ArrayList<Contact>> map = data.get(groupPosition);
			String[] key = map.keySet().toArray(new String[0]);
			return key[0];
		}

		@Override
		public int getGroupCount() {
			return data.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			TextView titleView;
			if (convertView == null) {
				// Group headers are plain TextViews built in code and reused when convertView is
				// given.
				titleView = new TextView(mContext);
			} else {
				titleView = (TextView) convertView;
			}

			titleView.setGravity(Gravity.CENTER_VERTICAL);
			titleView.setPadding(8, 0, 0, 0);
			titleView.setBackgroundResource(R.drawable.bg_ftap);
			titleView.setText(getGroup(groupPosition));
			// Returning true consumes every touch on a header, so taps never reach the list's
			// group handling and groups stay expanded.
			titleView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			return titleView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Returning false does not block taps here, because each child row handles its own
			// click through the listener set in getChildView.
			return false;
		}

	}
}
