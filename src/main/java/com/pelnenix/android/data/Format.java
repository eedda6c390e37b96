/*
 * Holds the user's display choices for units, date pattern and time style, with the allowed values
 * kept as constants. defaultFormat() combines metric units, day-first dates and the 24-hour clock.
 */
package com.pelnenix.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Format {
	
	/**
	 * DailyMetric checks units with equals against UNITS_IMPERIAL, so any other units string is
	 * formatted as metric there.
	 */
	public static final String UNITS_METRIC = "km";
	public static final String UNITS_IMPERIAL = "mi";
	
	public static final String DDMMYYYY = "dd.mm.yyyy";
	public static final String MMDDYYYY = "mm/dd/yyyy";
	
	public static final String TIME_24H = "24H";
	public static final String TIME_AMPM = "AM/PM";
	
	@Expose
	@SerializedName("units")
	private String units;
	
	@Expose
	@SerializedName("date")
	private String date;
	
	@Expose
	@SerializedName("time")
	private String time;
	
	public Format(String units, String date, String time) {
		this.units = units;
		this.date = date;
		this.time = time;
	}
		
	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public String toString() {
		return "Format [units=" + units + ", date=" + date + ", time=" + time
				+ "]";
	}

	public static Format defaultFormat() {
		return new Format(UNITS_METRIC, DDMMYYYY, TIME_24H);
	}

}
