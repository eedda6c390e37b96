package com.pelnenix.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeletedObject {


	/*
	 * Constants representing event types 
	 * and tags for logging
	 */
	public static final int TYPE_TEST_RESULT = 1;
	public static final int TYPE_WORKOUT = 2;
	public static final int TYPE_EVENT = 3;
	public static final int TYPE_HEALTH_PROBLEM = 4;
	public static final int TYPE_PLAN = 5;
	public static final int TYPE_COMPETITION = 6;
	/**
	 * Every type must be listed here and in logType. Code that walks all types relies on this
	 * array.
	 */
	public static final int[] ALL_TYPES = {TYPE_TEST_RESULT, TYPE_WORKOUT, TYPE_EVENT, TYPE_HEALTH_PROBLEM, TYPE_PLAN, TYPE_COMPETITION};
	
	/**
	 * @param type	Integer for which we want log tag
	 * @return	log tag that corresponds to given integer
	 */
	public static String logType(int type) {
		switch(type) {
		case TYPE_TEST_RESULT:
			return "test result";
		case TYPE_WORKOUT:
			return "workout";
		case TYPE_EVENT:
			return "event";
		case TYPE_HEALTH_PROBLEM:
			return "health problem";
		case TYPE_PLAN:
			return "plan";
		case TYPE_COMPETITION:
			return "competition";
		default:
			// Unknown types log as an empty string, not an error.
			return "";
		}
	}
	
	@SerializedName("ignore_for_api1")
	private long id;
	
	private int type;
	private int state;
	
	@Expose
	@SerializedName("id")
	private long apiId;
	
	private String date;
	
	/**
	 * Always true: every constructor sets it, and it is final.
	 */
	@Expose
	private final boolean delete;
		
	public DeletedObject(int type, int state, long apiId) {
		this.delete = true;
		this.type = type;
		this.state = state;
		this.apiId = apiId;
	}
	
	public DeletedObject(int type, int state, long apiId, String date) {
		this.delete = true;
		this.type = type;
		this.state = state;
		this.apiId = apiId;
		this.date = date;
	}
	
	public DeletedObject(long id, int type, int state, long apiId, String date) {
		this.delete = true;
		this.id = id;
		this.type = type;
		this.state = state;
		this.apiId = apiId;
		this.date = date;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getApiId() {
		return apiId;
	}

	public void setApiId(long apiId) {
		this.apiId = apiId;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * Create new deleted object for given test result
	 * @param testResult	Test result that was deleted
	 * @return	DeletedObject instance
	 */
	public static DeletedObject buildFrom(TestResult testResult) {
		// Every buildFrom starts with state 0 and only the API id of the deleted item.
		return new DeletedObject(TYPE_TEST_RESULT, 0, testResult.getApiId());
	}

	/**
	 * Create new deleted object for given workout 
	 * @param workout	Workout that was deleted
	 * @return	DeletedObject instance
	 */
	public static DeletedObject buildFrom(Workout workout) {
		// getStatus() must not be null, or intValue() throws.
		int type = TYPE_WORKOUT;
		// statuses 3 and 2 mark planned workouts
		if (workout.getStatus().intValue() == 3 || workout.getStatus().intValue() == 2) {
			type  = TYPE_PLAN;
		}
		return new DeletedObject(type, 0, workout.getApiId());
	}

	/**
	 * Create new deleted object for given event
	 * @param event	Event that was deleted
	 * @return	DeletedObject instance
	 */
	public static DeletedObject buildFrom(Event event) {
		return new DeletedObject(TYPE_EVENT, 0, event.getApiId());
	}

	/**
	 * Create new deleted object for given competition
	 * @param competition	Competition that was deleted
	 * @return	DeletedObject instance
	 */
	public static DeletedObject buildFrom(Competition competition) {
		return new DeletedObject(TYPE_COMPETITION, 0, competition.getApiId());
	}

	/**
	 * Create new deleted object for given health problem
	 * @param healthProblem	HealthProblem that was deleted
	 * @return	DeletedObject instance
	 */
	public static DeletedObject buildFrom(HealthProblem healthProblem) {
		return new DeletedObject(TYPE_HEALTH_PROBLEM, 0, healthProblem.getApiId());
	}

}
