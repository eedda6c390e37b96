/*
 * Holds one workout's summary values (activity, duration, distance, heart rate, zones, cadence)
 * and its route points, with Gson annotations that map fields to API JSON keys. Waypoints arrive
 * from the API as rows of doubles in waypointsFromApi, and parseWaypointsJson turns them into
 * Waypoint objects in waypoints. appendWaypointsToJson goes the other way, splicing each
 * Waypoint's compact form into an already serialized JSON object. Speed and pace are derived from
 * distance and duration, or from maxSpeed, and converted to km or mile units through
 * UnitConversions, with the Format units choosing between them.
 */
package com.pelnenix.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelnenix.android.library.utils.UnitConversions;
import com.pelnenix.android.library.utils.Utils;
import com.pelnenix.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class Workout {

	/**
	 * These are the values the state field takes, and the ones logState can name.
	 */
	public static final int STATE_NOT_STARTED = -1;
	public static final int STATE_PAUSED = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_COUNT_DOWN = 2;

	@Expose
	@SerializedName("id")
	private long apiId;
	@Expose
	@SerializedName("wdatetime")
	private String wDateTime;

	/**
	 * Holds one of the STATE_ constants. It is set by the constructors and by setStatus, and read
	 * back through getStatus.
	 */
	private int state;

	@Expose
	@SerializedName("activity_name")
	private String activityName;

	@Expose
	@SerializedName("duration")
	private Integer duration;

	@Expose
	@SerializedName("calories")
	private Integer calories;

	@Expose
	@SerializedName("route_name")
	private String routeName;

	@Expose
	@SerializedName("distance")
	private Integer distance;

	@Expose
	@SerializedName("hr_avg")
	private Integer averageHR;

	@Expose
	@SerializedName("hr_max")
	private Integer maxHR;

	@Expose
	@SerializedName("intensity")
	private Integer intensity;

	@Expose
	@SerializedName("comment")
	private String comment;

	@Expose
	private Integer z0;
	@Expose
	private Integer z1;
	@Expose
	private Integer z2;
	@Expose
	private Integer z3;

	/**
	 * Holds the parsed Waypoint list. parseWaypointsJson rebuilds it, setWaypoints replaces it,
	 * and appendWaypointsToJson and toString read it.
	 */
	@SerializedName("ignore_for_api2")
	private List<Waypoint> waypoints;

	@Expose
	@SerializedName("_rawformat")
	private Integer rawFormat = 1;

	@Expose
	@SerializedName("message")
	private String suggestion;

	@Expose
	@SerializedName("timenotset")
	private boolean timeNotSet;

	private int iconInt;

	@SerializedName("icon_name")
	private String iconApi;
	private Double maxSpeed;

	/**
	 * Holds the raw rows from the API. The first entry of each row is a time in seconds, and each
	 * row has 2, 4 or 5 entries, as parseWaypointsJson expects.
	 */
	@SerializedName("waypoints")
	private ArrayList<ArrayList<Double>> waypointsFromApi;

	private long userId;

	@SerializedName("has_waypoints")
	private boolean hasWaypoints;

	@Expose
	@SerializedName("zones")
	private HeartRateZone heartRateZone;

	/**
	 * Becomes the workout_id of every Waypoint that parseWaypointsJson creates, so it must be set
	 * before that method is called.
	 */
	@SerializedName("ignore_for_api1")
	private long id;

	@Expose
	@SerializedName("datetime")
	private String dateTime;

	private String date;

	@Expose
	@SerializedName("starts_at")
	private String startsAt;

	@Expose
	@SerializedName("cad_avg")
	private Double averageCadence;

	private static final String TAG = Workout.class.getSimpleName();

	public Workout() {
	}

	public Workout(int state, String activityName) {
		this.state = state;
		this.activityName = activityName;
	}

	/**
	 * The id parameter goes to id and serverId goes to apiId. startsAt and wDateTime are copied
	 * from this.dateTime, so the datetime assignment above must come first; otherwise both would
	 * stay null.
	 */
	public Workout(long id, Integer state, String datetime, String activity_name, Integer duration, Integer calories,
			String route_name, Integer distance, Integer hr_avg, Integer hr_max, Integer intensity, String comment,
			Integer z0, Integer z1, Integer z2, Integer z3, String suggestion, boolean timenotset, Double maxSpeed,
			long userId, long serverId, double averageCadence) {
		this.id = id;
		this.state = state;
		this.dateTime = datetime;
		this.activityName = activity_name;
		this.duration = duration;
		this.calories = calories;
		this.routeName = route_name;
		this.distance = distance;
		this.averageHR = hr_avg;
		this.maxHR = hr_max;
		this.intensity = intensity;
		this.comment = comment;
		this.z0 = z0;
		this.z1 = z1;
		this.z2 = z2;
		this.z3 = z3;
		this.suggestion = suggestion;
		this.timeNotSet = timenotset;
		this.maxSpeed = maxSpeed;
		this.setUserId(userId);
		this.apiId = serverId;
		this.averageCadence = averageCadence;
		this.startsAt = dateTime;
		this.wDateTime = dateTime;
	}

	public Workout(Integer state, String activityName, Integer duration) {
		this.state = state;
		this.activityName = activityName;
		this.duration = duration;
	}

	public Workout(Integer state, String activityName, Integer duration, Integer distance,
			ArrayList<Waypoint> waypoints) {
		this.state = state;
		this.activityName = activityName;
		this.duration = duration;
		this.distance = distance;
		this.waypoints = waypoints;
	}

	public Workout(Integer state, DateTime dateTime, String activity_name, Integer duration, Integer calories,
			String route_name, Integer distance, Integer hr_avg, Integer hr_max, Integer intensity, String comment,
			Integer z0, Integer z1, Integer z2, Integer z3, Double averageCadence) {
		// setDateTime(DateTime) calls toString on dateTime, so a null dateTime throws
		// NullPointerException here.
		this.timeNotSet = false;

		this.state = state;
		this.activityName = activity_name;
		this.setDateTime(dateTime);
		this.duration = duration;
		this.routeName = route_name;
		this.distance = distance;
		this.setCalories(calories);
		this.averageHR = hr_avg;
		this.maxHR = hr_max;
		this.intensity = intensity;
		this.comment = comment;
		this.z0 = z0;
		this.z1 = z1;
		this.z2 = z2;
		this.z3 = z3;
		this.averageCadence = averageCadence;
	}

	public Workout(Integer state, DateTime dateTime, String activity_name, Integer duration, String route_name,
			Integer distance, String comment, boolean timeNotSet) {
		// timeNotSet is assigned again from the parameter below, so the parameter decides its
		// final value.
		this.timeNotSet = false;
		this.state = state;
		this.activityName = activity_name;
		this.setDateTime(dateTime);
		this.duration = duration;
		this.routeName = route_name;
		this.distance = distance;
		this.comment = comment;
		this.timeNotSet = timeNotSet;
	}

	/**
	 * The answer depends only on the activity name, passed to the static overload.
	 */
	public boolean hasDistance() {

		return hasDistance(this.activityName);
	}

	/**
	 * @param activity
	 * @return whether given activity has distance recording
	 */
	public static boolean hasDistance(final String activity) {

		return Utils.workoutHasDistance(activity);
	}

	/**
	 * Parse workout data received from API. Each waypoint data is either [time,
	 * hr], [time, lat, lng, alt] or [time, lat, lng, alt, hr]. Loop through the
	 * data to create hr-only, location-only or location-and-hr waypoints.
	 */
	public void parseWaypointsJson() {
		// Each call discards the previous list. When waypointsFromApi is null, the result is an
		// empty list, not null.
		waypoints = new ArrayList<Waypoint>();

		if (waypointsFromApi != null) {
			for (List<Double> waypointData : waypointsFromApi) {
				try {
					// The API time in seconds becomes milliseconds, for example 12.5 becomes
					// 12500. A null time becomes 0.
					long time = waypointData.get(0) == null ? 0 : (long) (waypointData.get(0) * 1000);

					// Rows of any other length, such as 3 or 6, are skipped without a log entry.
					switch (waypointData.size()) {
					// Only heart rate
					case 2:
						// Example: the row [60.0, 142.0] gives a heart-rate-only Waypoint with
						// time 60000 and hr 142.
						waypoints.add(new Waypoint(time, id, intOrZero(waypointData.get(1))));
						break;
					// Only location and altitude
					case 4:
						// Null coordinates become 0. Waypoint.hasCoordinates treats a zero
						// latitude or longitude as having no coordinates.
						waypoints.add(new Waypoint(time, doubleOrZero(waypointData.get(1)), doubleOrZero(waypointData
								.get(2)), doubleOrZero(waypointData.get(3)), this.id));
						break;
					// Heart rate, location and altitude
					case 5:
						waypoints.add(new Waypoint(time, doubleOrZero(waypointData.get(1)), doubleOrZero(waypointData
								.get(2)), doubleOrZero(waypointData.get(3)), this.id, intOrZero(waypointData.get(4))));
						break;
					}
				} catch (NullPointerException e) {
					LogUtils.Logger.e(TAG, "Could not parse waypoint", e);
				} catch (IndexOutOfBoundsException e) {
					LogUtils.Logger.e(TAG, "Could not parse waypoint", e);
				}
			}
		}
	}

	private double doubleOrZero(Double input) {

		return input == null ? 0 : input;
	}

	/**
	 * intValue truncates toward zero, so 142.7 becomes 142.
	 */
	private int intOrZero(Double input) {

		return input == null ? 0 : input.intValue();
	}

	public String toShortString() {

		String returnWorkout = "Workout [activity=" + activityName + ", id=" + id + ", apiId=" + apiId + ", wdatetime="
				+ dateTime + ", state=" + State.logStatus(state) + ", duration=" + duration + ", distance=" + distance;
		// A dash marks a list that has not been set, which is different from an empty list showing
		// 0.
		returnWorkout += ", waypoints= " + (waypoints != null ? waypoints.size() : "-");

		returnWorkout += ", waypointsFromApi= " + (waypointsFromApi != null ? waypointsFromApi.size() : "-");

		return returnWorkout;
	}

	@Override
	public String toString() {

		String returnWorkout = "Workout [state=" + state + ", id=" + id + ", apiId=" + apiId + ", wdatetime="
				+ dateTime + ", activityName=" + activityName + ", duration=" + duration + ", calories=" + calories
				+ ", routeName=" + routeName + ", distance=" + distance + ", averageHR=" + averageHR + ", maxHR="
				+ maxHR + ", intensity=" + intensity + ", comment=" + comment + ", z0=" + z0 + ", z1=" + z1 + ", z2="
				+ z2 + ", z3=" + z3 + ", rawFormat=" + rawFormat + ", suggestion=" + suggestion + ", timenotset="
				+ timeNotSet + ", iconInt=" + iconInt + ", iconApi=" + iconApi + ", userId=" + userId + ", maxSpeed="
				+ maxSpeed;
		returnWorkout += ", waypoints= " + (waypoints != null ? waypoints.size() : "-");

		returnWorkout += ", waypointsFromApi= " + (waypointsFromApi != null ? waypointsFromApi.size() : "-");

		return returnWorkout;
	}

	/**
	 * Appends the waypoints in compact format as a "waypoints" array to the
	 * given JSON object string.
	 * 
	 * @param json
	 * @return json
	 */
	public String appendWaypointsToJson(String json) {

		// When there are no waypoints, the input json is returned unchanged.
		if (waypoints != null && waypoints.size() != 0) {
			StringBuilder strBld = new StringBuilder(",\"waypoints\":[");
			for (Waypoint w : waypoints) {
				strBld.append(w.toJsonCompact());
				strBld.append(",");
			}
			// Drops the comma left after the last compact waypoint.
			strBld.deleteCharAt(strBld.length() - 1);
			// The added "]}" closes the array and puts back the brace that the splice below
			// removes.
			strBld.append("]}");
			// Only the last "}" in json, the object's closing brace, is replaced, so nested objects
			// stay intact. Example: {"a":1} becomes {"a":1,"waypoints":[[2,140]]}.
			int end = json.lastIndexOf("}");
			// If json contains no "}", nothing is appended and json is returned as given.
			if (end >= 0) {
				json = json.substring(0, end) + strBld + json.substring(end + 1);
			}
		}
		return json;
	}

	public boolean hasAvgHeartRate() {
		// Null, or a value at or below Constants.HEART_RATE_MINIMUM, counts as having no average
		// heart rate.
		return (this.averageHR != null && this.averageHR > Constants.HEART_RATE_MINIMUM);
	}

	public boolean hasMaxHeartRate() {
		return (this.maxHR != null && this.maxHR > Constants.HEART_RATE_MINIMUM);
	}

	/* Getters and Setters */
	public Integer getStatus() {
		// The int state is boxed, so the result is never null.
		return this.state;
	}

	public void setStatus(Integer state) {
		this.state = state;
	}

	/**
	 * Returns dateTime, the field serialized as "datetime". The wDateTime field is not read here.
	 */
	public String getWdatetime() {
		return dateTime;
	}

	public void setDateTime(DateTime dateTime) {

		// Formats to local date and time with seconds, with no zone and no milliseconds.
		this.dateTime = dateTime.toString("yyyy-MM-dd'T'HH:mm:ss");
	}

	/**
	 * 
	 * The input string is assumed to be date time well formatted
	 * 
	 * @param dateTime
	 */
	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getActivityName() {
		return activityName;
	}

	public String getActivityUpper() {
		// Locale.US keeps case mapping independent of the device locale. A null activityName
		// throws NullPointerException.
		return activityName.toUpperCase(Locale.US);
	}

	public void setActivityName(String activity_name) {
		this.activityName = activity_name;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public Integer getCalories() {
		return calories;
	}

	public void setCalories(Integer calories) {
		this.calories = calories;
	}

	public String getRouteName() {
		return routeName;
	}

	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	public Integer getDistance() {
		return distance;
	}

	public void setDistance(Integer distance) {
		this.distance = distance;
	}

	public Integer getAverageHR() {
		return averageHR;
	}

	public void setAverageHR(Integer averageHR) {
		this.averageHR = averageHR;
	}

	public Integer getMaxHR() {
		return maxHR;
	}

	public void setMaxHR(Integer maxHR) {
		this.maxHR = maxHR;
	}

	public Integer getIntensity() {
		return intensity;
	}

	public void setIntensity(Integer intensity) {
		this.intensity = intensity;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Integer getZ0() {
		return z0;
	}

	public void setZ0(Integer z0) {
		this.z0 = z0;
	}

	public Integer getZ1() {
		return z1;
	}

	public void setZ1(Integer z1) {
		this.z1 = z1;
	}

	public Integer getZ2() {
		return z2;
	}

	public void setZ2(Integer z2) {
		this.z2 = z2;
	}

	public Integer getZ3() {
		return z3;
	}

	public void setZ3(Integer z3) {
		this.z3 = z3;
	}

	public List<Waypoint> getWaypoints() {
		return waypoints;
	}

	public void setWaypoints(List<Waypoint> waypoints) {
		this.waypoints = waypoints;
	}

	public Integer getRawFormat() {
		return rawFormat;
	}

	public void setRawFormat(Integer rawFormat) {
		this.rawFormat = rawFormat;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isTimenotset() {
		return timeNotSet;
	}

	public void setTimenotset(boolean timenotset) {
		this.timeNotSet = timenotset;
	}

	public int getIcon() {
		return iconInt;
	}

	public void setIcon(int discipline_icon) {
		this.iconInt = discipline_icon;
	}

	public String getIconApi() {
		return iconApi;
	}

	public void setIconApi(String iconApi) {
		this.iconApi = iconApi;
	}

	public Double getMaxSpeed() {
		return maxSpeed;
	}

	public void setMaxSpeed(Double maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public static String logState(int workoutState) {
		// Any value outside the four STATE_ constants yields an empty string.
		String log = "";
		switch (workoutState) {
		case STATE_NOT_STARTED:
			log += "Workout.STATE_NOT_STARTED";
			break;
		case STATE_PAUSED:
			log += "Workout.STATE_PAUSED";
			break;
		case STATE_RUNNING:
			log += "Workout.STATE_RUNNING";
			break;
		case STATE_COUNT_DOWN:
			log += "Workout.STATE_COUNT_DOWN";
			break;
		}
		return log;
	}

	public ArrayList<ArrayList<Double>> getWaypointsFromApi() {
		return waypointsFromApi;
	}

	public void setWaypointsFromApi(ArrayList<ArrayList<Double>> waypointsApi) {
		this.waypointsFromApi = waypointsApi;
	}

	public long getApiId() {
		return apiId;
	}

	public void setApiId(long serverId) {
		this.apiId = serverId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public boolean hasWaypoints() {
		return hasWaypoints;
	}

	public void setHasWaypoints(boolean hasWaypoints) {
		this.hasWaypoints = hasWaypoints;
	}

	public HeartRateZone getHeartRateZone() {
		return heartRateZone;
	}

	public void setHeartRateZone(HeartRateZone heartRateZone) {
		this.heartRateZone = heartRateZone;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	/** SPEED * */
	public double getSpeedKM() {
		// Works from the average speed that getSpeed derives from distance and duration.
		return UnitConversions.speedMeterPerSecondToKilometerPerHour(getSpeed());
	}

	/** PACE KM * */
	public int getPaceKM() {
		return UnitConversions.paceSecondPerMeterToSecondPerKilometer(getPace());
	}

	/** SPEED MILE * */
	public double getSpeedMile() {
		return UnitConversions.speedMeterPerSecondToMilePerHour(getSpeed());
	}

	/** PACE MILE * */
	public int getPaceMile() {
		return UnitConversions.paceSecondPerMeterToSecondPerMile(getPace());
	}

	/** MAX PACE KM * */
	public int getMaxPaceKM() {
		// Seconds per kilometer is 1000 divided by meters per second, for example 4 m/s gives 250.
		// A maxSpeed of zero returns 0 instead of dividing. A null maxSpeed throws when it is
		// unboxed.
		return getMaxSpeed() == 0 ? 0 : (int) Math.round(1000.0d / (getMaxSpeed()));
	}

	/** MAX PACE MILE * */
	public int getMaxPaceMile() {
		// Same as the km case, with the meters in a mile as the numerator.
		return getMaxSpeed() == 0 ? 0 : (int) Math.round(UnitConversions.METERS_PER_MILE / (getMaxSpeed()));

	}

	/** GET SPEED (METER PER SECOND) * */
	public double getSpeed() {
		// Gives average meters per second, for example 5000 m over 1500 s gives about 3.33. A
		// duration of zero returns 0. Both duration and distance are unboxed, so either being null
		// throws.
		return getDuration() == 0 ? 0 : (double) getDistance() / getDuration();
	}

	/** GET PACE (SECOND PER METER) * */
	public double getPace() {
		return UnitConversions.speedMeterPerSecondtoPaceSecondPerMeter(getSpeed());
	}

	/** GET SPEED (FOR USER PREFERENCE) * */
	public double getSpeed(final Format format) {
		// Any units value other than "km" is treated as miles. This holds for all four Format
		// overloads.
		return format.getUnits().equals("km") ? getSpeedKM() : getSpeedMile();
	}

	/** GET PACE (FOR USER PREFERENCE) * */
	public int getPace(final Format format) {
		return format.getUnits().equals("km") ? getPaceKM() : getPaceMile();
	}

	/** GET MAX PACE (FOR USER PREFERENCE) * */
	public int getMaxPace(final Format format) {
		return format.getUnits().equals("km") ? getMaxPaceKM() : getMaxPaceMile();
	}

	/** GET MAX SPEED (FOR USER PREFERENCE) * */
	public double getMaxSpeed(final Format format) {
		return format.getUnits().equals("km") ? getMaxSpeedKM() : getMaxSpeedMile();
	}

	/**
	 * Max speed is held in meters per second.
	 * 
	 * @return max speed in km/h
	 */
	public double getMaxSpeedKM() {
		// maxSpeed is unboxed here, so a null maxSpeed throws NullPointerException.
		return maxSpeed * UnitConversions.SPEED_KM_PER_HOUR;
	}

	/**
	 * Max speed is held in meters per second.
	 * 
	 * @return max speed in mile/h
	 */
	public double getMaxSpeedMile() {
		return maxSpeed * UnitConversions.SPEED_MILE_PER_HOUR;
	}

	public double getDistanceKM() {

		return com.pelnenix.android.library.utils.UnitConversions.distanceMeterToKilometer(distance);
	}

	public double getDistanceMile() {

		return com.pelnenix.android.library.utils.UnitConversions.distanceMeterToMile(distance);
	}

	public String getSuggestion() {
		return suggestion;
	}

	public void setSuggestion(String suggestion) {
		this.suggestion = suggestion;
	}

	/**
	 * Calculates the max HR and average HR (weighted by time) to
	 * compensate for any missing HR points. The returned
	 * list has max HR as first item and avg HR as second item.
	 */
	public static List<Integer> getMaxAndAverageHeartRate(List<Waypoint> waypoints) {

		// Starts as [0, 0], which is returned as is for a null or empty list.
		List<Integer> result = new ArrayList<Integer>();
		result.add(0);
		result.add(0);

		if (waypoints == null || waypoints.size() == 0) {
			return result;
		}

		Waypoint prevWaypoint = null;

		int weight = 0;
		int total = 0;
		int maxHeartRate = 0;

		for (Waypoint waypoint : waypoints) {
			// The maximum is taken over every waypoint, including the first, which has no interval
			// before it.
			if (waypoint.getHr() != null && waypoint.getHr() > maxHeartRate) {
				maxHeartRate = waypoint.getHr();
			}

			// The first waypoint only seeds prevWaypoint. Intervals are measured between
			// consecutive waypoints.
			if (prevWaypoint == null) {
				prevWaypoint = waypoint;
				continue;
			}

			// An interval counts only when both ends have a heart rate. A waypoint with a null hr
			// still becomes prevWaypoint, so the interval that follows it is skipped too.
			if (waypoint.getHr() != null && prevWaypoint.getHr() != null) {
				// Times are rounded to whole seconds before subtracting, so points less than half
				// a second apart can give a zero-length interval.
				int wpTime = (int) Math.round(waypoint.getTime() / 1000d);
				int prevTime = (int) Math.round(prevWaypoint.getTime() / 1000d);
				int timeBetween = wpTime - prevTime;
				weight += timeBetween;
				// Each interval is weighted by the mean of its two end values. For example, hr 120
				// at 0 s and 140 at 10 s gives an average of 130, adds 10 to weight and adds 1300
				// to total.
				double average = (waypoint.getHr() + prevWaypoint.getHr()) / 2.0;
				// Because total is an int, the compound assignment truncates the new sum, so a
				// fractional product such as 3 * 130.5 loses its 0.5.
				total += timeBetween * average;
			}

			prevWaypoint = waypoint;
		}

		result.set(0, maxHeartRate);
		// When weight is 0, for example with a single waypoint, total is 0 as well. Then 0.0/0 is
		// NaN, which Math.round turns into 0, so the average comes out as 0.
		result.set(1, (int) Math.round((double) total / weight));
		return result;
	}

	public Double getAverageCadence() {
		return averageCadence;
	}

	public void setAverageCadence(Double averageCadence) {
		this.averageCadence = averageCadence;
	}

}
