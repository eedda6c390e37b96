/*
 * Holds the weather, equipment and comment noted for one test in a test result. Gson reads and
 * writes the fields under the fld_ keys that Test.hasTestConditionFields looks for in a test's
 * field list.
 */
package com.pelnenix.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Conditions noted with a test of a test result.
 */
public class TestCondition {

	@Expose
	@SerializedName("fld_weather")
	private String weather;

	@Expose
	@SerializedName("fld_equipment")
	private String equipment;

	@Expose
	@SerializedName("fld_comment")
	private String comment;

	/**
	 * Gson can build an instance through this constructor and then fill the fields from JSON.
	 */
	public TestCondition() {
	}

	public TestCondition(String weather, String equipment, String comment) {
		this.weather = weather;
		this.equipment = equipment;
		this.comment = comment;
	}

	public String getWeather() {
		return weather;
	}

	public String getEquipment() {
		return equipment;
	}

	public String getComment() {
		return comment;
	}
}
