/*
 * Lets the user pick up to ten people from three sources and stores them as the trip's tourists:
 * followed users and Sina friends fetched page by page from the server, and phone contacts read
 * from the contacts provider. The sources are shown as three groups of an expandable list, and the
 * current picks appear as name chips in a grid above it. Picks live in selecteds as the very
 * objects held by the source lists, and initSelected rebuilds them from Memory.tourists each time
 * the cared or contact list finishes loading. Typing in the search box switches the list adapter
 * to filtered copies of the lists. Confirming runs setValue, goes back, and messages
 * SubmitActivity's handler.
 */
package com.obmelix.app.activity.friend;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.app.activity.base.BaseFriendActivity;
import com.obmelix.app.activity.timeline.SubmitActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.Contact;
import com.obmelix.entity.Form;
import com.obmelix.entity.HttpResult;
import com.obmelix.entity.User;
import com.obmelix.util.HandlerManager;
import com.obmelix.util.Log;
import com.obmelix.widget.HeadView;
import com.obmelix.widget.TopBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group position 0, 1 and 2 means cared users, Sina friends and phone contacts everywhere in this
 * class, so data, searchData, getGroup and the casts in getChildView must keep that order.
 */
public final class SelectFriendActivity extends BaseFriendActivity {
	
	private GridView gridView;
	private SelectedAdapter selectedAdapter;
	
	private ExpandableListView listView;
	private FriendAdapter adapter;
	/**
	 * Followed users, appended one page at a time by GetCaredTask; its size is also the cursor for
	 * the next page request.
	 */
	private ArrayList<User> caredList = new ArrayList<User>();
	private ArrayList<Contact> contactList = new ArrayList<Contact>();
	/**
	 * Sina friends kept as raw JSON objects and read through the keys nickname, profile_img and
	 * bid.
	 */
	private ArrayList<JSONObject> sinaList = new ArrayList<JSONObject>();
	/**
	 * Mixed User, JSONObject and Contact instances taken from the source lists; ticks and removals
	 * rely on contains() and remove() finding these same objects. The child click handler stops it
	 * at ten entries.
	 */
	private List<Object> selecteds = new ArrayList<Object>();
	/**
	 * Indexed by group position, so the order here is cared, Sina, contacts, which differs from
	 * the order the fields are declared in.
	 */
	private ArrayList[] data = {caredList,sinaList,contactList};
	
	/**
	 * Next Sina page to request; it starts at 0 and goes up by one each time a request is built.
	 */
	private int sinaDataPage = 0;
	/**
	 * When true, the group gets one extra trailing "more" row; both flags stay false until a load
	 * reports more data.
	 */
	private boolean caredHasMore = false;
	private boolean sinaHasMore = false;
	
	private ArrayList<User> searchCaredList = new ArrayList<User>();
	private ArrayList<Contact> searchContactList = new ArrayList<Contact>();
	private ArrayList<JSONObject> searchSinaList= new ArrayList<JSONObject>();
	/**
	 * Same group order as data; filled by searchFriend and read by the adapter only while
	 * isSearchMode is true.
	 */
	private ArrayList[] searchData = {searchCaredList,searchSinaList,searchContactList};
	private boolean isSearchMode = false;
	
	/**
	 * These type strings are written into each tourist entry by setValue and matched again in
	 * initSelected.
	 */
	private final static String TYPE_OF_LOCAL = "local";//本地好友
	private final static String TYPE_OF_SYSTEM = "system";
	private final static String TYPE_OF_SINA = "sina";//新浪微博好友
	
	/** Contact summary columns. */
	final static String[] CONTACTS_SUMMARY_PROJECTION = new String[] {

		Contacts._ID, // 0
		Contacts.DISPLAY_NAME, // 1
		Contacts.STARRED, // 2
		Contacts.TIMES_CONTACTED, // 3
		Contacts.CONTACT_PRESENCE, // 4
		Contacts.PHOTO_ID, // 5
		Contacts.LOOKUP_KEY, // 6
		Contacts.HAS_PHONE_NUMBER, // 7
	};

	/** Contact summary column indices. */
	final static int SUMMARY_ID_COLUMN_INDEX = 0;
	/**
	 * Each index is the position of its column in CONTACTS_SUMMARY_PROJECTION; only the id, name
	 * and photo id columns are read.
	 */
	final static int SUMMARY_NAME_COLUMN_INDEX = 1;
	final static int SUMMARY_STARRED_COLUMN_INDEX = 2;
	final static int SUMMARY_TIMES_CONTACTED_COLUMN_INDEX = 3;
	final static int SUMMARY_PRESENCE_STATUS_COLUMN_INDEX = 4;
	final static int SUMMARY_PHOTO_ID_COLUMN_INDEX = 5;
	final static int SUMMARY_LOOKUP_KEY = 6;
	final static int SUMMARY_HAS_PHONE_COLUMN_INDEX = 7;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_friend);
		//top-bar
		TopBar topBar = (TopBar)this.findViewById(R.id.top_bar);
		topBar.setTitle(R.string.select_tourists);
		topBar.setRightButtonText(R.string.confrim);
		// setValue runs before the handler message so Memory.tourists already holds the new picks
		// when SubmitActivity updates; the handler is null when SubmitActivity has not registered
		// one, and then no message is sent.
		topBar.setRightButtonOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				setValue();
				backToPreviousActivity();
				//通知主Activity更新
				Handler handler = HandlerManager.getHandler(SubmitActivity.class.getName());
				if(handler!=null){
					handler.obtainMessage(SubmitActivity.WHAT_UPDATE_USER_WITH).sendToTarget();
				}
			}
			
		});
		// The grid stays hidden until SelectedAdapter.notifyDataSetChanged sees at least one pick.
		gridView = (GridView)findViewById(R.id.selected_tourist);
		selectedAdapter = new SelectedAdapter();
		gridView.setAdapter(selectedAdapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> aView, View v, int position,
					long id) {
				
			}
			
		});
		
		listView = (ExpandableListView)findViewById(R.id.list);
		listView.setOnChildClickListener(new OnChildClickListener(){

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The "more" row sits at index equal to the list size; for cared users the next 20
				// are fetched with the current size as cursor, for Sina friends 20 more from the
				// next page number.
				if(isLastItem(groupPosition,childPosition)){
					if(groupPosition==0){//自己的关注好友
						new GetCaredTask().execute(new Integer[]{caredList.size(),20});
					}
					if(groupPosition==1){//新浪微博好友
						new GetWeiBoFriendTask().execute(20);
					}
				}else{//点击的是选择item
					// The tick in the tapped row is switched here directly, in addition to the
					// grid being refreshed.
					ImageView isSelectedView = (ImageView)v.findViewById(R.id.select);
					Object item = adapter.getChild(groupPosition, childPosition);
					boolean isSelected = selecteds.contains(item);
					String name = "";
					if(item instanceof Contact){
						name = ((Contact) item).getNickName();
					}
					if(item instanceof User){
						name = ((User) item).getNickName();
					}
					if(item instanceof JSONObject){
						try {
							name = ((JSONObject) item).getString("nickname");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if(isSelected){
						selecteds.remove(item);
					}else{
						// With ten picks already, an eleventh tap shows a toast and changes
						// nothing; removing a pick is always allowed.
						if(selecteds.size()>=10){
							showToast(R.string.select_tourists_tip1, false);
							return false;
						}else{
							selecteds.add(item);
						}
					}
					selectedAdapter.notifyDataSetChanged();
					// isSelected holds the state from before the tap, so an item just added gets
					// its tick shown and one just removed has it hidden.
					isSelectedView.setVisibility(isSelected ? View.GONE : View.VISIBLE);
				}	
				return false;
			}
			
		});
		// The adapter must exist before the loads start, because each load's onPostExecute calls
		// notifyDataSetChanged on it.
		adapter = new FriendAdapter();
		listView.setAdapter(adapter);
		//my friend
		new GetCaredTask().execute(new Integer[]{-1,5});
		//sina weibo friend
		new GetWeiBoFriendTask().execute(5);
		//contact
		loadingContact();
		//expand group
		expandGroup();//展开所有分组
		//search
		EditText searchView = (EditText)this.findViewById(R.id.search);
		searchView.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Clearing the box goes back to the full lists; any other text rebuilds the
				// filtered lists before the adapter is refreshed.
				if(s.toString().equals("")){
					isSearchMode = false;
				}else{
					isSearchMode = true;
					searchFriend(s.toString());
				}
				adapter.notifyDataSetChanged();
				expandGroup();//展开所有分组
			}
			
		});
		
	}
	
	private void expandGroup(){
		for(int i=0;i<adapter.getGroupCount();i++){
			listView.expandGroup(i);
		}
	}
	
	/**
	 * Case-insensitive substring match on nickname across all three lists, for example "an" keeps
	 * both "Anna" and "Joan". A Sina entry without a nickname key is logged and left out.
	 */
	private void searchFriend(String searchValue){
		searchCaredList.clear();
		for(User user : caredList){
			if(user.getNickName().toLowerCase().indexOf(searchValue.toLowerCase())!=-1){
				searchCaredList.add(user);
			}
		}
		searchContactList.clear();
		for(Contact con : contactList){
			if(con.getNickName().toLowerCase().indexOf(searchValue.toLowerCase())!=-1){
				searchContactList.add(con);
			}
		}
		searchSinaList.clear();
		for(JSONObject s : sinaList){
			try {
				if(s.getString("nickname").toLowerCase().indexOf(searchValue.toLowerCase())!=-1){
					searchSinaList.add(s);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * True only for the extra "more" row: for group 0 with five cared users, child 5 is that row.
	 * Group 2 never has one.
	 */
	private boolean isLastItem(int group,int child){
		boolean b = false;
		if(group==0 && child==caredList.size()){
			b = true;
		}
		if(group==1 && child==sinaList.size()){
			b = true;
		}
		return b;
	}
	
	/**
	 * Group 2 falls through to true, but getChildrenCount never asks about group 2.
	 */
	private boolean hasMoreData(int group){
		boolean b = true;
		if(group==0){
			b = caredHasMore;
		}
		if(group==1){
			b = sinaHasMore;
		}
		return b;
	}
	
	
	
	/**
	 * The first parameter is the paging cursor and the second the page size.
	 */
	class GetCaredTask extends AsyncTask<Integer,Void,HttpResult>{

		@Override
		protected void onPreExecute() {
			showProgress(R.string.loading);
			super.onPreExecute();
		}

		@Override
		protected HttpResult doInBackground(Integer... p) {
			HashMap<String, String> params = new HashMap<String, String>();
			// Memory.mSelf must already be set, since its id names whose followed users are
			// fetched.
			params.put("user_id", String.valueOf(Memory.mSelf.getId()));
			params.put("count", String.valueOf(p[1]));
			params.put("cursor", String.valueOf(p[0]));
			params.put("_format", "/users/*/_custom=id,nickname,gender,face_m,face_s,vyou,fans,friendship");
			params.put("_iter", "1");
			Form form = new Form("/friendships/friends", Form.REQUEST_MODE_GET, 
					null, null, params);
			HttpResult result = null;
			try{
				// Any exception from the request leaves result null, which onPostExecute treats as
				// no more data.
				result = DataCenter.httpRequest(form);
			}catch(Exception e){
				
			}
			return result;
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			hideProgress();
			if(result==null){
				// A failed request clears the flag, so the "more" row disappears instead of
				// offering a retry.
				caredHasMore=false;
			}else{
				if(result.isSuccess()){
					@SuppressWarnings("unchecked")
					ArrayList<User> users = (ArrayList<User>)result.getResult();
					//判断是否可以继续加载
					if(result.isHasMore()==false){
						caredHasMore = false;
					}else{
						caredHasMore = true;
					}
					// New users are appended first so that initSelected can match saved picks
					// among them and tick them.
					caredList.addAll(users);
					initSelected();
					adapter.notifyDataSetChanged();
				}else{
					// result is known to be non-null in this branch, so the message comes from its
					// error info.
					showToast(result==null ? "" : result.getErrorInfo().getErrInfo(),true);
				}	
			}
			
		}
		
	}
	
	/**
	 * The single parameter is the page size; the page number comes from sinaDataPage.
	 */
	class GetWeiBoFriendTask extends AsyncTask<Integer,Void,HttpResult>{

		@Override
		protected void onPreExecute() {
			showProgress(R.string.loading);
		}

		@Override
		protected HttpResult doInBackground(Integer... p) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("filter", String.valueOf(2));
			params.put("count", String.valueOf(p[0]));
			// Post-increment: the first request asks for page 0, the next for page 1, and so on.
			params.put("page", String.valueOf(sinaDataPage++));
			params.put("_format", "/users/*/_custom=id,nickname,gender,face_m,face_s,vyou,fans,friendship");
			Form form = new Form("/3rd/sina/friends", Form.REQUEST_MODE_GET, 
					null, null, params);
			HttpResult result = null;
			try{
				result = DataCenter.httpRequest(form);
			}catch(Exception e){
				
			}
			return result;
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			hideProgress();
			if(result==null){
				sinaHasMore = false;
			}else{
				if(result.isSuccess()){
					try {
						// The result is re-parsed from its string form; a non-empty page keeps the
						// "more" row, an empty one removes it.
						JSONArray friends = new JSONArray(result.getResult().toString());
						if(friends.length()>0){
							for(int i=0;i<friends.length();i++){
								sinaList.add(friends.getJSONObject(i));
							}
							sinaHasMore = true;
						}else{//内容为空
							sinaHasMore = false;;
						}
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {}	
				}else if(result!=null && result.getErrorInfo().getErrNo().equals("418402")){
					//绑定not found
					showToast(R.string.toast_bind_fail,true);
				}
			}
			
		}
		
	}
	
	/**
	 * Serves the three groups from data, or from searchData while searching.
	 */
	class FriendAdapter extends BaseExpandableListAdapter{

		@Override
		public Object getChild(int group, int child) {
			// In normal mode the index of the "more" row is out of range here, so callers check
			// isLastItem first, as getChildView does.
			return isSearchMode?searchData[group].get(child):data[group].get(child);
		}

		@Override
		public long getChildId(int group, int child) {
			return 0;
		}

		@Override
		public View getChildView(int group, int child, boolean isLast,
				View convertView, ViewGroup parent) {
			// The "more" row is a plain centered TextView, not the item layout.
			if(isLastItem(group,child)){//group最后一个item：加载更多
				TextView view = new TextView(mContext);
				view.setPadding(0,15,0,15);
				view.setGravity(Gravity.CENTER);
				view.setTextColor(Color.BLACK);
				view.setText(mContext.getString(R.string.more));
				convertView = view;
			}else{
				Object item = getChild(group,child);
				// A new row is inflated every time, so convertView is never reused.
				convertView = View.inflate(mContext,R.layout.select_friend_item, null);
				Log.v("", "getChildView "+ group + " "+ child);
				//header
				HeadView headView = (HeadView)convertView.findViewById(R.id.head);
				headView.setDefaultImg(R.drawable.head_60_bg,R.drawable.head_60_mask_white,R.drawable.head_60_shadow);
				//name
				TextView nameView = (TextView)convertView.findViewById(R.id.name);
				//selected
				ImageView selectedView = (ImageView)convertView.findViewById(R.id.select);
				boolean isSelected = selecteds.contains(item);
				
				selectedView.setVisibility(isSelected ? View.VISIBLE : View.GONE);
				// The group decides the cast: User for 0, JSONObject for 1, Contact for 2.
				switch(group){
					case 0:{
						User u = (User)item;
						headView.getHead().setTag(u.getFaceM());
						imageLoader.loadBitmap(headView.getHead());
						nameView.setText(u.getNickName());
					}
					
					break;
					case 1:{
						JSONObject s = (JSONObject)item;
						try {
							// The image URL is set as the view's tag before loadBitmap is called
							// on that view.
							headView.getHead().setTag(s.getString("profile_img"));
							imageLoader.loadBitmap(headView.getHead());
							nameView.setText(s.getString("nickname"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
					case 2:{
						Contact c = (Contact)item;
						// Only contacts with a photo id above zero get a picture from the contacts
						// data URI; the rest keep the default head image.
						if(c.getPicId()>0){
							headView.getHead().setImageURI(ContentUris.withAppendedId(
									ContactsContract.Data.CONTENT_URI, c.getPicId()));
						}
						nameView.setText(c.getNickName());
					}
					break;
				}
			}
			return convertView;
		}

		@Override
		public int getChildrenCount(int group) {
			// Search results never get a "more" row, only the matching entries are counted.
			if(isSearchMode){
				return searchData[group].size();
			}else{
				int count = 0;
				if(group==2){
					count = contactList.size();
				}else if(group==0){
					count = caredList.size();
					if(hasMoreData(group)){
						count++;
					}
				}else if(group==1){
					count = sinaList.size();
					if(hasMoreData(group)){
						count++;
					}
				}
				return count;
			}
		}

		@Override
		public String getGroup(int group) {
			int id = 0;
			switch(group){
			case 0:
				id = R.string.my_friend;
				break;
			case 1:
				id = R.string.friend_of_sina_weibo;
				break;
			case 2:
				id = R.string.friend_of_contacts;
				break;
			}
			return getResources().getText(id).toString();
		}

		@Override
		public int getGroupCount() {
			// There are always three groups, even when a group has no children.
			return 3;
		}

		@Override
		public long getGroupId(int group) {
			return group;
		}

		@Override
		public View getGroupView(int group, boolean isExpand, View convertView,
				ViewGroup parent) {
			// A new header view is built on each call.
			TextView titleView = new TextView(mContext);
			titleView.setGravity(Gravity.CENTER_VERTICAL);
			titleView.setPadding(8, 8, 0, 8);
			titleView.setBackgroundResource(R.drawable.bg_ftap);
			titleView.setText(getGroup(group));
			return titleView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int group, int child) {
			return true;
		}
		
	}
	
	/**
	 * Shows each pick in selecteds as a name chip in the grid.
	 */
	class SelectedAdapter extends BaseAdapter{
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			if(selecteds.size()==0){
				gridView.setVisibility(View.GONE);
			}else{
				gridView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public int getCount() {
			return selecteds.size();
		}

		@Override
		public String getItem(int position) {
			// Returns the pick's nickname by type; it stays null if a JSON pick lacks a nickname.
			String name = null;
			Object item = selecteds.get(position);
			if(item instanceof Contact){
				name = ((Contact) item).getNickName();
			}
			if(item instanceof User){
				name = ((User) item).getNickName();
			}
			if(item instanceof JSONObject){
				try {
					name = ((JSONObject) item).getString("nickname");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return name;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = View.inflate(mContext, R.layout.selected_tourist_item, null);
			TextView nameView = (TextView)view.findViewById(R.id.name);
			final String name = getItem(position).toString();
			nameView.setText(name);
			// The first tap on a chip highlights it and reveals its delete control; a tap while
			// that control is shown removes the pick.
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					v.setBackgroundResource(R.drawable.btn_photobg_over);
					TextView nameView = (TextView)v.findViewById(R.id.name);
					nameView.setTextColor(Color.WHITE);
					View deleteView = v.findViewById(R.id.opt_delete);
					if(deleteView.isShown()){//delete mode
						//delete selected item
						for(Object item : selecteds){
							if(item instanceof User && ((User) item).getNickName().equals(name)){
								selecteds.remove(item);
								break;
							}
							if(item instanceof Contact && ((Contact) item).getNickName().equals(name)){
								selecteds.remove(item);
								break;
							}
							try {
								if(item instanceof JSONObject && ((JSONObject) item).getString("nickname").equals(name)){
									selecteds.remove(item);
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						//refresh
						selectedAdapter.notifyDataSetChanged();
						// The friend list is refreshed too so the removed pick loses its tick
						// there.
						adapter.notifyDataSetChanged();
					}else{//show delte button mode
						// The name is moved to the left edge to make room for the delete control.
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
						lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						lp.addRule(RelativeLayout.CENTER_VERTICAL);
						lp.setMargins(15, 0, 0, 0);
						nameView.setLayoutParams(lp);
						deleteView.setVisibility(View.VISIBLE);
					}
				}
				
			});
			return view;
		}
		
	}
	
	/**
	 * Leaving by gesture goes back without running setValue, so changes made here are not stored.
	 */
	@Override
	protected void onGestureToLeftBtn() {
		backToPreviousActivity();
	}
	
	/**
	 * Rebuilds the picks from the saved tourists each time a source list finishes loading. Cared
	 * users match by uid, while contacts and Sina friends match by nickname. Entries whose list
	 * has not loaded yet are skipped, and picks not yet written back to Memory.tourists are kept
	 * after them. The very list instances are added, so contains() in the adapters finds them.
	 */
	private void initSelected(){
		if(Memory.tourists!=null){
			List<Object> picks = new ArrayList<Object>(selecteds);
			selecteds.clear();
			for(int i=0;i<Memory.tourists.length();i++){
				try {
					JSONObject tourist = Memory.tourists.getJSONObject(i);
					String type = tourist.getString("type");
					if(type.equals(TYPE_OF_LOCAL)){
						long id = tourist.getLong("uid");
						for(User user : caredList){
							if(user.getId()==id){
								selecteds.add(user);
								break;
							}
						}
						continue;
					}
					if(type.equals(TYPE_OF_SYSTEM)){
						String name = tourist.getString("nickname");
						for(Contact c : contactList){
							if(c.getNickName().equals(name)){
								selecteds.add(c);
								break;
							}
						}
						continue;
					}
					if(type.equals(TYPE_OF_SINA)){
						String name = tourist.getString("nickname");
						for(JSONObject s : sinaList){
							if(name.equals(s.getString("nickname"))){
								selecteds.add(s);
								break;
							}
						}
						continue;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// For example, with saved user 7 and contact "Li" and contacts not loaded yet, only
			// user 7 is matched; "Li" is added once the contact load calls this again.
			for(Object item : picks){
				if(!selecteds.contains(item)){
					selecteds.add(item);
				}
			}
			selectedAdapter.notifyDataSetChanged();
		}	
	}
	
	/**
	 * Writes the picks, in selection order, as a new array that replaces Memory.tourists and is
	 * then saved with savePreference. Users and Sina friends become objects with type, uid,
	 * nickname and profile_img.
	 */
	private void setValue(){
		JSONArray jA = new JSONArray();
		for(Object item : selecteds){
			if(item instanceof User){
				try {
					JSONObject tourist = new JSONObject();
					tourist.put("type", TYPE_OF_LOCAL);
					tourist.put("uid", ((User) item).getId());
					tourist.put("nickname", ((User) item).getNickName());
					tourist.put("profile_img", ((User) item).getFaceS());
					jA.put(tourist);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				continue;
			}
			if(item instanceof Contact){
				try {
					// A contact entry is built by parsing Contact.toString() as JSON; if that
					// fails, the contact is logged and left out.
					jA.put(new JSONObject(item.toString()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				continue;
			}
			if(item instanceof JSONObject){
				try {
					JSONObject tourist = new JSONObject();
					tourist.put("type", TYPE_OF_SINA);
					// The Sina "bid" is stored under "uid" so every entry has the same shape.
					// getLong throws if bid is absent, which drops that entry.
					tourist.put("uid", ((JSONObject) item).getLong("bid"));
					tourist.put("nickname", ((JSONObject) item).getString("nickname"));
					tourist.put("profile_img", ((JSONObject) item).getString("profile_img"));
					jA.put(tourist);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		Memory.tourists = jA;
		savePreference();
	}
	
	/**
	 * Reads contacts off the main thread and hands the finished list to onPostExecute, which
	 * appends it and rematches the saved picks.
	 */
	private void loadingContact() {
		new AsyncTask<Void, Void, ArrayList<Contact>>(){

			@Override
			protected ArrayList<Contact> doInBackground(Void... params) {
				// Filled here and handed to the main thread, which the adapter reads contactList on.
				ArrayList<Contact> contacts = new ArrayList<Contact>();
				// Load all contacts
				String select = "((" + Contacts.DISPLAY_NAME + " NOTNULL) AND ("
						+ Contacts.HAS_PHONE_NUMBER + "=1) AND ("
						+ Contacts.DISPLAY_NAME + " != '' ))";
				// Only contacts with a non-empty display name and at least one phone number are
				// read, sorted by name in the locale's order.
				Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
						CONTACTS_SUMMARY_PROJECTION, select, null,
						Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");	
				while (c.moveToNext()) {					
					int id = c.getInt(SUMMARY_ID_COLUMN_INDEX);			
					int photoId = c.getInt(SUMMARY_PHOTO_ID_COLUMN_INDEX);
					String name = c.getString(SUMMARY_NAME_COLUMN_INDEX);
					
					// Each contact costs two more queries, one for its first phone number and one
					// for its first email.
					String phoneNum = lookUpPhoneNum(id);
					String eMail = lookUpEMail(id);
					
					Contact contact = new Contact();
					contact.setType(TYPE_OF_SYSTEM);
					contact.setNickName(name);
					contact.setPicId(photoId);
					contact.seteMail(eMail);
					contact.setTelPhone(phoneNum);
					contacts.add(contact);
				}
				c.close();
				return contacts;
			}

			@Override
			protected void onPostExecute(ArrayList<Contact> result) {
				// Runs on the main thread, so contactList is only changed where the adapter reads
				// it.
				contactList.addAll(result);
				initSelected();
				adapter.notifyDataSetChanged();
			}
			
		}.execute();
		
	}
	
	/**
	 * Returns the first email address stored for the contact id, or null if it has none.
	 */
	private String lookUpEMail(int id){
		String eMail = null;
		Cursor emails = getContentResolver().query(CommonDataKinds.Email.CONTENT_URI,
				null, CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
		if(emails.moveToNext()){//取第一个
	        eMail = emails.getString(emails.getColumnIndex(
			    		CommonDataKinds.Email.DATA));
	    }
		emails.close();
		return eMail;
	}
	
	/**
	 * Returns the first phone number stored for the contact id, or null if it has none.
	 */
	private String lookUpPhoneNum(int id){
		String phoneNum = null;
		Cursor phones = getContentResolver().query(Phone.CONTENT_URI,
			null, Phone.CONTACT_ID + " = " + id, null, null);
		if(phones.moveToNext()){//取第一个
			phoneNum = phones.getString(phones.getColumnIndex(
	        		Phone.NUMBER));
        }
		phones.close();
		return phoneNum;
	}

}
