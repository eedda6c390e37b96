/*
 * Describes a training zone through x, a bundle id, a name, an abbreviation, a color given either
 * as a string or as an int resource, and Integer min and max values. Each of the four constructors
 * fills a different subset and leaves the rest at 0 or null. The name and abbreviation are stored
 * raw and decoded from HTML on every read.
 */
package com.pelnenix.android.data;

import android.text.Html;

public class TrainingZone {
	
	private int		x;
	private int 	bundleId;
	private String	name;
	private String	abbr;
	private String	color;
	private Integer	min;
	private Integer	max;
	/**
	 * Set only by the (String, int) constructor and has no setter, so it is 0 for zones built any
	 * other way.
	 */
	private int colorRes;
	
	public TrainingZone(int x, int bundleId, String name, String abbr, String color, Integer min, Integer max) {
		this.x = x;
		this.bundleId = bundleId;
		this.name = name;
		this.abbr = abbr;
		this.color = color;
		this.min = min;
		this.max = max;
	}
	
	public TrainingZone(String name, String color) {
		this.name = name;
		this.color = color;
	}
	
	public TrainingZone(String name, int colorRes) {
		this.name = name;
		this.colorRes = colorRes;
	}
	
	public TrainingZone(int x, Integer min, Integer max) {
		this.x = x;
		this.min = min;
		this.max = max;
	}
	
	/**
	 * Prints name and abbr raw, without the HTML decoding the getters apply, and leaves out color
	 * and colorRes.
	 */
	@Override
	public String toString() {
		return "TrainingZone [x=" + x + ", bundleId=" + bundleId + ", name=" + name + ", abbr=" + abbr + ", min=" + min + ", max=" + max + "]";
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public String getName() {
		// name is kept as given and decoded from HTML on every read, so "A &amp; B" comes back as
		// "A & B". A null name stays null.
		return name != null ? Html.fromHtml(name).toString() : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Decodes HTML on each read, like getName, and returns null unchanged.
	 */
	public String getAbbr() {
		return abbr != null ? Html.fromHtml(abbr).toString() : abbr;
	}

	public void setAbbr(String abbr) {
		this.abbr = abbr;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public Integer getMin() {
		return min;
	}

	public void setMin(Integer min) {
		this.min = min;
	}

	public Integer getMax() {
		return max;
	}

	public void setMax(Integer max) {
		this.max = max;
	}

	public int getBundleId() {
		return bundleId;
	}

	public void setBundleId(int bundleId) {
		this.bundleId = bundleId;
	}

	public int getColorRes() {
		return colorRes;
	}
}
