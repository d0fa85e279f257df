/*
 * Static helpers that bind a TimeLine record's title, type icon, content text, time and pictures
 * into row views, plus one background thread that downloads content pictures. A picture request
 * goes through loadBitmapByTag: the URL is stored as the ImageView's tag, the thread is created on
 * first use, and the request is queued in a map keyed by URL. The thread takes requests oldest
 * first and downloads each one. It then checks that the view's tag still equals the URL, scales
 * the picture to contentImageWidth and posts it through a Handler. The title helpers build
 * coloured segments with TextUtil.buildSpannableText and hide the TextView when there is nothing
 * to show.
 */
package com.obmelix.app.activity.timeline;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.TimeLine;
import com.obmelix.entity.Tourist;
import com.obmelix.parser.AsyncImageLoader;
import com.obmelix.parser.HttpImageParser;
import com.obmelix.parser.TouristsParser;
import com.obmelix.util.ImageUtil;
import com.obmelix.util.JsonUtil;
import com.obmelix.util.TextUtil;
import com.obmelix.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class TimelineParser {
	/**
	 * Written by the adapter and read by the loader thread, hence volatile. A value of zero or
	 * less stops downloaded pictures from being shown.
	 */
	private static volatile int contentImageWidth = 200;
	private static LoaderThread thread;
	/**
	 * Created when the class is initialized, so it posts to that thread's looper. The loader uses
	 * it to set bitmaps outside its own thread.
	 */
	private static Handler handler = new Handler();
	/**
	 * The monitor the loader waits on when its queue is empty, and the one load() notifies.
	 */
	private static Object lock = new Object();
	private static boolean isFinish = false;

	static class LoaderThread extends Thread {
		/**
		 * Pending requests in insertion order, mapping URL to target view. A second request for
		 * the same URL replaces the view but keeps the URL's original place in the order.
		 */
		Map<String, ImageView> mTaskMap;
		private volatile boolean mIsWait;

		public LoaderThread() {
			mTaskMap = Collections.synchronizedMap(new LinkedHashMap<String, ImageView>());
		}

		public void load(ImageView imageView, String url) {
			mTaskMap.remove(imageView);
			mTaskMap.put(url, imageView);
			// The waiting thread is woken only if it has flagged itself as waiting. The re-check
			// in run covers a request that arrives just before the flag is set.
			if (mIsWait) {
				synchronized (lock) { // 确保锁定对象和等待线程唤醒中使用的对象相同
					lock.notify();
				}
			}
		}

		@Override
		public void run() {
			Log.v("AsyncImage", "*********************start");
			while (isFinish == false) {
				if (mTaskMap.isEmpty()) {
					try {
						// The flag is set before the locked re-check, so any load() after this
						// point will notify.
						mIsWait = true;
						// Looked at again under the lock: a load() since the first look is not
						// missed.
						synchronized (lock) {
							if (mTaskMap.isEmpty())
								lock.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					mIsWait = false;
					// Takes the oldest pending request. The synchronized map's own lock guards the
					// iterator against a load() on the UI thread.
					String url;
					synchronized (mTaskMap) {
						url = mTaskMap.keySet().iterator().next();
					}
					final ImageView imageView = mTaskMap.remove(url);
					// The view's tag is compared before and after the download. A recycled row may
					// have been rebound to another URL meanwhile, and then the picture is dropped.
					if (imageView.getTag().equals(url)) {
						final Bitmap bitmap = HttpImageParser.getImage(url);
						if (imageView.getTag().equals(url)) {
							if (contentImageWidth > 0) {
								final Bitmap scaledImg = ImageUtil.getCenterDropImage(bitmap, contentImageWidth, -1);
								// Views belong to the UI thread, so the bitmap is set through the
								// handler and not directly from this thread.
								handler.post(new Runnable() {
									@Override
									public void run() {
										imageView.setImageBitmap(scaledImg);
									}
								});
							}
						}
					}
				}
			}
			Log.v("TimelineParser.LoaderThread", "******end");
		}

	}

	public static void setContentImageWidth(int width) {
		contentImageWidth = width;
	}

	/**
	 * 设置作者头像
	 * 
	 * @param v
	 * @param entity
	 */
	public static void setAuthorHeadImg(ImageView v, TimeLine entity, int defaultImgResId,
			AsyncImageLoader imageLoader) {
		// The default shows at once and stays if no URL is found.
		v.setImageResource(defaultImgResId); // 默认头像
		if (entity != null) {
			String url = "";
			// For the signed-in user's own entries, the face held in Memory.mSelf is used instead
			// of the one stored with the entry's user.
			if (Memory.mSelf == null || entity.getUser().getId() != Memory.mSelf.getId()) {
				url = entity.getUser().getFaceS();
			} else {
				url = Memory.mSelf.getFaceS();
			}

			if (url != null && url.length() != 0) {
				// 有imageLoader时异步载入，否则直接设置
				if (imageLoader != null) {
					v.setTag(url);
					imageLoader.loadBitmap(v);
				} else {
					HttpImageParser.setImage(v, url);
				}

			}
		}
	}

	/**
	 * 设置类型图标
	 * 
	 * @param view
	 * @param entity
	 */
	public static void setTypeIcon(ImageView view, TimeLine entity) {
		view.setVisibility(View.INVISIBLE);
		if (entity != null) {
			view.setVisibility(View.VISIBLE);
			// Type 3 picks one of three icons by image type: 2, 3 or any other. Types outside 1 to
			// 7 get the dot icon.
			switch (entity.getType()) {
			case 1: // 出发
				view.setImageResource(R.drawable.timeline_m1);
				break;
			case 2: // 到达
				view.setImageResource(R.drawable.timeline_m3);
				break;
			case 3:
				if (entity.getImageType() == 2) {
					view.setImageResource(R.drawable.timeline_m5_2);
				} else if (entity.getImageType() == 3) {
					view.setImageResource(R.drawable.timeline_m5_3);
				} else {
					view.setImageResource(R.drawable.timeline_m5);
				}
				break;
			case 4:
				view.setImageResource(R.drawable.timeline_m6);
				break;
			case 5:
				view.setImageResource(R.drawable.timeline_m2);
				break;
			case 6:
				view.setImageResource(R.drawable.timeline_m4);
				break;
			case 7: // 返程
				view.setImageResource(R.drawable.timeline_m7);
				break;
			default:
				view.setImageResource(R.drawable.timeline_dian);
				break;
			}
		}
	}

	/**
	 * 设置标题文本 ，出发到达返程为标题设置
	 * 
	 * @param item
	 * @param txt
	 *            显示标题的TextView
	 * @param timeline_type_entities
	 * @param locationAt
	 */
	public static void setTimelineHeadText(TimeLine item, TextView txt, String[] timeline_type_entities,
			Drawable locationAt) {

		// Types other than 1, 2, 5 and 7 keep a single space as their prefix.
		String typePrefix = " ";
		if (item.getType() == 1) {
			typePrefix = "出发：";
		} else if (item.getType() == 2) {
			typePrefix = "到达：";
		} else if (item.getType() == 7) {
			typePrefix = "返程：";
		} else if (item.getType() == 5) {
			typePrefix = "记录：";
		}

		SpannableString ss = null;

		String userWith = TouristsParser.getTouristsName(item.getTourists());
		String spotPrefix = "在";
		if (item.getType() == 1) {
			// 出发
			spotPrefix = "去";
		} else if (item.getType() == 2) {
			// 到达
			spotPrefix = "到达";
		}
		String spotName = "";

		if (item.getSpot() != null) {
			spotName = item.getSpot().getName();
		}

		// With companions, the title reads prefix, 与, names, place word, spot, and types 3, 4 and
		// 6 also get the pin drawable. Example: type 1 with spot X gives 出发：与 names 去 X.
		if (userWith.length() > 0) {
			// title;
			String[] dataArray = { typePrefix, "与", userWith, spotPrefix, spotName };
			// 颜色
			int[] colorArray = { Color.GRAY, Color.GRAY, Color.BLACK, Color.GRAY, Color.BLACK };

			if (item.getType() == 3 || item.getType() == 4 || item.getType() == 6) {
				// 前面还有一个地图
				ss = TextUtil.buildSpannableText(colorArray, dataArray, locationAt);
			} else {
				ss = TextUtil.buildSpannableText(colorArray, dataArray);
			}
		} else {
			// With no companions and no spot, ss stays null and the title is hidden. Example: type
			// 2 with spot X shows only 到达 X, with no prefix.
			if (spotName.length() == 0) {
				ss = null;
			} else if (item.getType() == 3 || item.getType() == 4 || item.getType() == 6) {
				// 前面还有一个地图
				String[] dataArray = { typePrefix, spotPrefix, spotName };
				// 颜色
				int[] colorArray = { Color.GRAY, Color.GRAY, Color.BLACK };
				ss = TextUtil.buildSpannableText(colorArray, dataArray, locationAt);
			} else if (item.getType() == 2 || item.getType() == 1) {
				// 到达与出发则不显示前缀
				String[] dataArray = { spotPrefix, spotName };
				// 颜色
				int[] colorArray = { Color.GRAY, Color.BLACK };
				ss = TextUtil.buildSpannableText(colorArray, dataArray);
			} else {
				String[] dataArray = { typePrefix, spotPrefix, spotName };
				// 颜色
				int[] colorArray = { Color.GRAY, Color.GRAY, Color.BLACK };

				ss = TextUtil.buildSpannableText(colorArray, dataArray);
			}
		}
		if (ss != null && ss.length() > 0) {
			txt.setVisibility(View.VISIBLE);
			txt.setText(ss);
		} else {
			txt.setVisibility(View.GONE);
		}

	}

	/**
	 * 设置异步图片
	 * 
	 * @param picLayout
	 *            显示图片的父布局,没有内容时自动隐藏
	 * @param iv
	 *            显示图片的的ImageView
	 * @param imgUrl
	 *            url
	 */
	public static void setAsyncTimelineImage(ViewGroup picLayout, ImageView iv, String imgUrl) {
		// A null or empty URL hides both the frame and the image. Otherwise the URL becomes the
		// tag, which the loader compares before showing the result.
		if (imgUrl == null || imgUrl.length() == 0) {
			picLayout.setVisibility(View.GONE);
			iv.setVisibility(View.GONE);
		} else {
			picLayout.setVisibility(View.VISIBLE);
			// 异步加载缩略图
			iv.setVisibility(View.VISIBLE);
			iv.setTag(imgUrl);
			loadBitmapByTag(iv);
		}
	}

	public static void setAsyncTimelineImage(ImageView iv, String imgUrl) {
		if (imgUrl == null || imgUrl.length() == 0) {
			iv.setVisibility(View.GONE);
		} else {
			iv.setVisibility(View.VISIBLE);
			iv.setTag(imgUrl);
			loadBitmapByTag(iv);
		}
	}

	/**
	 * 设置内容文本
	 * 
	 * @param content
	 *            文本
	 * @param textView
	 *            ，显示内容的子控件
	 * @param icon
	 *            前面的图标
	 */
	public static void setContentText(String content, TextView textView, ImageView icon) {
		// Null or empty content hides both the text and its prefix icon. Otherwise the text is
		// indented by a tab and two spaces after conversion with TextUtil.ToDBC.
		if (content == null || content.length() == 0) {
			textView.setVisibility(View.GONE);
			icon.setVisibility(View.GONE);
		} else {
			icon.setVisibility(View.VISIBLE);
			textView.setVisibility(View.VISIBLE);
			textView.setText("\t  " + TextUtil.ToDBC(content));
		}
	}

	/**
	 * 格式化创建时间
	 * 
	 * @param entity
	 * @param tvTime
	 *            显示时间的TextView
	 */
	public static void displayCreateTime(TimeLine entity, TextView tvTime) {
		if (entity != null) {
			// Nothing is written for a null entity, so a reused view would keep its old time.
			tvTime.setText(TimeUtil.toDateString(entity.getCreateTime()));
		}
	}

	// ----------------------------------
	// 以下为几种扩展样式的展示信息

	/**
	 * 更换背景
	 * 
	 * @param entity
	 * @param tvTitle
	 */
	public static void displayExtBgEdit(TimeLine entity, TextView tvTitle) {
		tvTitle.setVisibility(View.VISIBLE);
		// 颜色
		int[] colorArray = { Color.GRAY, Color.BLACK };
		String[] dataArray = { "修改了", "背景" };
		tvTitle.setText(TextUtil.buildSpannableText(colorArray, dataArray));

	}

	/**
	 * 修改头像
	 * 
	 * @param entity
	 * @param tvTitle
	 */
	public static void displayExtHeadEdit(TimeLine entity, TextView tvTitle) {
		tvTitle.setVisibility(View.VISIBLE);
		// 颜色
		int[] colorArray = { Color.GRAY, Color.BLACK };
		String[] dataArray = { "修改了", "头像" };
		tvTitle.setText(TextUtil.buildSpannableText(colorArray, dataArray));
	}

	/**
	 * 想去的地方
	 * 
	 * @param entity
	 * @param tvTitle
	 */
	public static void displayExtSpotsWantTo(TimeLine entity, TextView tvTitle) {
		// 想去
		String text = JsonUtil.getValueArray(entity.getExt(), "spots", "name").toString();
		// The name list's toString is bracketed, for example [A, B]. A length over 2 means at
		// least one name, and substring strips the brackets to give A, B. An empty list gives []
		// and hides the title.
		int icount = text.length();
		if (icount > 2) {
			tvTitle.setVisibility(View.VISIBLE);
			// 颜色
			int[] colorArray = { Color.GRAY, Color.BLACK, Color.GRAY };
			String[] dataArray = { "想去", text.substring(1, icount - 1), "等景点" };
			tvTitle.setText(TextUtil.buildSpannableText(colorArray, dataArray));
		} else {
			tvTitle.setVisibility(View.GONE);
		}

	}

	/**
	 * 去过的地方
	 * 
	 * @param entity
	 * @param tvTitle
	 */
	public static void displayExtSpotsGoBefore(TimeLine entity, TextView tvTitle) {
		// Same bracket stripping as the want-to-go title, but with no trailing phrase.
		String text = JsonUtil.getValueArray(entity.getExt(), "spots", "name").toString();
		int icount = text.length();
		if (icount > 2) {
			tvTitle.setVisibility(View.VISIBLE);
			// 颜色
			int[] colorArray = { Color.GRAY, Color.BLACK };
			String[] dataArray = { "去过", text.substring(1, icount - 1) };
			tvTitle.setText(TextUtil.buildSpannableText(colorArray, dataArray));
		} else {
			tvTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * 关注
	 * 
	 * @param entity
	 * @param tvTitle
	 */
	public static void displayExtFollow(TimeLine entity, TextView tvTitle) {
		// 关注
		ArrayList<String> names = JsonUtil.getValueArray(entity.getExt(), "fuser", "nickname");
		tvTitle.setVisibility(View.VISIBLE);
		// More than two names shows the first two and the total, so five names give 关注了 A,B 等5人.
		// One or two names show the whole list without brackets, and none hides the title.
		if (names.size() > 2) {
			// 颜色
			int[] colorArray = { Color.GRAY, Color.BLACK, Color.GRAY };
			String[] dataArray = { "关注了", names.get(0) + "," + names.get(1), " 等" + names.size() + "人" };
			tvTitle.setText(TextUtil.buildSpannableText(colorArray, dataArray));
		} else if (names.size() > 0) {
			// 颜色
			int[] colorArray = { Color.GRAY, Color.BLACK };
			int nLen = names.toString().length();
			String text = names.toString().substring(1, nLen - 1);
			String[] dataArray = { "关注了", text };
			tvTitle.setText(TextUtil.buildSpannableText(colorArray, dataArray));
		} else {
			tvTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * 游记的标题
	 * 
	 * @param entity
	 * @param tvTitle
	 */
	public static void displagExtYoujiTitle(TimeLine entity, TextView tvTitle) {
		tvTitle.setVisibility(View.VISIBLE);
		// 颜色
		int[] colorArray = { Color.GRAY, Color.BLACK };
		String[] dataArray = { "发布了", "游记" };
		tvTitle.setText(TextUtil.buildSpannableText(colorArray, dataArray));

		String strUserWith = TouristsParser.getTouristsName(entity.getTourists());
		// Companion names, when present, are appended after the coloured text.
		if (strUserWith.length() > 0) {
			tvTitle.append(" with " + strUserWith);
		}
	}
	

	/**
	 * 从ext中分析关注的人赋值给Tourist 
	 * @param ext
	 * @return
	 */
	public static ArrayList<Tourist> parserExtFollowsToTourist(JSONObject ext) {
		// Each entry of the fuser object becomes a Tourist with its uid and nickname. A null ext
		// gives an empty list, and a JSONException stops the walk and returns the Tourists read so
		// far.
		ArrayList<Tourist> data = new ArrayList<Tourist>();
		try {
			if (ext != null) {
				JSONObject fuser = ext.getJSONObject("fuser");

				Iterator<String> iterator = fuser.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					JSONObject user = fuser.getJSONObject(key);
					Tourist t = new Tourist();
					t.setUid(user.getLong("id"));
					t.setNickName(user.getString("nickname"));
					data.add(t);
				}
			}
		} catch (JSONException e) {
		}

		return data;
	}

	// ----------------------------------

	private static void loadBitmapByTag(ImageView iv) {
		String url = (String) iv.getTag();
		// The loader thread is created on the first picture request and then shared through the
		// static field. The short sleep gives it time to start before the first load is queued.
		if (thread == null) {
			thread = new LoaderThread();
			thread.start();
			SystemClock.sleep(100); // 等待线程启动
		}
		thread.load(iv, url);
	}
}
