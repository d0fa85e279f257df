/*
 * Sends API requests described by Form objects through HttpUtil and turns each JSON reply into an
 * HttpResult whose payload type is chosen by the request path. It also merges those replies with
 * the per-user SQLite caches (TimeLineDao, PublishListDao) for the owner's timeline. httpRequest
 * is the single entry point, and every fetch helper here goes through it. The timeline and queue
 * helpers read the shared static Memory.mSelf, so a logged-in user must be set before they are
 * called. A changed background image is written back to Memory.mSelf, and the home timeline
 * handler is told about it when one is registered.
 */
package com.obmelix.dataaccess;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.obmelix.app.activity.timeline.HomeTimelineActivity;
import com.obmelix.entity.AttitudeListResult;
import com.obmelix.entity.CommListResult;
import com.obmelix.entity.Comment;
import com.obmelix.entity.ErrorInfo;
import com.obmelix.entity.Expression;
import com.obmelix.entity.Form;
import com.obmelix.entity.Friend;
import com.obmelix.entity.HttpResult;
import com.obmelix.entity.IntervalResult;
import com.obmelix.entity.MsgListResult;
import com.obmelix.entity.Spot;
import com.obmelix.entity.TimeLine;
import com.obmelix.entity.TimelineListResult;
import com.obmelix.entity.User;
import com.obmelix.util.Configer;
import com.obmelix.util.EntityUtil;
import com.obmelix.util.HandlerManager;
import com.obmelix.util.HttpUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataCenter {

	/**
	 * Tag used for every log line in this class, including the cache-versus-API messages.
	 */
	private static final String TAG = "http";

	/**
	 * 根据form提交HTTP请求, 并自动解析返回后的数据
	 * 
	 * @param form
	 * @return
	 */
	public static HttpResult httpRequest(Form form) throws JSONException {

		// Three outcomes come before any parsing: submit throws gives error "500", submit returns
		// null gives "501", and otherwise the raw text goes on.
		String getInfo = null;
		/* 提交请求并取得返回结果 */
		try {
			getInfo = HttpUtil.submit(form);
		} catch (Exception e) {
			return new HttpResult(false, new ErrorInfo("500", "网络不给力，请稍后再试。"));
		}

		if (getInfo == null)
			return new HttpResult(false, new ErrorInfo("501", "网络不给力，请稍后再试。"));

		// If the reply is not a JSON object, for example the top-level arrays of
		// /izy/attitude/get_all, jObj stays null. checkRequestResult then finds no error, and
		// those array branches parse getInfo again themselves.
		JSONObject jObj = null;
		try {
			jObj = new JSONObject(getInfo);
		} catch (Exception err) {
		}

		/* 可能有预期的错误码 */
		ErrorInfo gaiErrorInfo = checkRequestResult(jObj);

		/* 有错误码，直接交由前端处理 */
		if (gaiErrorInfo != null) {
			Log.e(TAG, "API-" + form.getAction() + "error：" + gaiErrorInfo.getErrInfo());
			return new HttpResult(false, gaiErrorInfo);
		}

		/* 没有错误码，进一步解析 */
		HttpResult result = null;
		// Branches compare the action without its suffix, so the keys below are bare paths.
		String action = form.getActionNotIncludeSuffix();
		if (action.equals("/account/login")) {
			// The login payload is just the raw "token" value. If the key is missing,
			// JSONException propagates to the caller.
			result = new HttpResult(jObj.get("token"));

		} else if (action.equals("/account/create")) {
			// The "user" object is optional: when it is absent the payload is {token, null}, but a
			// missing "token" still throws.
			JSONObject userJSON = null;
			try {
				userJSON = jObj.getJSONObject("user");
			} catch (JSONException err) {
			}
			User user = null;
			if (userJSON != null) {
				user = (User) EntityUtil.jSONTOEntity(userJSON, User.class);
			}
			result = new HttpResult(new Object[] { jObj.get("token"), user });

		} else if (action.equals("/account/verify") || action.equals("/account/show")) {
			// Both paths return the whole reply object mapped to a User.
			result = new HttpResult(EntityUtil.jSONTOEntity(jObj, User.class));

		} else if (action.equals("/izy/timeline/home") || action.equals("/izy/timeline/get_by_user") || action.equals("/izy/timeline/get_by_spots")) {
			TimelineListResult listresult = new TimelineListResult(jObj);
			result = new HttpResult(listresult);

		} else if (action.equals("/spots/search") || action.equals("/izy/spots/lbs/radius")) {
			ArrayList<Spot> list = new ArrayList<Spot>();
			// The "spots" value is read as text and re-parsed as an array, and each element
			// becomes a Spot.
			JSONArray spotJSONArray = new JSONArray(jObj.getString("spots"));
			for (int i = 0; i < spotJSONArray.length(); i++) {
				JSONObject spotJSON = spotJSONArray.getJSONObject(i);
				list.add((Spot) EntityUtil.jSONTOEntity(spotJSON, Spot.class));
			}
			// Only the radius search adds recommendations. A failure while parsing "recommends"
			// keeps whatever was added before it, possibly nothing.
			if (action.equals("/izy/spots/lbs/radius")) {
				ArrayList<Spot> list2 = new ArrayList<Spot>();
				try {
					JSONArray recommendJSONArray = new JSONArray(jObj.getString("recommends"));
					for (int i = 0; i < recommendJSONArray.length(); i++) {
						JSONObject spotJSON = recommendJSONArray.getJSONObject(i);
						list2.add((Spot) EntityUtil.jSONTOEntity(spotJSON, Spot.class));
					}
				} catch (Exception e) {
				}

				// Payload order is fixed: index 0 holds the recommended spots and index 1 the
				// spots found.
				result = new HttpResult(new ArrayList[] { list2, list });
			} else {
				result = new HttpResult(list);
			}

		} else if (action.equals("/izy/attitude/get_all")) {

			// This reply is a top-level JSON array, so the raw text is parsed instead of jObj.
			JSONArray expressionJSONArray = new JSONArray(getInfo);
			int size = expressionJSONArray.length();

			ArrayList<Expression> list = new ArrayList<Expression>(size);
			for (int i = 0; i < size; i++) {
				JSONObject expressionJSON = expressionJSONArray.getJSONObject(i);
				list.add((Expression) EntityUtil.jSONTOEntity(expressionJSON, Expression.class));
			}

			result = new HttpResult(list);

		} else if (action.equals("/friendships/followers") || action.equals("/friendships/friends") || action.equals("/friendships/search_friends") || action.equals("/friendships/search_fans") || action.equals("/search/search_user")) {
			ArrayList<User> friendList = new ArrayList<User>();
			JSONArray friendJSONArray = jObj.getJSONArray("users");
			for (int i = 0; i < friendJSONArray.length(); i++) {
				JSONObject friendJSON = friendJSONArray.getJSONObject(i);
				friendList.add((User) EntityUtil.jSONTOEntity(friendJSON, User.class));
			}
			result = new HttpResult(friendList);
			// hasMore is cleared only when "next_cursor" is exactly 0. A missing or non-integer
			// cursor leaves the result's default unchanged.
			try {
				if (jObj.getInt("next_cursor") == 0) {
					result.setHasMore(false);
				}
			} catch (Exception e) {

			}

		} else if (action.equals("/izy/user/get_nearby") || action.equals("/izy/spots/users_operated")) {
			ArrayList<Friend> list = new ArrayList<Friend>();
			// The reply is an object whose keys are not used. Each value is re-parsed as a Friend,
			// in the order the object's keys iterate.
			Iterator<String> iterator = jObj.keys();
			while (iterator.hasNext()) {
				JSONObject userJSON = new JSONObject(jObj.getString(iterator.next()));
				Friend friend = (Friend) EntityUtil.jSONTOEntity(userJSON, Friend.class);
				list.add(friend);
			}
			result = new HttpResult(list);
		} else if (action.equals("/izy/user/get_by_shocked")) {
			// Like get_all, this reply is a top-level array parsed from the raw text.
			JSONArray arr = new JSONArray(getInfo);
			ArrayList<Friend> list = new ArrayList<Friend>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject userJSON = arr.getJSONObject(i);
				list.add((Friend) EntityUtil.jSONTOEntity(userJSON, Friend.class));
			}
			result = new HttpResult(list);
		} else if (action.equals("/izy/timeline/users")) {
			AttitudeListResult attitudeListResult = new AttitudeListResult(jObj);
			result = new HttpResult(attitudeListResult);
		} else if (action.equals("/izy/timeline/comment/list")) {
			result = new HttpResult(new CommListResult(jObj));
		} else if (action.equals("/izy/timeline/comment/post") || action.equals("/izy/timeline/comment/reply")) {
			result = new HttpResult(EntityUtil.jSONTOEntity(jObj, Comment.class));
		} else if (action.equals("/friendships/destroy") || action.equals("/izy/attitude/set")) {
			// These calls need no parsed payload, so the raw reply text is returned.
			result = new HttpResult(getInfo);
		} else if (action.equals("/izy/interval")) {
			result = new HttpResult(new IntervalResult(jObj));
		} else if (action.equals("/msg/line_list")) {
			result = new HttpResult(new MsgListResult(jObj));
		} else {
			// Paths with no branch also get the raw text, so callers of such paths receive a
			// String payload.
			result = new HttpResult(getInfo);
		}
		return result;
	}

	/**
	 * 检查服务器返回的数据是否存在错误
	 */
	private static ErrorInfo checkRequestResult(JSONObject jObj) {
		// An error is built only when both "err" and "errno" are present. If either is missing,
		// the JSONException is swallowed and null means success, as it does for a null object.
		ErrorInfo errorInfo = null;
		if (jObj != null) {
			try {
				// The message arrives URL-encoded and is decoded with the single-argument
				// URLDecoder.decode.
				String err = URLDecoder.decode(jObj.get("err").toString());
				String errno = jObj.getString("errno");
				errorInfo = new ErrorInfo(errno, err);
			} catch (JSONException e) {
			}
		}
		return errorInfo;
	}

	/**
	 * Refreshes the cache from the first API page (max_id -1) only when the cached timeline is
	 * empty or the owner's background is blank. Otherwise it does nothing.
	 */
	public static void confirmTimelineCache() {

		if (Memory.mSelf != null) {
			TimeLineDao timeLineDao = new TimeLineDao(Memory.mSelf.getId());
			if (timeLineDao.selectAll().size() == 0 || Memory.mSelf.getIzyBackground().length() == 0) {
				Log.i(TAG, "load timeline data from API");
				HttpResult apiResult = getSelfTimeLine(-1);
				if (apiResult != null) {
					if (apiResult.isSuccess()) {
						TimelineListResult listResult = (TimelineListResult) apiResult.getResult();
						if (listResult != null) {
							Handler handler = HandlerManager.getHandler(HomeTimelineActivity.class.getName());
							// 用户背景验证
							if (Memory.mSelf != null) {
								if (listResult.getUser() != null) {
									String izyBg = listResult.getUser().getIzyBackground();
									String cacheBg = Memory.mSelf.getIzyBackground();
									// The background is replaced only when the server value is
									// non-empty and differs. A server value of "" keeps the cached
									// one.
									if (izyBg.length() > 0 && !izyBg.equals(cacheBg)) {
										Memory.mSelf.setIzyBackground(izyBg);
										if (handler != null)
											handler.sendEmptyMessage(HomeTimelineActivity.WHAT_UPDATE_BG);
									}
								}
							}

							// An empty or missing page leaves the database untouched.
							if (listResult.getList() != null && listResult.getList().size() > 0) {
								timeLineDao.importTimeline(listResult.getList());
							}
						}
					}
				}

			}
		}

	}

	/**
	 * 从缓存获取主人的时间轴
	 * 
	 * @return
	 */
	public static HttpResult getSelfTimelineFromCache() {
		// With no owner this still returns a result holding an empty list, never null.
		TimelineListResult listResult = new TimelineListResult();
		listResult.setUser(Memory.mSelf);
		if (Memory.mSelf == null) {
			return new HttpResult(listResult);
		}
		TimeLineDao timeLineDao = new TimeLineDao(Memory.mSelf.getId());
		PublishListDao publishListDao = new PublishListDao(Memory.mSelf.getId());
		Log.i(TAG, "load timeline data from cache, first");
		// 从publish_list表中载入未上传的本地数据，并优先显示
		listResult.addList(publishListDao.selectAllTimelineForm());
		listResult.addList(timeLineDao.selectAll());
		return new HttpResult(listResult);
	}

	/**
	 * 获取主人的时间轴
	 * 
	 * @return
	 */
	public static HttpResult getSelfTimeLine(boolean loadFromApiFirst) {
		// Reads the cache unless loadFromApiFirst is set, and calls the API when forced or when
		// the cache gave nothing. After a successful import the list is rebuilt from the database,
		// not from the API objects.
		TimelineListResult listResult = new TimelineListResult();
		listResult.setUser(Memory.mSelf);
		if (Memory.mSelf == null) {
			return new HttpResult(listResult);
		}
		TimeLineDao timeLineDao = new TimeLineDao(Memory.mSelf.getId());
		PublishListDao publishListDao = new PublishListDao(Memory.mSelf.getId());
		HttpResult result = null;

		if (!loadFromApiFirst) {
			Log.i(TAG, "load timeline data from cache, first");
			// 从publish_list表中载入未上传的本地数据，并优先显示
			listResult.addList(publishListDao.selectAllTimelineForm());
			listResult.addList(timeLineDao.selectAll());
		}

		// Example: loadFromApiFirst=false with 3 cached rows skips the API and returns those 3.
		// With 0 rows it falls through to the API.
		if (loadFromApiFirst || listResult.getList().size() == 0) {
			Log.i(TAG, "load timeline data from API");
			result = getSelfTimeLine(-1);
			if (result != null) {
				if (result.isSuccess()) {
					TimelineListResult httplistResult = (TimelineListResult) result.getResult();
					if (httplistResult != null) {
						Handler handler = HandlerManager.getHandler(HomeTimelineActivity.class.getName());
						// 用户背景验证
						if (Memory.mSelf != null) {
							if (httplistResult.getUser() != null) {
								String izyBg = httplistResult.getUser().getIzyBackground();
								String cacheBg = Memory.mSelf.getIzyBackground();
								if (izyBg.length() > 0 && !izyBg.equals(cacheBg)) {
									Memory.mSelf.setIzyBackground(izyBg);
									if (handler != null)
										handler.sendEmptyMessage(HomeTimelineActivity.WHAT_UPDATE_BG);
								}
							}
						}

						if (httplistResult.getList() != null && httplistResult.getList().size() > 0) {
							timeLineDao.importTimeline(httplistResult.getList());
						}
					}
				} else {
					// An API error result is returned as is, with no cached data attached.
					return result;
				}
			} else {
				// A null result means httpRequest threw. The list gathered so far is returned,
				// which here is always empty.
				return new HttpResult(listResult);
			}
			// Re-reading pending posts and cached rows shows what importTimeline stored, in the
			// same order as the cache-first path.
			listResult.addList(publishListDao.selectAllTimelineForm());
			listResult.addList(timeLineDao.selectAll());
		}

		result = new HttpResult(listResult);
		return result;
	}

	/**
	 * 获取主人的时间轴
	 * 
	 * @return
	 */
	public static HttpResult getSelfTimeLine(long maxId) {
		// Callers pass maxId -1 for the first page. Memory.mSelf must be non-null, and parse
		// exceptions are swallowed, so null means the request failed outside the error-code path.
		HttpResult result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", String.valueOf(Memory.mSelf.getId()));
		params.put("max_id", String.valueOf(maxId));
		params.put("count", String.valueOf(Configer.timeLinePageCount));
		params.put("_iter", "1");
		// The _format value is sent as is and shapes the fields the server returns.
		params.put("_format", "/list/*/user=user_s&/list/*/spots=spot_s&/list/*/images/*/_custom=phone_pic,original_pic&/list/*/comments/*/user=user_s&/list/*/comments/*/to_user=user_s&/list/*/ext/fuser/*/_custom=id,nickname&/list/*/ext/spots=spot_s&/user/_custom=izy_background,izy_bg");
		Form form = new Form("/izy/timeline/home", Form.REQUEST_MODE_GET, null, null, params);

		try {
			result = DataCenter.httpRequest(form);
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * 获取好友的时间轴
	 * 
	 * @return
	 */
	public static HttpResult getFriendTimeLine(long friendId, long maxId, long lastId) {
		// Differs from the owner's version by taking the user id as a parameter and adding
		// last_id. It returns null on exceptions in the same way.
		HttpResult result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", String.valueOf(friendId));
		params.put("max_id", String.valueOf(maxId));
		params.put("last_id", String.valueOf(lastId));
		params.put("count", String.valueOf(Configer.timeLinePageCount));
		params.put("_iter", "1");
		params.put("_format", "/list/*/user=user_s&/list/*/spots=spot_s&/list/*/images/*/_custom=phone_pic,original_pic&/list/*/comments/*/user=user_s&/list/*/comments/*/to_user=user_s&/list/*/ext/fuser/*/_custom=id,nickname&/list/*/ext/spots=spot_s&/spots/_custom=izy_background,near_num&/user/_custom=id,follows,fans,face_m,friendship,nickname,izy_background,izy_bg");
		Form form = new Form("/izy/timeline/get_by_user", Form.REQUEST_MODE_GET, null, null, params);

		try {
			result = DataCenter.httpRequest(form);
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * 获取目的地时间轴
	 * 
	 * @return
	 */
	public static HttpResult getDestinationTimeLine(long id, long maxId, String type) {
		HttpResult result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("spots_id", String.valueOf(id));
		// The type filter is sent only when non-empty, so "" asks for all types.
		if (type.length() > 0)
			params.put("type", type);
		params.put("max_id", String.valueOf(maxId));
		params.put("count", String.valueOf(Configer.timeLinePageCount));
		params.put("_iter", "1");
		params.put("_format", "/list/*/user=user_s&/list/*/spots=spot_s&/list/*/images/*/_custom=phone_pic,original_pic&/list/*/comments/*/user=user_s&/list/*/comments/*/to_user=user_s&/list/*/ext/fuser/*/_custom=id,nickname&/list/*/ext/spots=spot_s&/spots/_custom=izy_background,near_num");
		Form form = new Form("/izy/timeline/get_by_spots", Form.REQUEST_MODE_GET, null, null, params);

		try {
			result = DataCenter.httpRequest(form);
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * 获取发送队列中的所有时间轴消息
	 * 
	 * @return
	 */
	public static ArrayList<TimeLine> getSendQueue() {
		// Each row is read by position: index 0 is the local row id, index 1 the stored JSON,
		// index 3 the send status text.
		ArrayList<TimeLine> result = new ArrayList<TimeLine>();
		ArrayList<Object[]> data = new PublishListDao(Memory.mSelf.getId()).selectAllForm();

		for (Object[] item : data) {
			int localId = Integer.parseInt(item[0].toString());
			String sendStatus = item[3].toString();

			try {
				JSONObject jObj = new JSONObject(item[1].toString());
				TimeLine feed = (TimeLine) EntityUtil.jSONTOEntity(jObj, TimeLine.class);
				feed.setLocalId(localId);
				// Any non-empty status text marks the item as failed, and an empty status marks it
				// as waiting.
				if (sendStatus != null && sendStatus.length() > 0) {
					feed.setStatusError();
				} else {
					feed.setStatusWait();
				}
				// Rows whose JSON does not parse are skipped, so the queue can be shorter than the
				// table.
				result.add(feed);
			} catch (JSONException e) {
			}
		}

		return result;
	}

	/**
	 * 从时间轴发送队列里，删除指定的队列
	 * 
	 * @param dbId
	 */
	public static void removeItemFromQueue(int dbId) {
		// Deletes by local row id, not server id, and needs Memory.mSelf set.
		new PublishListDao(Memory.mSelf.getId()).delete(dbId);
	}

	/**
	 * 删除时间轴数据
	 * 
	 * @param entity
	 */
	public static void removeTimelineItem(TimeLine entity) {
		// Runs off the calling thread. The local row is deleted when localId > 0 and the server
		// delete is sent when the server id > 0, so an item can trigger both. The outcome is not
		// reported back.
		new AsyncTask<TimeLine, Void, Void>() {
			@Override
			protected Void doInBackground(TimeLine... params) {
				if (params[0].getLocalId() > 0) {
					new TimeLineDao(Memory.mSelf.getId()).delete(params[0].getLocalId());
				}
				if (params[0].getId() > 0) {
					HashMap<String, String> params2 = new HashMap<String, String>();
					params2.put("timeline_id", String.valueOf(params[0].getId()));
					Form form = new Form("/izy/timeline/delete", params2);
					try {
						DataCenter.httpRequest(form);
					} catch (Exception e) {
					}
				}
				return null;
			}
		}.execute(entity);

	}

	/**
	 * 获取评论数据
	 * 
	 * @return
	 */
	public static CommListResult getCommentData(long timeline_id, int page) {

		// Page size is fixed at 20. Pages are counted by the "page" argument, not by cursor ids.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", String.valueOf(timeline_id)); // 动态ID
		params.put("page", String.valueOf(page)); // 第几页
		params.put("count", "20"); // 每页返回几条
		params.put("_iter", "1");
		params.put("_format", "/list/*/user=user_s&/list/*/to_user=user_s");

		Form form = new Form("/izy/timeline/comment/list", Form.REQUEST_MODE_GET, null, null, params);

		// Returns null both for an error reply, which is logged, and for any exception, including
		// a null result from httpRequest.
		try {
			HttpResult result = DataCenter.httpRequest(form);
			if (result.isSuccess()) {
				return (CommListResult) result.getResult();
			} else {
				Log.e(TAG, "getCommentList err" + result.getErrorInfo().getErrInfo());
			}
		} catch (Exception e) {
		}

		return null;

	}

}
