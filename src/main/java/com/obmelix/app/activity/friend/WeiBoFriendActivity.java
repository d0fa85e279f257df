/*
 * Lists Sina Weibo friends in an auto-loading list, with a search bar and a follow button on each
 * row. Pages are fetched by page number and appended to friendList. A search instead replaces
 * friendList with its results, while originalData keeps the unfiltered list. The unfiltered list
 * comes back when the search text is cleared or when the next page loads. Every list request goes
 * through GetWeiBoFriendTask, whose isSearch check decides between appending and replacing. When
 * the server answers with one particular error number, a Sina binding is requested, and once it
 * succeeds the first page is fetched again.
 */
package com.obmelix.app.activity.friend;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.app.activity.base.BaseBindActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.entity.Form;
import com.obmelix.entity.HttpResult;
import com.obmelix.parser.AsyncImageLoader;
import com.obmelix.util.Configer;
import com.obmelix.util.DataReporter;
import com.obmelix.util.HandlerManager;
import com.obmelix.widget.AutoLoadListView;
import com.obmelix.widget.HeadView;
import com.obmelix.widget.SearchBar;
import com.obmelix.widget.TopBar;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新浪微博好友列表
 * */
public final class WeiBoFriendActivity extends BaseBindActivity {

    /**
     * The data the adapter shows. It starts as an empty array rather than null, so pages can be
     * put into it directly.
     */
    private JSONArray friendList = new JSONArray();
    private WeiBoFriendAdapter adapter;
    private AutoLoadListView listView;

    private SearchBar search;
    /**
     * True while search results are shown. It makes the next GetWeiBoFriendTask result replace
     * friendList instead of being appended to it.
     */
    private boolean isSearch = false;
    /**
     * Owned by this activity and finished in onDestroy.
     */
    private AsyncImageLoader imageLoader = new AsyncImageLoader();
    /**
     * Number of the last page requested. The first page is 1, and each auto-load pre-increments
     * it, so successive loads ask for pages 2, 3 and so on.
     */
    private int page = 1;
    /**
     * Starts as the same array as friendList, so appended pages show up in both until a search
     * swaps friendList for its results.
     */
    private JSONArray originalData = friendList;
    /** The first page's request, sent again once a binding asked for by the server succeeds. */
    private Form firstPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wei_bo_friend);

        // set the title
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setTitle(R.string.friend_of_sina_weibo);

        listView = (AutoLoadListView) findViewById(R.id.list);
        adapter = new WeiBoFriendAdapter();
        listView.setAdapter(adapter);
        listView.setOnLoadListener(new AutoLoadListView.OnLoadListener() {
            @Override
            public void onLoad(int endPosition) {
                // Clearing the flag makes this page append to friendList instead of replacing it;
                // search results shown are first swapped back for the unfiltered list, which the
                // page belongs to.
                isSearch = false;
                friendList = originalData;
                adapter.notifyDataSetChanged();
                HashMap<String, String> params = new HashMap<String, String>();
                // filter 2 and the page size match the first-page request built in onCreate.
                params.put("filter", String.valueOf(2));
                params.put("count", String.valueOf(Configer.friendPageCount));
                params.put("page", String.valueOf(++page));
                params.put("_format", "/users/*/_custom=id,nickname,gender,face_m,face_s,vyou,fans,friendship");
                Form form = new Form("/3rd/sina/friends", Form.REQUEST_MODE_GET, null,
                        null, params);
                new GetWeiBoFriendTask().execute(form);
            }
        });

        search = (SearchBar) findViewById(R.id.search);
        search.setOnSearchListener(new SearchBar.OnSearchListener() {
            @Override
            public void onSearch(String searchValue) {
                // Keeps the unfiltered list (not an earlier search's results) so that clearing the
                // search text can bring it back.
                if (!isSearch) {
                    originalData = friendList;
                }
                isSearch = true;
                HashMap<String, String> params = new HashMap<String, String>();
                // The typed text is sent as q, with no page number.
                params.put("q", searchValue);
                params.put("count", String.valueOf(Configer.friendPageCount));
                params.put("_format", "/users/*/_custom=id,nickname,gender,face_m,face_s,vyou,fans,friendship");
                Form form = new Form("/3rd/sina/search_friends",
                        Form.REQUEST_MODE_GET, null, null, params);
                new GetWeiBoFriendTask().execute(form);
            }
        });
        search.setOnEditTextChangedListener(new SearchBar.OnEditTextChangedListener() {
            @Override
            public void onEditTextChanged(String content) {
                // Only null or empty text restores the unfiltered list. isSearch stays true, so a
                // later search keeps the originalData already saved.
                if (content == null || content.equals("")) {
                    friendList = originalData;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // 获取微博好友列表，并刷新微博好友列表
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("filter", String.valueOf(2));
        params.put("count", String.valueOf(Configer.friendPageCount));
        params.put("page", String.valueOf(page));
        params.put("_format", "/users/*/_custom=id,nickname,gender,face_m,face_s,vyou,fans,friendship");
        // Kept in a field so that onBindSucceed can send the same request again.
        firstPage = new Form("/3rd/sina/friends", Form.REQUEST_MODE_GET, null, null,
                params);

        new GetWeiBoFriendTask().execute(firstPage);
    }

    @Override
    protected void onGestureToLeftBtn() {
        backToPreviousActivity();
    }

    private static class ViewHolder {
        ImageView head;
        TextView name;
        ImageView inviteBtn;
    }

    class WeiBoFriendAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return friendList == null ? 0 : friendList.length();
        }

        @Override
        public JSONObject getItem(int position) {
            // Returns null when the position is out of range, because the JSONException is caught.
            JSONObject object = null;
            try {
                object = friendList.getJSONObject(position);
            } catch (JSONException e) {
            }

            return object;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = View.inflate(mContext,
                        R.layout.weibo_friend_item, null);
                vh = new ViewHolder();
                vh.name = (TextView) convertView.findViewById(R.id.name);
                HeadView headView = (HeadView) convertView
                        .findViewById(R.id.head);
                headView.setDefaultImg(R.drawable.head_60_bg, R.drawable.head_60_mask_white, R.drawable.head_60_shadow);
                vh.head = headView.getHead();
                vh.inviteBtn = (ImageView) convertView.findViewById(R.id.opt_btn);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            final JSONObject friend = getItem(position);

            try {
                // A missing field is skipped silently through the caught JSONException.
                vh.name.setText(friend.getString("nickname"));
            } catch (JSONException e) {
            }

            try {
                // The profile_img URL is stored as the head view's tag, and loadBitmap is passed
                // only that view.
                String url = friend.getString("profile_img");
                vh.head.setTag(url);
                if (url != null) {
                    imageLoader.loadBitmap(vh.head);
                }
            } catch (JSONException e) {
            }

            // Final copy so the task's onPostExecute can change this row's button. A recycled row's
            // button starts again as this row's follow button.
            final ImageView inviteBtn = vh.inviteBtn;
            inviteBtn.setBackgroundResource(R.drawable.btn_follow);
            inviteBtn.setEnabled(true);
            inviteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled at once so that repeated taps send no further follow requests.
                    // Within this code it is re-enabled only when the row is bound again.
                    v.setEnabled(false);
                    new AsyncTask<Void, Void, HttpResult>() {
                        @Override
                        protected HttpResult doInBackground(Void... params) {
                            HttpResult result = null;

                            long userId = 0;
                            try {
                                // The follow target is the friend's bid field; if that field is
                                // absent, userId stays 0.
                                userId = friend.getLong("bid");
                            } catch (JSONException e) {
                            }
                            HashMap<String, String> paramsCreate = new HashMap<String, String>();
                            paramsCreate.put("user_id", String.valueOf(userId));
                            // type 2 and the report from DataReporter.getFriendAddReport(5,
                            // userId) are sent along with the follow request.
                            paramsCreate.put("type", String.valueOf(2));
                            paramsCreate
                                    .put("_report_proxy", DataReporter
                                            .getFriendAddReport(
                                                    5, userId));
                            Form form = new Form("/friendships/create",
                                    paramsCreate);

                            try {
                                result = DataCenter.httpRequest(form);
                            } catch (Exception e) {
                            }

                            return result;
                        }

                        @Override
                        protected void onPostExecute(HttpResult result) {
                            // A null result, meaning the request threw, shows nothing and leaves
                            // the button disabled.
                            if (result != null) {
                                if (result.isSuccess()) {
                                    showToast(R.string.cared_success, true);
                                    inviteBtn
                                            .setBackgroundResource(R.drawable.btn_followed);
                                    // If a MyFriendActivity handler is registered, it is sent
                                    // REQUEST_CARED_DATA; otherwise nothing is sent.
                                    Handler handler = HandlerManager
                                            .getHandler(MyFriendActivity.class
                                                    .getName());
                                    if (handler != null) {
                                        handler.sendEmptyMessage(MyFriendActivity.REQUEST_CARED_DATA);
                                    }
                                } else {
                                    showToast(result.getErrorInfo()
                                            .getErrInfo(), true);
                                }
                            }
                        }
                    }.execute();
                }
            });

            return convertView;
        }
    }

    /**
     * Runs any list request, whether a page, a search or the first page, and applies the result
     * according to isSearch at the moment the result comes back.
     */
    class GetWeiBoFriendTask extends AsyncTask<Form, Void, HttpResult> {
        @Override
        protected void onPreExecute() {
            showProgress(R.string.loading);
        }

        @Override
        protected HttpResult doInBackground(Form... forms) {
            HttpResult result = null;
            try {
                result = DataCenter.httpRequest(forms[0]);
            } catch (Exception e) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            hideProgress();

            if (result == null) {
                // A request that threw stops further auto-loads.
                listView.setEnd(true);
            } else if (result.isSuccess()) {
                try {
                    // The result object is turned into text and parsed again as a JSON array; a
                    // parse failure leaves the list unchanged.
                    JSONArray friends = new JSONArray(result.getResult().toString());
                    if (!isSearch) {
                        // An empty page marks the end of the list. A non-empty page is appended
                        // one element at a time, into the array that originalData may share.
                        if (friends.length() > 0) {
                            for (int i = 0; i < friends.length(); i++) {
                                friendList.put(friends.get(i));
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            listView.setEnd(true);
                        }
                    } else {
                        // Search results replace what is shown, but not originalData.
                        friendList = friends;
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                }
            } else if (result != null
                    && result.getErrorInfo().getErrNo()
                            .equals("418402")) {
                request3rdBind("sina");
            }
        }
    }

    @Override
    protected void onBindSucceed(String type) {
        super.onBindSucceed(type);

        // Sends the first-page request again after binding. With isSearch false, its result is
        // appended to friendList.
        new GetWeiBoFriendTask().execute(firstPage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The image loader is finished after the base class's teardown.
        imageLoader.finish();
    }
}
