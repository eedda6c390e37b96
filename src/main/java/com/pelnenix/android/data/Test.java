package com.pelnenix.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One test of the test bundles. fields lists the attempt and condition field keys, comma
 * separated (see TestAttempt.FIELDS). Inside a test result it carries that result's attempts and
 * condition for this test.
 */
public class Test {

	@Expose
	@SerializedName("id")
	private long apiId;

	/**
	 * The battery that lists this test, set from the battery's test ids; 0 for a single test.
	 */
	private long testBatteryApiId;

	@Expose
	@SerializedName("activity")
	private String activity;

	@Expose
	@SerializedName("name")
	private String name;

	@Expose
	@SerializedName("fields")
	private String fields;

	@Expose
	@SerializedName("description")
	private String description;

	@Expose
	@SerializedName("formula")
	private String formula;

	@Expose
	@SerializedName("coach_name")
	private String coachName;

	@Expose
	@SerializedName("attempts")
	private List<TestAttempt> attempts = new ArrayList<TestAttempt>();

	@Expose
	@SerializedName("condition")
	private TestCondition condition;

	public Test(long apiId, long testBatteryApiId, String activity, String name, String fields, String description,
			String formula, String coachName) {
		this.apiId = apiId;
		this.testBatteryApiId = testBatteryApiId;
		this.activity = activity;
		this.name = name;
		this.fields = fields;
		this.description = description;
		this.formula = formula;
		this.coachName = coachName;
	}

	public boolean hasTestConditionFields() {
		return fields != null
				&& (fields.contains("fld_weather") || fields.contains("fld_equipment") || fields.contains("fld_comment"));
	}

	public long getApiId() {
		return apiId;
	}

	public long getTestBatteryApiId() {
		return testBatteryApiId;
	}

	public void setTestBatteryApiId(long testBatteryApiId) {
		this.testBatteryApiId = testBatteryApiId;
	}

	public String getActivity() {
		return activity;
	}

	public String getName() {
		return name;
	}

	public String getFields() {
		return fields;
	}

	public String getDescription() {
		return description;
	}

	public String getFormula() {
		return formula;
	}

	public String getCoachName() {
		return coachName;
	}

	public List<TestAttempt> getAttempts() {
		return attempts;
	}

	public void setAttempts(List<TestAttempt> attempts) {
		this.attempts = attempts;
	}

	public TestCondition getCondition() {
		return condition;
	}

	public void setCondition(TestCondition condition) {
		this.condition = condition;
	}
}
