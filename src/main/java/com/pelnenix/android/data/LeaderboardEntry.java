package com.pelnenix.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One member's row of the leaderboard, as the server computes it. The list is cached as JSON in
 * the user preferences.
 */
public class LeaderboardEntry {

	@Expose
	@SerializedName("user_id")
	private long userId;

	@Expose
	@SerializedName("name")
	private String name;

	@Expose
	@SerializedName("place")
	private int place;

	@Expose
	@SerializedName("points")
	private int points;

	/**
	 * Progress bar value 0 to 100.
	 */
	@Expose
	@SerializedName("progress")
	private int progress;

	/**
	 * Below 0 the member fell, above 0 rose on the board.
	 */
	@Expose
	@SerializedName("trend")
	private int trend;

	@Expose
	@SerializedName("picture_id")
	private long pictureId;

	public long getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public int getPlace() {
		return place;
	}

	public int getPoints() {
		return points;
	}

	public int getProgress() {
		return progress;
	}

	public int getTrend() {
		return trend;
	}

	public long getPictureId() {
		return pictureId;
	}
}
