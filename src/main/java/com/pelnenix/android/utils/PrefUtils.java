/*
 * Reads and writes the app's settings across three SharedPreferences stores: the default store
 * behind the settings screen (heart rate monitor, countdown, split interval, voice feedback),
 * "workoutPrefs" (workout state, map type) and "UserPrefs" (user, drawer flag, cached leaderboard,
 * default zones, last activity, dashboard page). Each getter gives a fixed default when its key is
 * absent, so callers never have to check whether a value was ever saved. Every write calls
 * commit(), which writes synchronously, so a read right after a save sees the new value. The
 * leaderboard and the default zones are stored as Gson JSON strings and turned back into objects
 * when loaded.
 */
package com.pelnenix.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.pelnenix.android.R;
import com.pelnenix.android.data.Authentication;
import com.pelnenix.android.data.LeaderboardEntry;
import com.pelnenix.android.data.Workout;

import java.util.List;

public final class PrefUtils {
	
	private static final String TAG = PrefUtils.class.getSimpleName();
	
	/**
	 * Holds only static helpers, so no instance is ever made.
	 */
	private PrefUtils() { }
    
    /**
     * Shared keys and values; abstract and static so it serves only as a holder of constants.
     */
    public abstract static class Prefs {
    	/**
    	 * Values stored under "heartRatePreference"; "none" means no monitor is chosen.
    	 */
    	public static final String HRM_NONE 		= "none";
    	public static final String HRM_SMART 		= "smart";
    	public static final String HRM_ZEPHYR 		= "zephyr";
    	
        public static final String USER_PREFS 		= "UserPrefs";
        public static final String WORKOUT_PREFS 	= "workoutPrefs";
        public static final String HISTORY_PREFS 	= "historyPrefs";
        public static final String DISCIPLINES_PREFS = "disciplines";
        
        /**
         * Returned by both split-interval getters when the stored value doesn't fit their unit.
         */
        public static final int SPLIT_INTERVAL_NOT_SET = -1;
    }
	
	public static String loadHeartRateMonitor(Context context) {
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to "none" when the user never picked a monitor.
		return preferences.getString("heartRatePreference",Prefs.HRM_NONE);
	}
	
	public static boolean isHeartRateMonitorSelected(Context context) {
		// Any stored value other than "none" counts as selected, including a value not listed in
		// Prefs.
		return (!(Prefs.HRM_NONE.equals(loadHeartRateMonitor(context))));
	}
	
	public static boolean isVoiceFeedbackEnabled(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("workoutAudioPreference", false);
	}
	
    public static int loadWorkoutState(Context context, int defaultState) {
        // Mode 0 is Context.MODE_PRIVATE, used for every named store in this class.
        return context.getSharedPreferences(Prefs.WORKOUT_PREFS, 0).getInt("mWorkoutState", defaultState);
    }
    
    public static int loadWorkoutState(Context context) {
        return loadWorkoutState(context, Workout.STATE_NOT_STARTED);
    }
    
    /**
     * Returns the saved state so a caller can save and assign in one expression.
     */
    public static int saveWorkoutState(Context context, int state) {
        context.getSharedPreferences(Prefs.WORKOUT_PREFS, 0).edit().putInt("mWorkoutState", state).commit();
        return state;
    }
    
    public static int saveMapType(Context context, int mapType) {
    	context.getSharedPreferences(Prefs.WORKOUT_PREFS, 0).edit().putInt("mapType", mapType).commit();
    	return mapType;
    }
    
    public static int loadMapType(Context context) {
    	// Defaults to the normal map type until the user picks another.
    	return context.getSharedPreferences(Prefs.WORKOUT_PREFS, 0).getInt("mapType", GoogleMap.MAP_TYPE_NORMAL);
    }
    
    /**
     * The preference holds a label such as "5 seconds"; its first space-separated word is parsed,
     * giving 5 and then 5000 ms. If that word is not a number, the NumberFormatException is
     * swallowed and the initial 10 is kept, giving 10000 ms.
     */
    public static long loadWorkoutCountDownMillis(Context context) {
    	int countDown = 10;
    	try {
    		countDown = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("countDownPreference", "10 seconds").split(" ")[0]);
    	} catch (NumberFormatException e) { }
    	return countDown * 1000;
    }
    
    public static int loadWorkoutCountDown(Context context) {
    	// Converts back to whole seconds, so 5000 ms gives 5.
    	return (int) (loadWorkoutCountDownMillis(context) / 1000);
    }
    
    public static void setHasOpenedDrawer(Context context, boolean value) {
        context.getSharedPreferences(Prefs.USER_PREFS, 0).edit().putBoolean("hasOpenedDrawer", value).commit();
    }
    
    public static boolean getHasOpenedDrawer(Context context) {
        return context.getSharedPreferences(Prefs.USER_PREFS, 0).getBoolean("hasOpenedDrawer", false);
    }
    
    /**
     * Clears the user, workout and default stores in turn; the stores named "historyPrefs" and
     * "disciplines" are left as they are.
     */
    public static void deletePreferences(Context context) {
        context.getSharedPreferences(Prefs.USER_PREFS, 0).edit().clear().commit();
        context.getSharedPreferences(Prefs.WORKOUT_PREFS, 0).edit().clear().commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
    }
    
    public static int getUserId(Context context) {
    	// 0 when no user is stored; loadLeaderBoardForUser compares entries against this value.
    	return context.getSharedPreferences(Prefs.USER_PREFS, 0).getInt("user", 0);
    }
    
    public static String getUserName(Context context) {
        return context.getSharedPreferences(Prefs.USER_PREFS, 0).getString("userName", "Anonymous");
    }
    
    public static String getAgreement(Context context) {
    	// null until an agreement has been saved.
    	return context.getSharedPreferences(Prefs.USER_PREFS, 0).getString("agreement", null);
    }
    
    /**
     * The time and distance getters read the same "splitInterval" key and decide by divisibility.
     * The default 1000 gives 1000 % 60 = 40, so this returns -1, while 300 is returned as is. A
     * value such as 3000 passes both tests.
     */
    public static int getSplitTimeInterval(Context context) {
    	int interval = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("splitInterval", "1000"));
    	if (interval % 60 != 0)
    		interval = Prefs.SPLIT_INTERVAL_NOT_SET;
    	return interval;
    }
    
    public static int getSplitDistanceInterval(Context context) {
    	// With the default 1000, 1000 % 500 = 0, so the value is returned; 300 gives -1 here.
    	int interval = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("splitInterval", "1000"));
    	if (interval % 500 != 0)
    		interval = Prefs.SPLIT_INTERVAL_NOT_SET;
    	return interval;
    }

    /**
     * Scales the stored value, 8 by default, on a ten-step scale to maxValue and rounds up. With
     * maxValue 15: ceil(8 * 15 / 10.0) = 12. A stored value above 10 is capped: 12 gives
     * ceil(18.0) = 18, then 15.
     */
    public static int getVoiceFeedbackVolume(Context context, int maxValue) {
    	int value = PreferenceManager.getDefaultSharedPreferences(context).getInt("voiceFeedbackVolume", 8);
    	value = (int) Math.ceil(value * maxValue / 10.0);
    	return value <= maxValue ? value : maxValue;
    }
    
    public static boolean isVoiceFeedbackDurationEnabled(Context context) {
    	// Duration, distance and split-duration feedback default to on; the heart-rate, average
    	// heart-rate and split-distance options default to off.
    	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("voiceFeedbackDuration", true);
    }
    
    public static boolean isVoiceFeedbackDistanceEnabled(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("voiceFeedbackDistance", true);
    }
    
    public static boolean isVoiceFeedbackHeartRateEnabled(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("voiceFeedbackHeartRate", false);
    }
    
    public static boolean isVoiceFeedbackAvgHeartRateEnabled(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("voiceFeedbackAvgHeartRate", false);
    }
    
    public static boolean isVoiceFeedbackSplitHeartRateEnabled(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("voiceFeedbackSplitHeartRate", false);
    }
    
    public static boolean isVoiceFeedbackSplitDurationEnabled(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("voiceFeedbackSplitDuration", true);
    }
    
    public static boolean isVoiceFeedbackSplitDistanceEnabled(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("voiceFeedbackSplitDistance", false);
    }
    
    public static String getVoiceFeedbackDurationLabel(Context context) {
    	// The labels fall back to the string resources when the user hasn't chosen an entry.
    	return PreferenceManager.getDefaultSharedPreferences(context).getString("voiceFeedbackDurationList", context.getString(R.string.pref_voiceFeedbackDefaultDuration));
    }
    
    public static String getVoiceFeedbackDistanceLabel(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context).getString("voiceFeedbackDistanceList", context.getString(R.string.pref_voiceFeedbackDefaultDistance));
    }
    
    public static String getVoiceFeedbackHeartRateLabel(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context).getString("voiceFeedbackHeartRateList", context.getString(R.string.pref_voiceFeedbackDefaultHeartRate));
    }
    
    public static String getVoiceFeedbackAvgHeartRateLabel(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context).getString("voiceFeedbackAvgHeartRateList", context.getString(R.string.pref_voiceFeedbackDefaultAvgHeartRate));
    }
    
    public static String getVoiceFeedbackSplitHeartRateLabel(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context).getString("voiceFeedbackSplitHeartRateList", context.getString(R.string.pref_voiceFeedbackDefaultSplitHeartRate));
    }
    
    public static String getVoiceFeedbackSplitDurationLabel(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context).getString("voiceFeedbackSplitDurationList", context.getString(R.string.pref_voiceFeedbackDefaultSplitDuration));
    }
    
    public static String getVoiceFeedbackSplitDistanceLabel(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context).getString("voiceFeedbackSplitDistanceList", context.getString(R.string.pref_voiceFeedbackDefaultSplitDistance));
    }
    
    /**
     * Stores the JSON exactly as given; it is parsed only when loaded.
     */
    public static void saveLeaderboard(Context context, String leaderboardJSON) {
    	context.getSharedPreferences(Prefs.USER_PREFS, 0).edit()
    		.putString("leaderboardJSON", leaderboardJSON).commit();
    }
    
    /**
     * Scans the cached list and returns the first entry whose user id equals the stored one. Gives
     * null when there is no cache, the cache can't be parsed, or no entry matches.
     */
    public static LeaderboardEntry loadLeaderBoardForUser(Context context) {
    	int userId = getUserId(context);
    	List<LeaderboardEntry> entries = loadLeaderBoard(context);
    	if (entries != null) {
    		for (LeaderboardEntry entry : entries) {
    			if (entry.getUserId() == userId)
    				return entry;
    		}
    	}
    	return null;
    }
    
	/**
	 * Parses the cache on each call, so every call gets a new list; returns null when nothing is
	 * cached or parsing fails.
	 */
	public static List<LeaderboardEntry> loadLeaderBoard(Context context) {
    	String json = context.getSharedPreferences(Prefs.USER_PREFS, Context.MODE_PRIVATE).getString("leaderboardJSON", null);
    	if (json != null) {
    		try {
    			// The anonymous TypeToken subclass keeps the generic List<LeaderboardEntry> type,
    			// so Gson builds LeaderboardEntry objects rather than maps.
    			return new Gson().fromJson(json, new TypeToken<List<LeaderboardEntry>>() {}.getType());
    		} catch (JsonParseException e) {
    			LogUtils.Logger.e(TAG, "Could not parse leaderboard JSON", e);
    		} catch (NullPointerException e) {
    			LogUtils.Logger.e(TAG, "Could not parse leaderboard JSON", e);
    		}
    	}
    	return null;
    }
    
    public static void saveDefaultZones(Context context, Authentication.DefaultZones zones) {
    	final SharedPreferences.Editor editor = context.getSharedPreferences(Prefs.USER_PREFS, 0).edit();
    	// Passing null removes the key, so a later loadDefaultZones returns null instead of a
    	// stale value.
    	if (zones != null)
    		editor.putString("default_zones", new Gson().toJson(zones));
    	else
    		editor.remove("default_zones");
    	editor.commit();
    }
    
    public static Authentication.DefaultZones loadDefaultZones(Context context) {
    	Authentication.DefaultZones zones = null;
    	final String json = context.getSharedPreferences(Prefs.USER_PREFS, 0).getString("default_zones", null);
    	if (json != null) {
    		// Unlike loadLeaderBoard, no parse error is caught here, so it reaches the caller.
    		zones = new Gson().fromJson(json, Authentication.DefaultZones.class);
    	}
    	return zones;
    }
    
    public static String loadLastTrackingActivity(Context context) {
    	// null when no activity has been saved yet.
    	return context.getSharedPreferences(Prefs.USER_PREFS, 0).getString("lastTrackingActivity", null);
    }
    
    public static void saveLastTrackingActivity(Context context, String activityCode) {
    	context.getSharedPreferences(Prefs.USER_PREFS, 0).edit()
    		.putString("lastTrackingActivity", activityCode).commit();
    }
    
    public static int loadDashboardMiddleFragment(Context context) {
    	// 0 until a dashboard page is saved.
    	return context.getSharedPreferences(Prefs.USER_PREFS, 0).getInt("dashboardMiddleFragment", 0);
    }
    
    public static void saveDashboardMiddleFragment(Context context, int viewNumber) {
    	context.getSharedPreferences(Prefs.USER_PREFS, 0).edit()
    		.putInt("dashboardMiddleFragment", viewNumber).commit();
    }
	
}
