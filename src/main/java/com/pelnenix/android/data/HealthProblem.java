package com.pelnenix.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A health problem from a start date to an end date ("yyyy-MM-dd"); a null end date means it
 * still goes on.
 */
public class HealthProblem {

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
	@SerializedName("problem")
	private String description;

	public HealthProblem(int state, String startDate, String endDate, String description) {
		this.state = state;
		this.startDate = startDate;
		this.endDate = endDate;
		this.description = description;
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

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
