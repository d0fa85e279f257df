/*
 * Models one timeline post loaded from JSON, with each persisted field tagged with its JSON key,
 * plus three local-only fields for a client-side id, sync state and sending status. The JSON-typed
 * fields images, tourists and ext are transient, and writeObject and readObject carry them through
 * Java serialization as text, so the two methods must write and read them in the same order.
 * Helper methods build or read the first entry of the images array, and getComments parses the
 * comment text into Comment objects on every call.
 */
package com.obmelix.entity;

import com.obmelix.util.EntityUtil;
import com.obmelix.util.Log;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TimeLine implements Serializable {

	@FieldAnnotation(name = "id")
	private Long id;

	/**
	 * 点评内容
	 */
	@FieldAnnotation(name = "content")
	private String content = "";

	/**
	 * 关联ID
	 */
	@FieldAnnotation(name = "rel_id")
	private long relId;

	/**
	 * 类型
	 */
	@FieldAnnotation(name = "type")
	private int type;

	/**
	 * 图片列表
	 */
	@FieldAnnotation(name = "images")
	private transient JSONArray images;

	/**
	 * 图片类型
	 */
	@FieldAnnotation(name = "image_type")
	private int imageType;

	/**
	 * 同行人
	 */
	@FieldAnnotation(name = "users_at")
	private transient JSONArray tourists;

	@FieldAnnotation(name = "user")
	private User user;

	@FieldAnnotation(name = "spots")
	private Spot spot;

	/**
	 * 游记id
	 */
	@FieldAnnotation(name = "youji_id")
	private Long youjiId;

	/**
	 * 点评时间
	 */
	@FieldAnnotation(name = "create_time")
	private Long createTime;

	/**
	 * 扩展信息
	 */
	@FieldAnnotation(name = "ext")
	private transient JSONObject ext;

	/**
	 * 隐私设置
	 */
	@FieldAnnotation(name = "privacy")
	private int privacy;

	/**
	 * 浏览次数
	 */
	@FieldAnnotation(name = "view_count")
	private int viewCount;

	/**
	 * 评论数
	 */
	@FieldAnnotation(name = "comment_count")
	private int commentCount;

	/**
	 * 评论内容
	 */
	@FieldAnnotation(name = "comments")
	private String comments;

	/**
	 * 赞数
	 */
	@FieldAnnotation(name = "attitude_count")
	private int attitudeCount;

	/**
	 * 是否已赞
	 */
	@FieldAnnotation(name = "attitude_whether")
	private boolean attitudeWhether;

	/**
	 * 态度
	 */
	@FieldAnnotation(name = "attitude")
	private String attitude;

	/**
	 * localId, isSync and sendingStatus carry no FieldAnnotation, unlike the fields above, so they
	 * have no JSON key.
	 */
	private int localId;

	/**
	 * 是否同步到服务器 false
	 * 未同步
	 * 
	 * true 已同步
	 */
	private boolean isSync;

	/**
	 * Holds 0 until a status setter runs; the setters below store 1 for wait, 2 for sending and 3
	 * for error.
	 */
	private int sendingStatus;

	@Override
	public String toString() {
		return EntityUtil.entityToJSON(this).toString();
	}

	/**
	 * The JSON fields are not Serializable, so they are transient and travel as their text.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Writes all non-transient fields first, then the three JSON values as strings in the
		// order images, tourists, ext, with null kept as null.
		out.defaultWriteObject();
		out.writeObject(images == null ? null : images.toString());
		out.writeObject(tourists == null ? null : tourists.toString());
		out.writeObject(ext == null ? null : ext.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Reads the three strings in the same order writeObject wrote them; changing the order in
		// only one of the two methods hands each field another field's text.
		String imagesText = (String) in.readObject(), touristsText = (String) in.readObject(), extText = (String) in.readObject();
		try {
			images = imagesText == null ? null : new JSONArray(imagesText);
			tourists = touristsText == null ? null : new JSONArray(touristsText);
			ext = extText == null ? null : new JSONObject(extText);
		} catch (JSONException e) {
			// A JSONException from bad text is rethrown as InvalidObjectException, which is an
			// IOException, so the stream's caller sees an ordinary deserialization failure.
			throw new InvalidObjectException(e.getMessage());
		}
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Spot getSpot() {
		return spot;
	}

	public void setSpot(Spot spot) {
		this.spot = spot;
	}

	public boolean isSync() {
		return isSync;
	}

	public void setSync(boolean isSync) {
		this.isSync = isSync;
	}

	public int getLocalId() {
		return localId;
	}

	public void setLocalId(int localId) {
		this.localId = localId;
	}

	public long getId() {
		// Maps a missing id to 0, whereas getCreateTime and getYoujiId unbox their Long fields
		// directly and throw NullPointerException when those fields are unset.
		return (null == id) ? 0L : id.longValue();
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPrivacy() {
		return privacy;
	}

	public void setPrivacy(int privacy) {
		this.privacy = privacy;
	}

	public JSONArray getTourists() {
		return tourists;
	}

	public void setTourists(JSONArray tourists) {
		this.tourists = tourists;
	}

	public long getRelId() {
		return relId;
	}

	public void setRelId(long relId) {
		this.relId = relId;
	}

	public JSONArray getImages() {
		return images;
	}

	public void setImages(JSONArray images) {
		this.images = images;
	}

	public void setImagesPhonePic(String fileName) {
		try {
			// Replaces any existing images with a one-element array shaped like
			// [{"phone_pic":{"url":fileName}}], which is the path getImagesPhonePicUrl reads.
			images = new JSONArray();

			JSONObject phonePicJson = new JSONObject();
			phonePicJson.put("url", fileName);

			JSONObject picJSON = new JSONObject();
			picJSON.put("phone_pic", phonePicJson);

			images.put(picJSON);

		} catch (JSONException e) {
			Log.e("TimeLine Entity", "set images error: " + e.getMessage());
		}
		// images is assigned before any put can fail, so this log line runs without a null array
		// even after a JSONException.
		Log.i("TimeLine Entity", "set images: " + images.toString());
	}

	public String getImagesPhonePicUrl() {
		String url = "";
		if (images != null) {
			try {
				// Only the first array entry is read; an empty array or a missing phone_pic or url
				// key throws JSONException, which is swallowed so the result stays an empty
				// string.
				url = images.getJSONObject(0).getJSONObject("phone_pic").getString("url");
			} catch (JSONException e) {
			}
		}
		return url;
	}

	public String getImagesOriginalUrl() {
		String url = "";
		if (images != null) {
			try {
				// Same lookup as getImagesPhonePicUrl but under the original_pic key; no method in
				// this class writes that key, so it only comes from parsed data.
				url = images.getJSONObject(0).getJSONObject("original_pic").getString("url");
			} catch (JSONException e) {
			}
		}
		return url;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getYoujiId() {
		return youjiId;
	}

	public void setYoujiId(long youjiId) {
		this.youjiId = youjiId;
	}

	public JSONObject getExt() {
		return ext;
	}

	public void setExt(JSONObject ext) {
		this.ext = ext;
	}

	public int getViewCount() {
		return viewCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public int getAttitudeCount() {
		return attitudeCount;
	}

	public boolean isAttitudeWhether() {
		return attitudeWhether;
	}

	public String getAttitude() {
		return attitude;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public ArrayList<Comment> getComments() {
		ArrayList<Comment> commList = new ArrayList<Comment>();

		try {
			if (this.comments != null) {
				// comments holds JSON array text that is re-parsed into fresh Comment objects on
				// each call; null gives an empty list, and a parse failure or a non-object element
				// ends the loop, returning only the comments converted before it.
				JSONArray ja = new JSONArray(this.comments);
				int count = ja.length();
				for (int i = 0; i < count; i++) {
					commList.add((Comment) (EntityUtil.jSONTOEntity(ja.getJSONObject(i), Comment.class)));
				}
			}
		} catch (JSONException e) {
		}

		return commList;
	}

	public void setAttitudeCount(int attitudeCount) {
		this.attitudeCount = attitudeCount;
	}

	public void setAttitudeWhether(boolean attitudeWhether) {
		this.attitudeWhether = attitudeWhether;
	}

	public void setAttitude(String attitude) {
		this.attitude = attitude;
	}

	public void setStatusSending() {
		this.sendingStatus = 2;
	}

	public void setStatusError() {
		this.sendingStatus = 3;
	}

	public void setStatusWait() {
		this.sendingStatus = 1;
	}

	public int getSendingStatus() {
		return sendingStatus;
	}

	public int getImageType() {
		return imageType;
	}

	public void setImageType(int imageType) {
		this.imageType = imageType;
	}

}
