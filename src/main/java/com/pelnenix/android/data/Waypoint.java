package com.pelnenix.android.data;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.pelnenix.android.utils.Utils;

import java.io.Serializable;

/**
 * Waypoint contains location information for one point in workout/route.
 * <p>
 * Provides helper functions to convert waypoint to/from different formats.
 */
public class Waypoint implements Serializable {

	private double lat;
	private double lng;
	private double alt;
	/**
	 * Milliseconds; the compact JSON form rounds it to whole seconds.
	 */
	private long time;
	private long workout_id;
	private double distanceFromStart;
	private double distanceFromLast;
	private long durationFromLast;

	/**
	 * Null when the point carries no heart rate.
	 */
	private Integer hr;
	private float speed;

	/**
	 * Use this constructor if Waypoint has no Heart rate information (ie. only
	 * latitude and longitude)
	 */
	public Waypoint(long time, double lat, double lng, double alt, long workout_id) {

		this.setTime(time);
		this.lat = lat;
		this.lng = lng;
		// Stored rounded to two decimals, so the raw altitude never reaches the field.
		this.setAlt2Decimal(alt);
		this.workout_id = workout_id;
	}

	/**
	 * Use this constructor if Waypoint has heart rate and location information
	 */
	public Waypoint(long time, double lat, double lng, double alt, long workout_id, Integer hr) {
		this.time = time;
		this.lat = lat;
		this.lng = lng;
		this.setAlt2Decimal(alt);
		this.workout_id = workout_id;
		this.hr = hr;
	}

	/**
	 * Use this constructor if Waypoint has only Heart rate information
	 */
	public Waypoint(long time, long workout_id, Integer hr) {
		this.time = time;
		this.hr = hr;
		this.workout_id = workout_id;
	}

	/**
	 * Creates google maps {@link LatLng} object from this
	 * {@link Waypoint}.
	 */
	public LatLng toLatLng() {
		return new LatLng(this.lat, this.lng);
	}

	/**
	 * Creates Android standard {@link Location} object from this
	 * {@link Waypoint}.
	 */
	public Location toLocation() {

		// Only latitude and longitude are copied; altitude and time stay unset and the provider
		// name is empty.
		Location loc = new Location("");
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		return loc;
	}

	/**
	 * Given another {@link Waypoint}, calculates the distance between them
	 * 
	 * @return The distance in meters between this and prevWaypoint
	 */
	public double distanceTo(Waypoint prevWaypoint) {
		double distance = 0;
		// A point without coordinates on either side adds 0 meters instead of a jump to or from
		// 0,0.
		if (hasCoordinates() && prevWaypoint.hasCoordinates()) {

			Location currLoc = new Location("");
			currLoc.setLatitude(lat);
			currLoc.setLongitude(lng);

			Location prevLoc = new Location("");
			prevLoc.setLatitude(prevWaypoint.getLat());
			prevLoc.setLongitude(prevWaypoint.getLng());

			// Location.distanceTo gives float meters, widened to double here.
			distance = prevLoc.distanceTo(currLoc);
		}
		return distance;
	}

	/**
	 * 
	 * @return whether this has latitude and longitute values which are other
	 *         than zero
	 */
	public boolean hasCoordinates() {
		// Both must be non-zero, so a point lying exactly on the equator or the prime meridian
		// also counts as having no coordinates.
		return (this.lat != 0 && this.lng != 0);
	}

	/**
	 * 
	 * @return true if HR value is greater than 20, false otherwise
	 */
	public boolean hasHeartRate() {
		// Readings of 20 or below are treated as no reading.
		return (hr != null && hr > Constants.HEART_RATE_MINIMUM);
	}

	@Override
	public String toString() {
		return "Waypoint{" + "time=" + time + ", lat=" + lat + ", lng=" + lng + ", alt=" + alt + ", hr=" + hr + "}";
	}

	/**
	 * @return Waypoint in compact format, as in: [time,lat,lng,alt,hr],
	 *         [time,hr] or [time,lat,lng,alt]
	 */
	public String toJsonCompact() {
		// HR of null or 0 both fall through to the location-only form, and the HR-only form is
		// used only when lat, lng and alt are all exactly 0. Example: time 1500 ms, hr 140 and no
		// location gives "[2,140]".
		if (hr != null && hr != 0) {
			if (lat == 0 && lng == 0 && alt == 0) {
				return "[" + (int) Math.round(time / 1000.0) + "," + hr + "]";
			} else {
				return "[" + (int) Math.round(time / 1000.0) + "," + lat + "," + lng + "," + alt + "," + hr + "]";
			}
		} else {
			return "[" + (int) Math.round(time / 1000.0) + "," + lat + "," + lng + "," + alt + "]";
		}
	}

	public Waypoint() {

	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getAlt() {
		return alt;
	}

	public void setAlt2Decimal(double alt) {
		// Rounds the scaled value; e.g. 123.456 becomes 12346 and then 123.46.
		this.alt = Math.round(alt * 100) / 100.0;
	}

	public Integer getHr() {
		return hr;
	}

	public void setHr(Integer hr) {
		this.hr = hr;
	}

	public long getTime() {
		return time;
	}

	/**
	 * @return waypoint time in whole seconds, rounded
	 */
	public int getTimeSeconds() {
		// Same rounding as toJsonCompact, so these seconds match the serialized time.
		return (int) Math.round(time / 1000.0);
	}

	public void setTime(long time) {
		this.time = time;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public long getWorkout_id() {
		return workout_id;
	}

	public void setWorkoutId(long workout_id) {
		this.workout_id = workout_id;
	}

	public double getDistanceFromStart() {
		return distanceFromStart;
	}

	public void setDistanceFromStart(double distanceFromStart) {
		this.distanceFromStart = distanceFromStart;
	}

	public double getDistanceFromLast() {
		return distanceFromLast;
	}

	public void setDistanceFromLast(double distanceFromLast) {
		this.distanceFromLast = distanceFromLast;
	}

	public long getDurationFromLast() {
		return durationFromLast;
	}

	public void setDurationFromLast(long durationFromLast) {
		this.durationFromLast = durationFromLast;
	}

	public boolean equalsLatLng(Waypoint prevLocationWaypoint) {
		return Utils.equalLocations(this, prevLocationWaypoint);
	}

	public boolean equalsLatLng(Location location) {
		return location == null ? false : Utils.equalLocations(lat, lng, location.getLatitude(),
				location.getLongitude());
	}

	public boolean equalsLatLng(LatLng prevLocation) {
		return prevLocation == null ? false : Utils.equalLocations(lat, lng, prevLocation.latitude,
				prevLocation.longitude);
	}

	public long durationTo(Waypoint prev) {
		// Absolute difference, so argument order does not matter; prev must not be null.
		return Math.abs(this.time - prev.time);
	}

	/**
	 * Sets waypoint time, lat, lng and altitude from
	 * location
	 */
	public void populateFromLocation(Location location) {
		this.setTime(location.getTime());
		this.setLat(location.getLatitude());
		this.setLng(location.getLongitude());
		this.setAlt2Decimal(location.getAltitude());
	}

	public void removeLocation() {
		this.setLat(0);
		// Zeroing lat and lng makes hasCoordinates false, so distanceTo treats this point as
		// having no location.
		this.setLng(0);
		this.setAlt2Decimal(0);
	}

}
