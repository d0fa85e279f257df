/*
 * A destination record that travels in both directions: it is filled from JSON by its annotation
 * keys, and toString turns it back into JSON. Saving and restoring a spot is therefore toString
 * followed by a later fill from that text. Every field is a primitive or a String, so Java
 * serialization through Serializable also carries all of it.
 */
package com.obmelix.entity;

import com.obmelix.util.EntityUtil;

import java.io.Serializable;

/**
 * Each field is filled from and written to the JSON key named in its FieldAnnotation. toString
 * returns that JSON text, which is how the chosen destination is saved under dest.
 */
public final class Spot implements Serializable {
	@FieldAnnotation(name = "id")
	private long id;
	@FieldAnnotation(name = "name")
	private String name = "";
	@FieldAnnotation(name = "lat")
	private double la;
	@FieldAnnotation(name = "lng")
	private double lo;
	/**
	 * 附近的人数
	 */
	@FieldAnnotation(name = "near_num")
	private int nearNum;
	/**
	 * Background image URL.
	 */
	@FieldAnnotation(name = "izy_background")
	private String izyBackground = "";
	/**
	 * Spots with a higher value sort first (SpotComparator).
	 */
	@FieldAnnotation(name = "is_dest")
	private int isDest;

	public Spot() {
		super();
	}

	@Override
	public String toString() {
		// Every annotated field goes into the text, so a field added here with a FieldAnnotation
		// is saved as well.
		return EntityUtil.entityToJSON(this).toString();
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public double getLa() {
		return la;
	}

	public double getLo() {
		return lo;
	}

	public int getNearNum() {
		return nearNum;
	}

	public String getIzyBackground() {
		return izyBackground;
	}

	public int getIsDest() {
		return isDest;
	}

}
