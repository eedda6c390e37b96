package com.pelnenix.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A bundle of tests done together. The server lists the bundle's tests by id; loaded from the
 * database it can carry the tests themselves.
 */
public class TestBattery {

	@Expose
	@SerializedName("id")
	private long apiId;

	@Expose
	@SerializedName("name")
	private String name;

	@Expose
	@SerializedName("description")
	private String description;

	@Expose
	@SerializedName("coach_name")
	private String coachName;

	@Expose
	@SerializedName("test_ids")
	private List<Long> testApiIds;

	private List<Test> tests;

	public TestBattery(long apiId, String name, String description, String coachName) {
		this.apiId = apiId;
		this.name = name;
		this.description = description;
		this.coachName = coachName;
	}

	public long getApiId() {
		return apiId;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getCoachName() {
		return coachName;
	}

	public List<Long> getTestApiIds() {
		return testApiIds;
	}

	public List<Test> getTests() {
		return tests;
	}

	public void setTests(List<Test> tests) {
		this.tests = tests;
	}
}
