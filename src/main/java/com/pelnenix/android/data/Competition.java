package com.pelnenix.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A competition over one or more days. Dates are "yyyy-MM-dd", the start time "HH:mm" or null.
 * Competitions planned by a coach carry the coach's name and are read-only.
 */
public class Competition {

	@SerializedName("ignore_for_api1")
	private long id;

	@Expose
	@SerializedName("id")
	private long apiId;

	private int state;

	@Expose
	@SerializedName("start_date")
	private String startDate;

	@Expose
	@SerializedName("end_date")
	private String endDate;

	@Expose
	@SerializedName("start_time")
	private String startTime;

	@Expose
	@SerializedName("name")
	private String name;

	@Expose
	@SerializedName("description")
	private String description;

	@Expose
	@SerializedName("location")
	private String location;

	@Expose
	@SerializedName("activity")
	private String activity;

	@Expose
	@SerializedName("priority")
	private int priority;

	@Expose
	@SerializedName("coach_name")
	private String coachName;

	public Competition(int state, String startDate, String endDate, String startTime, String name, String description,
			String location, String activity, int priority) {
		this.state = state;
		this.startDate = startDate;
		this.endDate = endDate;
		this.startTime = startTime;
		this.name = name;
		this.description = description;
		this.location = location;
		this.activity = activity;
		this.priority = priority;
	}

	/**
	 * Only competitions without a coach may be edited or deleted.
	 */
	public boolean isEditAllowed() {
		return coachName == null || coachName.length() == 0;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getApiId() {
		return apiId;
	}

	public void setApiId(long apiId) {
		this.apiId = apiId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getLocation() {
		return location;
	}

	public String getActivity() {
		return activity;
	}

	/**
	 * 1 is the highest priority.
	 */
	public int getPriority() {
		return priority;
	}

	public String getCoachName() {
		return coachName;
	}

	public void setCoachName(String coachName) {
		this.coachName = coachName;
	}
}
