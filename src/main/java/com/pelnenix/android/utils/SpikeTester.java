/*
 * Reads workout ids from an asset file and downloads each workout with its waypoints into the
 * local database. Each line's first "|"-separated field is checked for a caller-given prefix, and
 * the number after the prefix becomes an id. For each id, the workout and its waypoints are
 * fetched through API and then stored by the app's data controller. The waypoints go in between
 * begin(), success() and end().
 */
package com.pelnenix.android.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.pelnenix.android.App;
import com.pelnenix.android.data.Waypoint;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.library.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class SpikeTester {
	
	private static final String TAG = SpikeTester.class.getSimpleName();
	
	private Context mContext;
	private String mFileName;
	
	public SpikeTester(Context context, String fileName) {
		mContext = context;
		mFileName = fileName;
	}
	
	/**
	 * A line "W 123|x" with lineStart "W" gives the token "W 123"; removing "W" and trimming
	 * leaves "123", which becomes 123. replace removes every occurrence of the prefix in the
	 * token, not just the leading one. Ids that parse to 0 are skipped. A read error is logged and
	 * the ids gathered so far are returned.
	 */
	public List<Long> readIdsFromFile(String lineStart) {
		final List<Long> ids = new ArrayList<Long>();
		final AssetManager am = mContext.getAssets();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(am.open(mFileName)))) {
			String line;
			while ((line = br.readLine()) != null) {
				final String idToken = line.split("\\|")[0];
				if (idToken.startsWith(lineStart)) {
					long id = Utils.parseLong(idToken.replace(lineStart, "").trim(), 0);
					if (id != 0) {
						ids.add(id);
					}
				}
			}
		} catch (IOException e) {
			LogUtils.Logger.e("SpikeTester", "Failed to read file", e);
		}
		LogUtils.Logger.d(TAG, "Line start '"+lineStart+"' size: " + ids.size() + " - " + ids);
		return ids;
	}
	
	public void downloadByIds(List<Long> ids) {
		// Downloads one id after another, in list order.
		for (long id : ids) {
			downloadWorkout(mContext, id);
		}
	}

	public static void downloadWorkout(Context context, long id) {
		// Does nothing when offline or for id 0.
		if (!NetworkUtils.isNetworkAvailable(context) || id == 0)
			return;
		final App app = (App) context.getApplicationContext();
		boolean modifiedDatabase = false;
		final long startTime = System.currentTimeMillis();
		try {
			final Workout workout = API.get(context).workoutWithWaypoints(id);
			workout.setStatus(1);
			// Stores the workout first, so its database id can be set on each waypoint below.
			workout.setId(app.getDataController().addOrUpdateWorkout(workout));
			workout.parseWaypointsJson();
			// Kept so that finally passes end() the value begin() returned; it stays false when a
			// failure comes before begin().
			modifiedDatabase = app.getDataController().begin();
			for (Waypoint waypoint : workout.getWaypoints()) {
				waypoint.setWorkoutId(workout.getId());
				app.getDataController().addWaypointToDatabase(waypoint);
			}
			// Called only after every waypoint is added; on an exception it is skipped, and end()
			// still runs in finally.
			app.getDataController().success();
			LogUtils.Logger.d(TAG, Utils.format("Downloaded %d waypoints for workout %d in %d ms", workout.getWaypoints().size(), workout.getId(), System.currentTimeMillis()-startTime));
		} catch (RetrofitError e) {
			LogUtils.Logger.e(TAG, "Waypoints download failed", e);
		} catch (NullPointerException e) {
			LogUtils.Logger.e(TAG, "Waypoints download failed", e);
		} catch (IllegalStateException e) {
			LogUtils.Logger.e(TAG, "Waypoints download failed", e);
		} finally {
			app.getDataController().end(modifiedDatabase);
		}
	}

}
