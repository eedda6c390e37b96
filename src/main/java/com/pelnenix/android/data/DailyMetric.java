/*
 * Holds one day's health readings and answers two questions about them: whether any reading is
 * present, and what the weight looks like in the user's chosen units. Every reading is stored as
 * text, exactly as it arrives, and is parsed only when weight is formatted. Gson maps the date and
 * health fields to JSON through their serialized names, while id and state carry no @Expose. The
 * weight formatting reads the app-wide Format through App.getFormat() on every call, so a change
 * of units shows on the next call without rebuilding the object.
 */
package com.pelnenix.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelnenix.android.App;
import com.pelnenix.android.library.utils.UnitConversions;

import java.text.DecimalFormat;

public class DailyMetric {

	private long id;
	private int state;
	
	@Expose
	@SerializedName("date")
	private String date;
	
	/* ***************************
	 * Health data
	 * ***************************/
	@Expose
	@SerializedName("weight")
	private String weight;
	
	@Expose
	@SerializedName("height")
	private String height;
	
	@Expose
	@SerializedName("sleep")
	private String sleepHours;
	
	@Expose
	@SerializedName("heartrate")
	private String heartRate;
	
	@Expose
	@SerializedName("heartrate_standing")
	private String heartRateStanding;
	
	@Expose
	@SerializedName("f_tiredness")
	private String fatigue;
	
	@Expose
	@SerializedName("f_muscle_pain")
	private String musclePain;
	
	@Expose
	@SerializedName("f_stress")
	private String stress;
	
	@Expose
	@SerializedName("f_sleep_quality")
	private String sleepProblems;
	
	@Expose
	@SerializedName("f_work_load")
	private String workLoad;
	
	@Expose
	@SerializedName("fat_percentage")
	private String fatPercentage;
	
	@Expose
	@SerializedName("bp_systolic")
	private String bloodPressureSystolic;
	
	@Expose
	@SerializedName("bp_diastolic")
	private String bloodPressureDiastolic;
	
	/**
	 * Sets every field, id included; the next constructor is the same but leaves id at 0.
	 */
	public DailyMetric(long id, int state, String date, String weight,
			String height, String sleepHours, String heartRate,
			String heartRateStanding, String fatigue, String musclePain,
			String stress, String sleepProblems, String workLoad,
			String fatPercentage, String bloodPressureSystolic,
			String bloodPressureDiastolic) {
		this.id = id;
		this.state = state;
		this.date = date;
		this.weight = weight;
		this.height = height;
		this.sleepHours = sleepHours;
		this.heartRate = heartRate;
		this.heartRateStanding = heartRateStanding;
		this.fatigue = fatigue;
		this.musclePain = musclePain;
		this.stress = stress;
		this.sleepProblems = sleepProblems;
		this.workLoad = workLoad;
		this.fatPercentage = fatPercentage;
		this.bloodPressureSystolic = bloodPressureSystolic;
		this.bloodPressureDiastolic = bloodPressureDiastolic;
	}
	
	public DailyMetric(int state, String date, String weight, String height,
			String sleepHours, String heartRate, String heartRateStanding,
			String fatigue, String musclePain, String stress,
			String sleepProblems, String workLoad, String fatPercentage,
			String bloodPressureSystolic, String bloodPressureDiastolic) {
		this.state = state;
		this.date = date;
		this.weight = weight;
		this.height = height;
		this.sleepHours = sleepHours;
		this.heartRate = heartRate;
		this.heartRateStanding = heartRateStanding;
		this.fatigue = fatigue;
		this.musclePain = musclePain;
		this.stress = stress;
		this.sleepProblems = sleepProblems;
		this.workLoad = workLoad;
		this.fatPercentage = fatPercentage;
		this.bloodPressureSystolic = bloodPressureSystolic;
		this.bloodPressureDiastolic = bloodPressureDiastolic;
	}

	/**
	 * Leaves every field null, so hasHealthData() returns false and getWeightFormatted() returns
	 * null until values are set.
	 */
	public DailyMetric() {  }

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
	
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}
	
	/**
	 * @return	weight formatted based on selected metric
	 */
	public String getWeightFormatted() {
		// Passes hasUnits as false, so the result is a bare number such as "72.5".
		return getWeightFormatted(false);
	}

	/**
	 * @param hasUnits	add units to string
	 * @return	weight formatted based on selected metric
	 */
	public String getWeightFormatted(boolean hasUnits) {
		// Stays null for both a missing weight and unparseable text, so callers get null rather
		// than an exception in either case.
		String result = null;
		double weight;
		
		if (this.weight != null) {
			// Text that is not a number, such as "" or "abc", ends here with null.
			try {
				weight = Double.parseDouble(this.weight);
			} catch (NumberFormatException e) {
				return result;
			}
			String unit = hasUnits ? " kg" : "";
			// The stored text is taken as kilograms; it becomes pounds, multiplied by
			// POUNDS_PER_KG, only when the units equal UNITS_IMPERIAL, and any other unit string
			// keeps kilograms.
			if (App.getFormat().getUnits().equals(Format.UNITS_IMPERIAL)) {
				weight *= UnitConversions.POUNDS_PER_KG;
				unit = hasUnits ? " lb" : "";
			}
			// "#.##" keeps at most two decimals and drops trailing zeros, so "72.50" in metric
			// with units gives "72.5 kg" and "80" gives "80"; the decimal separator follows the
			// default locale.
			DecimalFormat df = new DecimalFormat("#.##");
			result = df.format(weight) + unit;
		}
		
		return result;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getSleepHours() {
		return sleepHours;
	}

	public void setSleepHours(String sleepHours) {
		this.sleepHours = sleepHours;
	}

	public String getHeartRate() {
		return heartRate;
	}

	public void setHeartRate(String heartRate) {
		this.heartRate = heartRate;
	}

	public String getHeartRateStanding() {
		return heartRateStanding;
	}

	public void setHeartRateStanding(String heartRateStanding) {
		this.heartRateStanding = heartRateStanding;
	}

	public String getFatigue() {
		return fatigue;
	}

	public void setFatigue(String fatigue) {
		this.fatigue = fatigue;
	}

	public String getMusclePain() {
		return musclePain;
	}

	public void setMusclePain(String musclePain) {
		this.musclePain = musclePain;
	}

	public String getStress() {
		return stress;
	}

	public void setStress(String stress) {
		this.stress = stress;
	}

	public String getSleepProblems() {
		return sleepProblems;
	}

	public void setSleepProblems(String sleepProblems) {
		this.sleepProblems = sleepProblems;
	}

	public String getWorkLoad() {
		return workLoad;
	}

	public void setWorkLoad(String workLoad) {
		this.workLoad = workLoad;
	}

	public String getFatPercentage() {
		return fatPercentage;
	}

	public void setFatPercentage(String fatPercentage) {
		this.fatPercentage = fatPercentage;
	}

	public String getBloodPressureSystolic() {
		return bloodPressureSystolic;
	}

	public void setBloodPressureSystolic(String bloodPressureSystolic) {
		this.bloodPressureSystolic = bloodPressureSystolic;
	}

	public String getBloodPressureDiastolic() {
		return bloodPressureDiastolic;
	}

	public void setBloodPressureDiastolic(String bloodPressureDiastolic) {
		this.bloodPressureDiastolic = bloodPressureDiastolic;
	}

	/**
	 * Check if object has data in any of it's attributes
	 * @return	true or false
	 */
	public boolean hasHealthData() {
		// Checks only for null, so an empty string counts as data, unlike DailyNote.hasNotes;
		// date, id and state are not considered.
		if (weight != null ||
			height != null ||
			sleepHours != null ||
			heartRate != null ||
			heartRateStanding != null ||
			fatigue != null ||
			musclePain != null ||
			stress != null ||
			sleepProblems != null ||
			workLoad != null ||
			fatPercentage != null ||
			bloodPressureSystolic != null ||
			bloodPressureDiastolic != null)
		{
			return true;
		}
		return false;
	}
	
}
