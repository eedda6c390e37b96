/*
 * Holds one test result: local id, server id, status, test and battery ids and a date string,
 * along with lists of exercises and attempts and a condition. Fields marked @Expose get their JSON
 * names from @SerializedName, while status, testBattery and test have neither annotation. The
 * lists and the condition start out null and are filled only through their setters.
 */
package com.pelnenix.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TestResult {

	@SerializedName("ignore_for_api1")
	private long					id;
	@Expose
	@SerializedName("id")
	private long					apiId;
	private int						status;
	@Expose
	@SerializedName("test_id")
	private long					testApiId;
	@Expose
	@SerializedName("test_battery_id")
	private long					testBatteryApiId;
	@Expose
	@SerializedName("tested_at")
	private String					date;

	/**
	 * The Test objects are serialized under the name "exercises", not "tests".
	 */
	@Expose
	@SerializedName("exercises")
	private List<Test>				tests;

	@Expose
	@SerializedName("attempts")
	private List<TestAttempt>		attempts;

	@Expose
	@SerializedName("condition")
	private TestCondition			condition;

	/**
	 * These objects sit beside testApiId and testBatteryApiId, and nothing in this class keeps
	 * them matched to those ids.
	 */
	private TestBattery				testBattery;

	private Test					test;

	/**
	 * The second argument is stored as testApiId and the third as testBatteryApiId. id and apiId
	 * stay 0, and the lists and condition stay null.
	 */
	public TestResult(int status, long testId, long exerciseId, String date) {
		this.status = status;
		this.testApiId = testId;
		this.testBatteryApiId = exerciseId;
		this.date = date;
	}

	public TestResult(long id, long apiId, int status, long testApiId, long testBatteryApiId, String date) {
		this.id = id;
		this.apiId = apiId;
		this.status = status;
		this.testApiId = testApiId;
		this.testBatteryApiId = testBatteryApiId;
		this.date = date;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getTestApiId() {
		return testApiId;
	}

	public void setTestApiId(long testId) {
		this.testApiId = testId;
	}

	public long getTestBatteryApiId() {
		return testBatteryApiId;
	}

	public void setTestBatteryApiId(long exerciseId) {
		this.testBatteryApiId = exerciseId;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public List<Test> getTests() {
		return tests;
	}

	public void setTests(List<Test> tests) {
		this.tests = tests;
	}

	public void setAttempts(List<TestAttempt> attempts) {
		this.attempts = attempts;
	}

	public void setCondition(TestCondition condition) {
		this.condition = condition;
	}

	public TestBattery getTestBattery() {
		return testBattery;
	}

	public void setTestBattery(TestBattery testBattery) {
		this.testBattery = testBattery;
	}

	public Test getTest() {
		return test;
	}

	public void setTest(Test test) {
		this.test = test;
	}

	public long getApiId() {
		return apiId;
	}

	public void setApiId(long apiId) {
		this.apiId = apiId;
	}

	public List<TestAttempt> getAttempts() {
		return attempts;
	}

	public TestCondition getCondition() {
		return condition;
	}

}
