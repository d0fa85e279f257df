/*
 * A plain holder for one image request, filled through its setters and read back through its
 * getters by whoever performs the request. No method checks, converts or limits a value, so a
 * wrong type or a zero crop size passes through unchanged.
 */
package com.obmelix.entity;

import android.view.View;

/**
 * One image request of HttpImageParser. Type: 1 image, 2 cropped image, 3 background, 4 cropped
 * background, 5 rounded background. width and height are the crop size of types 2 and 4.
 */
public final class AsyncImage {
	private int type;
	/**
	 * The view that receives the loaded image, either as its image or as its background, depending
	 * on type.
	 */
	private View view;
	private String url;
	private int width;
	private int height;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

}
