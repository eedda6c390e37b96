/*
 * Defines integer slots for workout values in two numberings: a full set of 0 to 15 and a shorter
 * set of 0 to 3 for workouts without distance. getString names a full-set slot, and
 * noDistanceIndex maps a full-set slot to its place in the short set.
 */
package com.pelnenix.android.data;

public abstract class Index {
	
	public static final int DURATION = 0;
	public static final int DISTANCE = 1;
	public static final int SPEED = 2;
	public static final int AVG_SPEED = 3;
	public static final int MAX_SPEED = 4;
	public static final int PACE = 5;
	public static final int AVG_PACE = 6;
	public static final int MAX_PACE = 7;
	public static final int ALTITUDE = 8;
	public static final int ELE_GAIN = 9;
	public static final int ELE_LOSS = 10;
	public static final int LAST_SPLIT_PACE = 11;
	public static final int LAST_SPLIT_SPEED = 12;
	public static final int HEART_RATE = 13;
	public static final int AVG_HEART_RATE = 14;
	public static final int MAX_HEART_RATE = 15;
	/**
	 * SIZE is one past MAX_HEART_RATE, which is 15, so an array indexed by the full set needs
	 * length SIZE.
	 */
	public static final int SIZE = 16;
	
	// without distance
	public static final int ND_DURATION = 0;
	/**
	 * The short numbering overlaps the full one, so ND_HEART_RATE has the same value, 1, as
	 * DISTANCE.
	 */
	public static final int ND_HEART_RATE = 1;
	public static final int ND_AVG_HEART_RATE = 2;
	public static final int ND_MAX_HEART_RATE = 3;
	public static final int ND_SIZE = 4;
	
	/**
	 * Names follow the full set only, so a short-set value such as ND_MAX_HEART_RATE (3) gives
	 * "AVG_SPEED", and any value outside 0 to 15 gives "ERROR".
	 */
	public static String getString(int index) {
		switch (index) {
			case DURATION:
				return "DURATION";
			case DISTANCE:
				return "DISTANCE";
			case SPEED:
				return "SPEED";
			case AVG_SPEED:
				return "AVG_SPEED";
			case MAX_SPEED:
				return "MAX_SPEED";
			case PACE:
				return "PACE";
			case AVG_PACE:
				return "AVG_PACE";
			case MAX_PACE:
				return "MAX_PACE";
			case ALTITUDE:
				return "ALTITUDE";
			case ELE_GAIN:
				return "ELE_GAIN";
			case ELE_LOSS:
				return "ELE_LOSS";
			case LAST_SPLIT_PACE:
				return "LAST_SPLIT_PACE";
			case LAST_SPLIT_SPEED:
				return "LAST_SPLIT_SPEED";
			case HEART_RATE:
				return "HEART_RATE";
			case AVG_HEART_RATE:
				return "AVG_HEART_RATE";
			case MAX_HEART_RATE:
				return "MAX_HEART_RATE";
			default:
				return "ERROR";
		}
	}
	
	/**
	 * Only the three heart-rate slots have their own short-set place, for example HEART_RATE (13)
	 * maps to 1; every other value, DISTANCE and SPEED included, maps to ND_DURATION (0).
	 */
	public static int noDistanceIndex(int index) {
		switch (index) {
			case HEART_RATE:
				return ND_HEART_RATE;
			case AVG_HEART_RATE:
				return ND_AVG_HEART_RATE;
			case MAX_HEART_RATE:
				return ND_MAX_HEART_RATE;
			default:
				return ND_DURATION;
		}
	}
	
}
