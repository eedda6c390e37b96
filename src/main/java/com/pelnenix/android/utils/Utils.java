/*
 * Static helpers added to the library's Utils, grouped into four kinds of task. Formatters for
 * distance, date and time follow the user's choices in App.getFormat(), and English "pretty" dates
 * insert ordinal suffixes. Device checks cover GPS and Bluetooth. Validity tests apply to heart
 * rates, coordinates and location accuracy. There are also lookups for workout icons and ViewPager
 * fragment tags.
 */
package com.pelnenix.android.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.data.Constants;
import com.pelnenix.android.data.Waypoint;
import com.pelnenix.android.library.data.Discipline;
import com.pelnenix.android.library.utils.DateUtils;
import com.pelnenix.android.library.utils.UnitConversions;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public abstract class Utils extends com.pelnenix.android.library.utils.Utils {
	
	@SuppressWarnings("deprecation")
	public static String getDistanceString(double distance, String defaultReturn, String returnIfFormatted, String returnIfFormattedMiles) {
        double distance_divider = 1000;
        String distantString = returnIfFormatted;
        
        if (App.getFormat().getUnits().equals("mi")) {
                distance_divider = UnitConversions.METERS_PER_MILE;
                distantString = returnIfFormattedMiles;
        }
        return (distance != 0) 
                        ? App.DF3.format(distance / distance_divider) + ((distantString == null) ? "" : " " + distantString) 
                                        : (defaultReturn + ((distantString == null) ? "" : " " + distantString));
	}
	
	/**
	 * Matches the stored setting strings as they are, and gives "" for any other setting. In Joda
	 * patterns "MM" is month; "mm" would be minutes.
	 */
	public static String getDateFormatted(DateTime date){
		String dateString = "";
		
		if (App.getFormat().getDate().equals("dd.mm.yyyy")){
			dateString = date.toString("dd.MM.yyyy");
		}else if (App.getFormat().getDate().equals("mm/dd/yyyy")){
			dateString = date.toString("MM/dd/yyyy");
		}
		return dateString;
	}
	
	public static String getTimeFormatted(DateTime time){
		String timeString;
		
		// Any setting other than "24H" uses the 12-hour clock with an AM/PM marker.
		if (App.getFormat().getTime().equals("24H")){
			timeString = time.toString("HH:mm");
		}else{
			timeString = time.toString("h:mm a");
		}
		
		return timeString;
	}
	
	public static String getPrettyDate(DateTime dateTime) {
		String suffix = DateUtils.dayOfMonthSuffix(dateTime.getDayOfMonth());
		// The ":" stands in for the suffix because unquoted letters like "st" would be read as
		// pattern fields. For example, if the suffix for 3 is "rd", "Monday 3: March" becomes
		// "Monday 3rd March".
		return DateTimeFormat.forPattern("EEEE d: MMMM").withLocale(Locale.ENGLISH).print(dateTime).replace(":", suffix);
	}
	
	public static String getPrettyDate(DateTime startDate, DateTime endDate) {
		String prettyDate;
		// Only month of year is compared. In the same month the start shows just its day, as in
		// "3rd - 10th March"; otherwise both dates show their month.
		if (startDate.getMonthOfYear() == endDate.getMonthOfYear()) {
			prettyDate = startDate.getDayOfMonth() + DateUtils.dayOfMonthSuffix(startDate.getDayOfMonth());
		} else {
			String suffix = DateUtils.dayOfMonthSuffix(startDate.getDayOfMonth());
			prettyDate = DateTimeFormat.forPattern("d: MMMM").withLocale(Locale.ENGLISH).print(startDate).replace(":", suffix);
		}
		String suffix = DateUtils.dayOfMonthSuffix(endDate.getDayOfMonth());
		prettyDate += DateTimeFormat.forPattern(" - d: MMMM").withLocale(Locale.ENGLISH).print(endDate).replace(":", suffix);
		return prettyDate;
	}
	
    public static boolean isGPSEnabled(Context context) {
    	final LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    	// Checks only the GPS provider; network location is not considered.
    	return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
	
	public static boolean isBluetoothEnabled() {
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on a device without Bluetooth, which counts as disabled
		// here.
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			return true;
		}
		return false;
	}
	
	public static boolean isValidHeartRate(int heartRate) {
		// Both bounds are exclusive, so a rate equal to either constant is invalid.
		return (heartRate > Constants.HEART_RATE_MINIMUM && heartRate < Constants.HEART_RATE_MAXIMUM);
	}
	
	public static boolean equalLocations(Waypoint wp1, Waypoint wp2) {
		if (wp1 == null || wp2 == null)
			return false;
		return equalLocations(wp1.getLat(), wp1.getLng(), wp2.getLat(), wp2.getLng());
	}
	
	public static boolean equalLocations(LatLng p1, LatLng p2) {
		if (p1 == null || p2 == null)
			return false;
		return equalLocations(p1.latitude, p1.longitude, p2.latitude, p2.longitude);
	}
	
	public static boolean equalLocations(double lat1, double lng1, double lat2, double lng2) {
		// Exact double comparison, so points that differ by any amount are unequal; a null point
		// makes the overloads above return false.
		return lat1 == lat2 && lng1 == lng2;
	}
	
	public static boolean isValidLocation(double lat, double lng) {
		// A zero in either coordinate counts as invalid, so (0, 10) is rejected.
		return lat != 0 && lng != 0;
	}

	public static boolean isValidLocation(LatLng point) {
		return point != null && isValidLocation(point.latitude, point.longitude);
	}

	public static boolean isValidLocationAccuracy(Location location) {
		// Locations without an accuracy value are rejected; those within ACCURACY_POOR pass, the
		// limit included.
		return location != null && location.hasAccuracy() && location.getAccuracy() <= Constants.ACCURACY_POOR;
	}
	
	/**
	 * Icon of an activity (sport) of Discipline, named after it ("Nordic walking" is
	 * nordic_walking), case ignored; the aerobics icon for a name it doesn't know. The boolean is
	 * accepted as the callers pass it and doesn't change the icon.
	 */
	public static int getWorkoutIconResource(String activity, boolean variant) {
		try {
			if (Discipline.of(activity) != null) {
				// Locale.US keeps lowercasing independent of the device language. getInt(null)
				// reads the static field's resource id.
				return R.drawable.class.getField(activity.toLowerCase(Locale.US).replaceAll("[ -]", "_")).getInt(null);
			}
		} catch (ReflectiveOperationException e) {
			// every sport of Discipline has its icon
		}
		return R.drawable.aerobics;
	}

	/**
	 * Tag under which FragmentPagerAdapter adds the fragment of a page of the given ViewPager.
	 */
	public static String getFragmentTagFromViewPager(int viewPagerId, int position) {
		// FragmentManager.findFragmentByTag can then find a page's fragment; id 42, position 1
		// gives "android:switcher:42:1".
		return "android:switcher:" + viewPagerId + ":" + position;
	}

}
