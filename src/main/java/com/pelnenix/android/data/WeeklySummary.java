package com.pelnenix.android.data;

/**
 * Totals of one activity's workouts in a week (computed, not stored): count, duration in seconds,
 * distance in meters, average heart rate and average effort (intensity).
 */
public class WeeklySummary {

	private String activity;
	private int count;
	private int duration;
	private double distance;
	private int averageHeartRate;
	private double effort;

	public WeeklySummary() {
	}

	public WeeklySummary(String activity, int count, int duration, double distance, int averageHeartRate,
			double effort) {
		this.activity = activity;
		this.count = count;
		this.duration = duration;
		this.distance = distance;
		this.averageHeartRate = averageHeartRate;
		this.effort = effort;
	}

	public String getActivity() {
		return activity;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public int getAverageDuration() {
		return count == 0 ? 0 : duration / count;
	}

	/**
	 * Meters per second over the total duration.
	 */
	public double getAverageSpeed() {
		return duration == 0 ? 0 : distance / duration;
	}

	public int getAverageHeartRate() {
		return averageHeartRate;
	}

	public double getEffort() {
		return effort;
	}
}
