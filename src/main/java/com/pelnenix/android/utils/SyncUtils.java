package com.pelnenix.android.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelnenix.android.App;
import com.pelnenix.android.data.APIHelper;
import com.pelnenix.android.data.Competition;
import com.pelnenix.android.data.Contact;
import com.pelnenix.android.data.DailyMetric;
import com.pelnenix.android.data.DailyNote;
import com.pelnenix.android.data.DeletedObject;
import com.pelnenix.android.data.Event;
import com.pelnenix.android.data.HealthProblem;
import com.pelnenix.android.data.HeartRateZoneBundle;
import com.pelnenix.android.data.LastUpdate;
import com.pelnenix.android.data.MemberFullProfile;
import com.pelnenix.android.data.Test;
import com.pelnenix.android.data.TestBattery;
import com.pelnenix.android.data.TestResult;
import com.pelnenix.android.data.TrainingZone;
import com.pelnenix.android.data.Waypoint;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.library.utils.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public class SyncUtils {
		
	private static final String TAG = SyncUtils.class.getSimpleName();
	
	/*
	 * ---------------------------------------------------
	 * API Upload methods
	 * ---------------------------------------------------
	 */
	
	// Post a workout to API
	public static void uploadWorkout(Context context, Workout workout, int memberId, String account) {
		// As in every method here, failures are logged and swallowed, and the caller gets no
		// result or signal.
		try {
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			String json = gson.toJson(workout);
			// Waypoints are appended to the serialized text. Gson here writes only fields marked
			// @Expose.
			json = workout.appendWaypointsToJson(json);
			
			// Unlike the other uploads, this one has no network check, so an offline call surfaces
			// as a RetrofitError and is logged. Encoding by charset name is what forces the
			// checked UnsupportedEncodingException caught below.
			TypedInput body = new TypedByteArray("application/json", json.getBytes("UTF-8"));
			APIHelper result = API.post(context).workout(body);
			if ("ok".equals(result.status)) {				
				// Status 1 puts this workout among the synced rows that downloadDoneWorkouts loads
				// for its week. It deletes those rows if the server stops returning them.
				workout.setStatus(1);
				workout.setApiId(result.apiId);
				((App)context.getApplicationContext()).getDataController().addOrUpdateWorkout(workout);
			}
		} catch (RetrofitError e) {
			// Network communication failed
			LogUtils.Logger.e(TAG, "Workout upload failed", e);
		} catch (NullPointerException e) {
			LogUtils.Logger.e(TAG, "Workout upload failed", e);
		} catch (IllegalStateException e) {
			LogUtils.Logger.e(TAG, "Workout upload failed", e);
		} catch (UnsupportedEncodingException e) {
			LogUtils.Logger.e(TAG, "Workout upload failed", e);
		}
	}
	
	// Upload & set apiId. A zero apiId means the server didn't save the plan, so it is deleted locally
	public static void uploadPlans(Context context, List<Workout> plans, int memberId, String account) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			App app = (App)context.getApplicationContext();
			try {
				APIHelper result = API.post(context).plans(plans);
				// Ids are matched to plans by position: savedIds[i] belongs to plans[i]. If the
				// sizes differ, no local row is changed.
				if (result.savedIds.size() == plans.size()) { // Only update if plan ids match
					for (int i=0; i<plans.size(); i++) {
						Workout plan = plans.get(i);
						long apiId = result.savedIds.get(i); // API returns zeros if there was error in saving an object
						// A zero id deletes the local plan. Any other id is stored with status 2,
						// the status downloadPlannedWorkouts loads and writes for planned rows.
						if (apiId == 0) { 
							app.getDataController().deleteWorkout(plan);
						} else {
							plan.setApiId(apiId); 
							plan.setStatus(2);
							app.getDataController().addOrUpdateWorkout(plan);
						}
					}
				}
			} catch (RetrofitError e) {
				LogUtils.Logger.e(TAG, "Workout upload failed", e);
			} catch (NullPointerException e) {
				LogUtils.Logger.e(TAG, "Workout upload failed", e);
			} catch (IllegalStateException e) {
				LogUtils.Logger.e(TAG, "Workout upload failed", e);
			} 
		}
	}

	// Upload & set apiId. A zero apiId means the server didn't save the health problem, so it is deleted locally
	public static void uploadHealthProblems(Context context, List<HealthProblem> healthProblems, int memberId, String account) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			App app = (App)context.getApplicationContext();
			try {
				APIHelper result = API.post(context).healthproblems(healthProblems);
				// modifiedIds[i] belongs to healthProblems[i]. If the sizes differ, no local row
				// is changed.
				if (result.modifiedIds.size() == healthProblems.size()) { // Only update health problem ids match
					for (int i=0; i<healthProblems.size(); i++) {
						HealthProblem healthProblem = healthProblems.get(i);
						long apiId = result.modifiedIds.get(i); // API returns zeros if there was error in saving an object
						if (apiId == 0) {
							app.getDataController().deleteHealthProblem(healthProblem);
						} else {
							healthProblem.setApiId(apiId);
							healthProblem.setState(1);
							app.getDataController().addOrUpdateHealthProblemToDatabase(healthProblem);
						}
					}
				} 
			} catch (RetrofitError e) {
				LogUtils.Logger.e(TAG, "Health problems upload failed", e);
			} catch (NullPointerException e) {
				LogUtils.Logger.e(TAG, "Health problems upload failed", e);
			} catch (IllegalStateException e) {
				LogUtils.Logger.e(TAG, "Health problems upload failed", e);
			} 
		}
	}

	// Daily metrics
	// Metrics do not have Id field, so there is no need to compare list sizes on upload
	public static void uploadDailyMetrics(Context context, List<DailyMetric> dailyMetrics, int memberId, String account) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			App app = (App)context.getApplicationContext();
			try {
				// serializeNulls writes null fields as JSON null instead of leaving them out, and
				// only @Expose fields are written.
				Gson gson = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().create();
				// The response is not inspected. Any call that returns without throwing marks
				// every metric as synced.
				API.post(context, gson).metrics(dailyMetrics);
				// Assume success on the first try
				for (DailyMetric dailyMetric : dailyMetrics) {
					dailyMetric.setState(1);
					app.getDataController().addOrUpdateDailyMetric(dailyMetric);
				}
			} catch (RetrofitError e) {
				LogUtils.Logger.e(TAG, "Daily metrics upload failed", e);
			} catch (NullPointerException e) {
				LogUtils.Logger.e(TAG, "Daily metrics upload failed", e);
			} catch (IllegalStateException e) {
				LogUtils.Logger.e(TAG, "Daily metrics upload failed", e);
			} 
		}
	}

	// Daily notes
	// Notes do not have Id field, so there is no need to compare list sizes on upload
	public static void uploadDailyNotes(Context context, List<DailyNote> dailyNotes, int memberId, String account) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			try {
				App app = (App)context.getApplicationContext();
				// The response is not inspected. Any call that returns without throwing marks
				// every note as synced.
				API.post(context).notes(dailyNotes);
				// Assume success on the first try
				for (DailyNote dailyNote : dailyNotes) {
					dailyNote.setState(1);
					app.getDataController().addOrUpdateDailyNote(dailyNote);
				}
			} catch (RetrofitError e) {
				LogUtils.Logger.e(TAG, "Daily notes upload failed", e);
			} catch (NullPointerException e) {
				LogUtils.Logger.e(TAG, "Daily notes upload failed", e);
			} catch (IllegalStateException e) {
				LogUtils.Logger.e(TAG, "Daily notes upload failed", e);
			}
		}
	}

	// Upload & set apiId. A zero apiId means the server didn't save the event, so it is deleted locally
	public static void uploadEvents(Context context, List<Event> events, int memberId, String account) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			try {
				App app = (App)context.getApplicationContext();
				APIHelper result = API.post(context).events(events);
				// modifiedIds[i] belongs to events[i]. If the sizes differ, no local row is
				// changed.
				if (result.modifiedIds.size() == events.size()) { // Only update event ids match
					for (int i=0; i<events.size(); i++) {
						Event event = events.get(i);
						long apiId = result.modifiedIds.get(i); // API returns zeros if there was error in saving an object
						if (apiId == 0) {
							app.getDataController().deleteEvent(event);
						} else {
							event.setApiId(apiId);
							event.setState(1);
							app.getDataController().addOrUpdateEventToDatabase(event);
						}
					}
				} 
			} catch (RetrofitError e) {
				LogUtils.Logger.e(TAG, "Events upload failed", e);
			} catch (NullPointerException e) {
				LogUtils.Logger.e(TAG, "Events upload failed", e);
			} catch (IllegalStateException e) {
				LogUtils.Logger.e(TAG, "Events upload failed", e);
			} 
		}
	}

	// Upload & set apiId. A zero apiId means the server didn't save the competition, so it is deleted locally
	public static void uploadCompetitions(Context context, List<Competition> competitions, int memberId, String account) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			try {
				App app = (App)context.getApplicationContext();
				APIHelper result = API.post(context).competitions(competitions);
				// modifiedIds[i] belongs to competitions[i]. If the sizes differ, no local row is
				// changed.
				if (result.modifiedIds.size() == competitions.size()) { // Only update if competition ids match
					for (int i=0; i<competitions.size(); i++) {
						Competition competition = competitions.get(i);
						long apiId = result.modifiedIds.get(i); // API returns zeros if there was error in saving an object
						if (apiId == 0) {
							app.getDataController().deleteCompetition(competition);
						} else {
							competition.setApiId(apiId);
							competition.setState(1);
							app.getDataController().addOrUpdateCompetitionToDatabase(competition);
						}
					}
				} 
			} catch (RetrofitError e) {
				LogUtils.Logger.e(TAG, "Competitions upload failed", e);
			} catch (NullPointerException e) {
				LogUtils.Logger.e(TAG, "Competitions upload failed", e);
			} catch (IllegalStateException e) {
				LogUtils.Logger.e(TAG, "Competitions upload failed", e);
			} 
		}
	}
	
	/*
	 * ---------------------------------------------------
	 * API Download methods
	 * ---------------------------------------------------
	 */
	
	// Download health problems for the requested week
	public static void downloadHealthProblems(Context context, DateTime clientDate, int memberId, String account) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			long startTimestamp = System.currentTimeMillis();
			// Joda weeks start on Monday. A Wednesday moves back two days and a Sunday back six,
			// so any day of a week requests the same yyyy-MM-dd key.
			DateTime dateDash = clientDate.withDayOfWeek(DateTimeConstants.MONDAY);
			String date = dateDash.toString("yyyy-MM-dd");
			App app = (App)context.getApplicationContext();
			boolean opened = false;
			try {
				List<HealthProblem> healthProblems = API.get(context).healthproblems(date);
				// The network fetch runs before begin(), so no transaction is open while waiting
				// on the server. If the fetch throws, opened is still false and end(opened) in
				// finally receives false.
				opened = app.getDataController().begin();

				// Local health problem api ids for this week
				List<Long> loadedHealthProblemIds = app.getDataController().loadHealthProblemApiIdsForWeek(dateDash, 1);
				// Get ids of healthproblems that should not be downloaded
				List<Long> healthProblemApiIdsToIgnore = app.getDataController().loadDeletedApiIds(DeletedObject.TYPE_HEALTH_PROBLEM);

				for (HealthProblem healthProblem : healthProblems) {
					// Ids listed as locally deleted are skipped so a row deleted on the device is
					// not written back. Type 4 is the code uploadDeletedObjects maps to
					// healthproblems. Skipped ids also stay in loadedHealthProblemIds, so any
					// local row with that id is deleted below.
					if (!healthProblemApiIdsToIgnore.contains(healthProblem.getApiId())) {
						healthProblem.setState(1);
						app.getDataController().addOrUpdateHealthProblemToDatabase(healthProblem);
						// Removing each downloaded id leaves only the local ids the server no
						// longer returns for this week, and the loop below deletes those.
						loadedHealthProblemIds.remove(Long.valueOf(healthProblem.getApiId()));
					} 
				}

				// Delete remaining local health problems, that were not found in downloaded set
				for (long apiId : loadedHealthProblemIds) {
					app.getDataController().deleteHealthProblemByApiId(apiId);
				}

				app.getDataController().success();
				LogUtils.Logger.d(TAG, "Downloading and saving " + healthProblems.size() + " /healthproblems took " + (System.currentTimeMillis() - startTimestamp) + " ms");

			} catch (RetrofitError e) {
				// Network communication failed
				LogUtils.Logger.e(TAG, "Health problems download failed", e);
			} catch (NullPointerException e) {
				LogUtils.Logger.e(TAG, "Health problems download failed", e);
			} catch (IllegalStateException e) {
				LogUtils.Logger.e(TAG, "Health problems download failed", e);
			} finally {
				app.getDataController().end(opened);
			}
		}
	}

	// Download events for the requested week
	public static void downloadEvents(Context context, DateTime clientDate, int memberId, String account) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			long startTimestamp = System.currentTimeMillis();
			DateTime dateDash = clientDate.withDayOfWeek(DateTimeConstants.MONDAY);
			String date = dateDash.toString("yyyy-MM-dd");
			App app = (App)context.getApplicationContext();
			boolean opened = false;
			List<Event> events;
			try {
				events = API.get(context).events(date);
				opened = app.getDataController().begin();

				// Local event api ids for this week
				List<Long> loadedEventIds = app.getDataController().loadEventApiIdsForWeek(dateDash, 1);
				// Get ids of events that should not be downloaded
				List<Long> eventApiIdsToIgnore = app.getDataController().loadDeletedApiIds(DeletedObject.TYPE_EVENT);
				
				for (Event event : events) {
					if (!eventApiIdsToIgnore.contains(event.getApiId())) {
						event.setState(1);
						app.getDataController().addOrUpdateEventToDatabase(event);
						loadedEventIds.remove(Long.valueOf(event.getApiId()));
					}
				}

				// Delete remaining local events, that were not found in downloaded set
				for (long apiId : loadedEventIds) {
					app.getDataController().deleteEventByApiId(apiId);
				}

				app.getDataController().success();
				LogUtils.Logger.d(TAG, "Downloading and saving " + events.size() + " /events took " + (System.currentTimeMillis() - startTimestamp) + " ms");

			} catch (RetrofitError e) {
				// Network communication failed
				LogUtils.Logger.e(TAG, "Events download failed", e);
			} catch (NullPointerException e) {
				LogUtils.Logger.e(TAG, "Events download failed", e);
			} catch (IllegalStateException e) {
				LogUtils.Logger.e(TAG, "Events download failed", e);
			} finally {
				app.getDataController().end(opened);
			}
		}
	}
	
	// Download competitions for the requested week
	public static void downloadCompetitions(Context context, DateTime clientDate, int memberId, String account) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			long startTimestamp = System.currentTimeMillis();
			DateTime dateDash = clientDate.withDayOfWeek(DateTimeConstants.MONDAY);
			String date = dateDash.toString("yyyy-MM-dd");
			App app = (App)context.getApplicationContext();
			boolean opened = false;
			List<Competition> competitions;
			try {
				competitions = API.get(context).competitions(date);
				opened = app.getDataController().begin();

				// Local competition api ids for this week
				List<Long> loadedCompetitionIds = app.getDataController().loadCompetitionApiIdsForWeek(dateDash, 1);
				// Get ids of competitions that should not be downloaded
				List<Long> competitionApiIdsToIgnore = app.getDataController().loadDeletedApiIds(DeletedObject.TYPE_COMPETITION);

				for (Competition competition : competitions) {
					if (!competitionApiIdsToIgnore.contains(competition.getApiId())) {
						competition.setState(1);
						app.getDataController().addOrUpdateCompetitionToDatabase(competition);
						loadedCompetitionIds.remove(Long.valueOf(competition.getApiId()));
					} 
				}

				// Delete remaining local competitions, that were not found in downloaded set
				for (long apiId : loadedCompetitionIds) {
					app.getDataController().deleteCompetitionByApiId(apiId);
				}

				app.getDataController().success();
				LogUtils.Logger.d(TAG, "Downloading and saving " + competitions.size() + " /competitions took " + (System.currentTimeMillis() - startTimestamp) + " ms");

			} catch (RetrofitError e) {
				LogUtils.Logger.e(TAG, "Competitions download failed", e);
			} catch (NullPointerException e) {
				LogUtils.Logger.e(TAG, "Competitions download failed", e);
			} catch (IllegalStateException e) {
				LogUtils.Logger.e(TAG, "Competitions download failed", e);
			} finally {
				app.getDataController().end(opened);
			}
		}
	}

	public static void downloadWaypoints(Context context, Workout localWorkout, int memberId, String account) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			// A saved local row (id not 0) with the hasWaypoints flag is required. The database
			// check below keeps the same track from being fetched twice.
			if (localWorkout != null && localWorkout.getId() != 0 && localWorkout.hasWaypoints()) {
				App app = (App) context.getApplicationContext();
				boolean workoutHasWaypoints = app.getDataController().loadWorkoutHasWaypoints(localWorkout.getId());
				// If workout already has waypoints, don't download them again
				if (!workoutHasWaypoints) {
					boolean opened = false;
					// Prepare request
					long startTimestamp = System.currentTimeMillis();
					try {
						long localWorkoutId = localWorkout.getId();
						Workout downloadedWorkout = API.get(context).workoutWithWaypoints(localWorkout.getApiId());
						// Waypoints arrive as JSON inside the workout and can only be read from
						// getWaypoints() after this parse.
						downloadedWorkout.parseWaypointsJson();
						opened = app.getDataController().begin();
						List<Waypoint> waypoints = downloadedWorkout.getWaypoints();
						for (Waypoint waypoint : waypoints) {
							// Downloaded waypoints are attached to the local row id, not to the
							// server id.
							waypoint.setWorkoutId(localWorkoutId);
							app.getDataController().addWaypointToDatabase(waypoint);
						}
						app.getDataController().success();
						LogUtils.Logger.d(TAG, Utils.format("Downloaded %d waypoints for workout %d in %d ms", waypoints.size(), localWorkoutId, System.currentTimeMillis() - startTimestamp));
					} catch (RetrofitError e) {
						// Network communication failed
						LogUtils.Logger.e(TAG, "Waypoints download failed", e);
					} catch (NullPointerException e) {
						LogUtils.Logger.e(TAG, "Waypoints download failed", e);
					} catch (IllegalStateException e) {
						LogUtils.Logger.e(TAG, "Waypoints download failed", e);
					} finally {
						app.getDataController().end(opened);
					}
				}
			}
		}
	}
	
	/* 
	 * Find out which workouts should be downloaded
	 * If we are waiting for workouts to be uploaded, don't try to download workouts
	 * Local synced workouts of the week that are missing from the downloaded set are removed
	 * Browse through downloaded workouts and store them in database, this will add missing workouts and update possible data changes
	 * Heart rate zone bundles are refreshed before saving, waypoints are downloaded afterwards
	 */
	public static void downloadDoneWorkouts(Context context, DateTime date, int memberId, String account) {		
		if (NetworkUtils.isNetworkAvailable(context)) {
			App app = (App)context.getApplicationContext();
			// Status 0 rows are workouts still waiting to upload, as the log message below says.
			// While any exist for this week, the whole download is skipped and logged as a
			// conflict.
			List<Long> doneNotSyncedWorkoutApiIds = app.getDataController().loadWorkoutApiIdsForWeek(date, 0);
			if (doneNotSyncedWorkoutApiIds.size() > 0) {
				String format = Utils.format("/done/%s cannot be executed, waiting for %d workouts to upload", date.toString("yyyy-MM-dd"), doneNotSyncedWorkoutApiIds.size());
				LogUtils.Logger.e(TAG, format);
				LogUtils.onEvent(context, "Workout Upload Download Conflict");
			} else {
				List<Workout> downloadedWorkouts = null;
				long startTimestamp = System.currentTimeMillis();
				boolean opened = false;
				try {
					// Unlike the other weekly downloads, date is sent as given and not moved to
					// Monday. The zone bundle refresh that follows runs before begin(), so its own
					// begin, success and end sequence is not nested inside this one.
					downloadedWorkouts = API.get(context).done(date.toString("yyyy-MM-dd"));
					
					// Refresh heart rate zone bundles
					downloadHeartRateZoneBundles(context, memberId, account);
					
					// Add loaded workouts to database
					opened = app.getDataController().begin();
					// Only status 1 rows, the synced ones, can be deleted by the loop below.
					// Planned rows use status 2 and are untouched.
					List<Long> loadedWorkoutApiIds = app.getDataController().loadWorkoutApiIdsForWeek(date, 1);
					// Get ids of workouts that should not be downloaded
					List<Long> workoutApiIdsToIgnore = app.getDataController().loadDeletedApiIds(DeletedObject.TYPE_WORKOUT);
					for (Workout workout : downloadedWorkouts) {
						if (!workoutApiIdsToIgnore.contains(workout.getApiId())) {
							loadedWorkoutApiIds.remove(Long.valueOf(workout.getApiId()));
							workout.setStatus(1);
							long workoutId = app.getDataController().addOrUpdateWorkout(workout);
							// The local id is copied onto the downloaded object because
							// downloadWaypoints below skips any workout whose id is 0. Ignored
							// workouts are not assigned an id here.
							workout.setId(workoutId);
						}
					}
					
					// Delete remaining local workouts, that were not found in downloaded set
					for (long apiId : loadedWorkoutApiIds) {
						app.getDataController().deleteWorkoutByApiId(apiId);
					}
					
					LogUtils.Logger.d(TAG, "Downloading and saving /done " + downloadedWorkouts.size() + " workouts took " + (System.currentTimeMillis() - startTimestamp) + " ms");
					
					app.getDataController().success();
				} catch (RetrofitError e) {
					LogUtils.Logger.e(TAG, "Done workouts download failed", e);
				} catch (NullPointerException e) {
					LogUtils.Logger.e(TAG, "Done workouts download failed", e);
				} catch (IllegalStateException e) {
					LogUtils.Logger.e(TAG, "Done workouts download failed", e);
				} finally {
					app.getDataController().end(opened);
				}
				
				// Download workout waypoints
				if (downloadedWorkouts != null) {
					// Waypoints are fetched after end(), with one request and one transaction per
					// workout, for every workout in the downloaded list.
					for (Workout workout : downloadedWorkouts) {
						downloadWaypoints(context, workout, memberId, account);
					}
				}
			}
		}
	}

	// Download planned workouts for the requested week
	public static void downloadPlannedWorkouts(Context context, DateTime clientDate, int memberId, String account) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			long startTimestamp = System.currentTimeMillis();
			DateTime dateDash = clientDate.withDayOfWeek(DateTimeConstants.MONDAY);
			String date = dateDash.toString("yyyy-MM-dd");
			App app = (App)context.getApplicationContext();
			boolean opened = false;
			try {
				List<Workout> workouts = API.get(context).plan(date);
				opened = app.getDataController().begin();
				// Local planned workout api ids for this week
				List<Long> loadedWorkoutApiIds = app.getDataController().loadWorkoutApiIdsForWeek(dateDash, 2);
				// Get ids of planned workouts that should not be downloaded
				List<Long> workoutApiIdsToIgnore = app.getDataController().loadDeletedApiIds(DeletedObject.TYPE_PLAN);
				for (Workout workout : workouts) {
					if (!workoutApiIdsToIgnore.contains(workout.getApiId())) {
						workout.setStatus(2);
						app.getDataController().addOrUpdateWorkout(workout);
						loadedWorkoutApiIds.remove(Long.valueOf(workout.getApiId()));
					}
				}
				
				// Delete remaining local planned workouts, that were not found in downloaded set
				for (long apiId : loadedWorkoutApiIds) {
					app.getDataController().deleteWorkoutByApiId(apiId);
				}
				
				app.getDataController().success();
				LogUtils.Logger.d(TAG, "Downloading and saving /plan " + workouts.size() + " workouts took " + (System.currentTimeMillis() - startTimestamp) + " ms");
			} catch (RetrofitError e) {
				// Network communication failed
				LogUtils.Logger.e(TAG, "Planned workouts download failed", e);
			} catch (NullPointerException e) {
				LogUtils.Logger.e(TAG, "Planned workouts download failed", e);
			} catch (IllegalStateException e) {
				LogUtils.Logger.e(TAG, "Planned workouts download failed", e);
			} finally {
				app.getDataController().end(opened);
			}
		}
	}

	// Download daily metrics for requested week
	public static void downloadDailyMetrics(Context context, DateTime clientDate, int memberId, String account) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			long startTimestamp = System.currentTimeMillis();
			DateTime dateDash = clientDate.withDayOfWeek(DateTimeConstants.MONDAY);
			String date = dateDash.toString("yyyy-MM-dd");
			App app = (App)context.getApplicationContext();
			boolean opened = false;
			try {
				List<DailyMetric> dailyMetrics = API.get(context).metrics(date);
				
				opened = app.getDataController().begin();
				// The week's rows are replaced wholesale. With no id to match on, stale metrics
				// are removed by deleting before inserting.
				app.getDataController().deleteDailyMetricsForWeek(dateDash, 1);
				for (DailyMetric dailyMetric : dailyMetrics) {
					dailyMetric.setState(1);
					app.getDataController().addOrUpdateDailyMetric(dailyMetric);
				}
				app.getDataController().success();
				LogUtils.Logger.d(TAG, "Downloading and saving " + dailyMetrics.size() + " /metrics took " + (System.currentTimeMillis() - startTimestamp) + " ms");
			} catch (RetrofitError e) {
				// Network communication failed
				LogUtils.Logger.e(TAG, "Daily metrics download failed", e);
			} catch (NullPointerException e) {
				LogUtils.Logger.e(TAG, "Daily metrics download failed", e);
			} catch (IllegalStateException e) {
				LogUtils.Logger.e(TAG, "Daily metrics download failed", e);
			} finally {
				app.getDataController().end(opened);
			}
		}
	}

	// Download daily notes for requested week
	public static void downloadDailyNotes(Context context, DateTime clientDate, int memberId, String account) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			long startTimestamp = System.currentTimeMillis();
			DateTime dateDash = clientDate.withDayOfWeek(DateTimeConstants.MONDAY);
			String date = dateDash.toString("yyyy-MM-dd");
			App app = (App)context.getApplicationContext();
			boolean opened = false;
			try {
				List<DailyNote> dailyNotes = API.get(context).notes(date);
				
				opened = app.getDataController().begin();
				// The week's rows are replaced wholesale. With no id to match on, stale notes are
				// removed by deleting before inserting.
				app.getDataController().deleteDailyNotesForWeek(dateDash, 1);
				for (DailyNote dailyNote : dailyNotes) {
					dailyNote.setState(1);
					app.getDataController().addOrUpdateDailyNote(dailyNote);
				}
				app.getDataController().success();
				LogUtils.Logger.d(TAG, "Downloading and saving " + dailyNotes.size() + " /notes took " + (System.currentTimeMillis() - startTimestamp) + " ms");
			} catch (RetrofitError e) {
				// Network communication failed
				LogUtils.Logger.e(TAG, "Daily notes download failed", e);
			} catch (NullPointerException e) {
				LogUtils.Logger.e(TAG, "Daily notes download failed", e);
			} catch (IllegalStateException e) {
				LogUtils.Logger.e(TAG, "Daily notes download failed", e);
			} finally {
				app.getDataController().end(opened);
			}
		}
	}

	/**
	 * Returns true at the first downloaded result that references a test or battery absent from
	 * the local database. An empty list returns false.
	 */
	private static boolean isMissingTestOrBattery(Context context, List<TestResult> downloadedTestResults) {
		App app = (App)context.getApplicationContext();
		List<Long> loadedTestApiIds = app.getDataController().loadAllTestApiIds();
		List<Long> loadedTestBatteryApiIds = app.getDataController().loadAllTestBatteryApiIds();
		LogUtils.Logger.v(TAG, "Loaded test api ids: " + loadedTestApiIds.toString());
		LogUtils.Logger.v(TAG, "Loaded battery api ids: " + loadedTestBatteryApiIds.toString());
		
		for (TestResult testResult : downloadedTestResults) {
			// A battery id takes precedence over a test id. A result with both ids zero never
			// counts as missing.
			if (testResult.getTestBatteryApiId() != 0) {
				// BATTERY
				if (!loadedTestBatteryApiIds.contains(testResult.getTestBatteryApiId())) {
					// Local database is missing test bundle with the requested id
					return true;
				} else if (testResult.getTests() != null) {
					// Also check if all tests in battery exist in local database
					for (Test test : testResult.getTests()) {
						if (!loadedTestApiIds.contains(test.getApiId())) {
							// Local database is missing a test inside bundle with the requested id
							return true;
						}
					}
				}
			} else if (testResult.getTestApiId() != 0) { 
				// TEST
				if (!loadedTestApiIds.contains(testResult.getTestApiId())) {
					// Local database is missing test with the requested id
					return true;
				}
			}
		}
		return false;	
	}
	
	public static void uploadTestResults(Context context, List<TestResult> testResults, int memberId, String account) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			App app = (App)context.getApplicationContext();
			boolean opened = false;
			try {
				APIHelper result = API.post(context).testresults(testResults);
				opened = app.getDataController().begin();
				
				// modifiedIds and testResults are matched by position. If the sizes differ,
				// nothing is changed, but success() is still called.
				if (result.modifiedIds.size() == testResults.size()) { // Only update if test results ids match
					for (int i=0; i<result.modifiedIds.size(); i++) { // Cycle through saved ids
						long apiId = result.modifiedIds.get(i); // API returns zeros if there was error in saving an object
						if (apiId == 0) {
							// On error, API returns id 0, that means we should delete this object from local database
							app.getDataController().deleteTestResult(testResults.get(i).getId());
						} else {
							// Find correct TestResult with the match id and then add or update it to database
							for (int j=0; j<result.results.size(); j++) {
								if (result.results.get(j).getApiId() == apiId) {
									TestResult downloadedTestResult = result.results.get(j);
									downloadedTestResult.setId(testResults.get(i).getId());
									downloadedTestResult.setStatus(1);
									app.getDataController().addOrUpdateTestResultToDatabase(downloadedTestResult);
								}
							}
						}
					}
				}
				app.getDataController().success();
			} catch (RetrofitError e) {
				LogUtils.Logger.e(TAG, "Test results upload failed", e);
			} catch (NullPointerException e) {
				LogUtils.Logger.e(TAG, "Test results upload failed", e);
			} catch (IllegalStateException e) {
				LogUtils.Logger.e(TAG, "Test results upload failed", e);
			} finally {
				app.getDataController().end(opened);
			}
		}
	}
	
	// Download test results of the week of the requested date (from Monday), or all test results if null is passed
	// If downloaded test results reference tests or test batteries missing from the local database,
	// download all tests & test batteries from /test/bundles
	public static void downloadTestResults(Context context, DateTime testResultRequestDate, int memberId, String account) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			// A null date requests all results. Any other date is moved to the Monday of its week.
			if (testResultRequestDate != null) {
				testResultRequestDate = testResultRequestDate.withDayOfWeek(DateTimeConstants.MONDAY);
			}
			App app = (App)context.getApplicationContext();
			boolean opened = false;
			List<TestResult> downloadedTestResults = null;
			try {
				if (testResultRequestDate == null) {
					// This is used to download all test results
					downloadedTestResults = API.get(context).testresults();
				} else {
					downloadedTestResults = API.get(context).testresults(testResultRequestDate.toString("yyyy-MM-dd"));
				}
				opened = app.getDataController().begin();
				
				// Local test result api ids for the request
				List<Long> loadedTestResultApiIds = app.getDataController().loadTestResultApiIds(testResultRequestDate, 1);
				// Get ids of test results that should not be downloaded
				List<Long> testResultApiIdsToIgnore = app.getDataController().loadDeletedApiIds(DeletedObject.TYPE_TEST_RESULT);
				
				for (TestResult testResult : downloadedTestResults) {
					if (!testResultApiIdsToIgnore.contains(testResult.getApiId())) {
						testResult.setStatus(1);
						app.getDataController().addOrUpdateTestResultToDatabase(testResult);
						loadedTestResultApiIds.remove(Long.valueOf(testResult.getApiId()));
					}
				}
		
				// Delete remaining local test results, that were not found in downloaded set
				for (long apiId : loadedTestResultApiIds) {
					app.getDataController().deleteTestResultByApiId(apiId);
				}
				
				app.getDataController().success();
		
			} catch (RetrofitError e) {
				// Network communication failed
				LogUtils.Logger.e(TAG, "Test results download failed", e);
			} catch (NullPointerException e) {
				LogUtils.Logger.e(TAG, "Test results download failed", e);
			} catch (IllegalStateException e) {
				LogUtils.Logger.e(TAG, "Test results download failed", e);
			} finally {
				app.getDataController().end(opened);
			}
			
			// This runs after end(), so downloadTestBundles opens its own transaction rather than
			// nesting. It needs a fetch that returned a list. An empty list triggers it only for
			// the full, null-date request.
			if (downloadedTestResults != null && (
				(downloadedTestResults.isEmpty() && testResultRequestDate == null) || // no test results found for this user (probably tests were deleted) 
				isMissingTestOrBattery(context, downloadedTestResults) // or we are missing test bundles that are referenced to by test results
			)) {
				// Download all test bundles
				downloadTestBundles(context, memberId, account);
			}
		}
	}

	// If test results or test bundles (batteries/tests) become missing or if you openly suspect so, make this request to download them
	public static void downloadTestBundles(Context context, int memberId, String account) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			App app = (App)context.getApplicationContext();
			boolean opened = false;
			try {
				// Local ids are read before the fetch. Anything the response does not mention is
				// deleted afterwards.
				List<Long> loadedTestApiIds = app.getDataController().loadAllTestApiIds();
				List<Long> loadedTestBatteryApiIds = app.getDataController().loadAllTestBatteryApiIds();
				
				APIHelper response = API.get(context).testbundles();
				opened = app.getDataController().begin();
				
				// Prepare batteries, adding test ids to assigned tests
				for (TestBattery battery : response.batteries) {					
					loadedTestBatteryApiIds.remove(Long.valueOf(battery.getApiId()));
					// Set test battery api id to each related test in the downloaded tests list
					for (long testApiId : battery.getTestApiIds()) {
						// Loop through all downloaded tests for tests with id in test battery
						for (Test test : response.tests) {
							// break stops at the first downloaded test with this api id.
							if (testApiId == test.getApiId()) {
								test.setTestBatteryApiId(battery.getApiId());
								break;
							}
						}
					}
					// Batteries are saved before tests. Each test receives its battery id in this
					// loop, before the test loop below saves it.
					app.getDataController().addOrUpdateTestBatteryToDatabase(battery);
				}
				
				// Add saved tests
				for (Test test : response.tests) {
					loadedTestApiIds.remove(Long.valueOf(test.getApiId()));
					app.getDataController().addOrUpdateTestToDatabase(test);
				}
				
				// Remove local test batteries, that were not found in downloaded set
				for (long apiId : loadedTestBatteryApiIds) {
					app.getDataController().deleteTestBattery(apiId);
				}
				// Remove local tests, that were not found in downloaded set
				for (long apiId : loadedTestApiIds) {
					app.getDataController().deleteTest(apiId);
				}
				
				// Also set last updates
				LastUpdate lastTestBatteryUpdate = new LastUpdate(LastUpdate.TEST_BUNDLE);
				app.getDataController().addOrUpdateLastUpdateToDatabase(lastTestBatteryUpdate);
				
				app.getDataController().success();
				
			} catch (RetrofitError e) {
				// Network communication failed
				LogUtils.Logger.e(TAG, "Test bundle download failed", e);
			} catch (NullPointerException e) {
				LogUtils.Logger.e(TAG, "Test bundle download failed", e);
			} catch (IllegalStateException e) {
				LogUtils.Logger.e(TAG, "Test bundle download failed", e);
			} finally {
				app.getDataController().end(opened);
			}
		}
	}
	
	public static void uploadDeletedObjects(Context context, List<DeletedObject> deletedObjects, int memberId, String account, int deletedObjectType) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			App app = (App)context.getApplicationContext();
			String objectTypeUrl;
			// These numbers are the same type codes passed to loadDeletedApiIds in the download
			// methods. Any other value returns before a request is made.
			switch (deletedObjectType) {
			case 1:
				objectTypeUrl = "test/results";
				break;
			case 3:
				objectTypeUrl = "events";
				break;
			case 5:
				objectTypeUrl = "plan";
				break;
			case 2:
				objectTypeUrl = "workout2";
				break;
			case 4:
				objectTypeUrl = "healthproblems";
				break;
			case 6:
				objectTypeUrl = "competitions";
				break;
			default:
				return;
			}
			boolean opened = false;
			try {
				// The response is not inspected. Returning without an exception marks every object
				// as synced.
				API.post(context).delete(deletedObjects, objectTypeUrl);
				opened = app.getDataController().begin();
				// Set deleted object state to synced
				for (DeletedObject deletedObject : deletedObjects) {
					deletedObject.setState(1);
					app.getDataController().addOrUpdateDeletedObject(deletedObject);
				}
				app.getDataController().success();
			} catch (RetrofitError e) {
				LogUtils.Logger.e(TAG, "Deleted objects upload failed", e);
			} catch (NullPointerException e) {
				LogUtils.Logger.e(TAG, "Deleted objects upload failed", e);
			} catch (IllegalStateException e) {
				LogUtils.Logger.e(TAG, "Deleted objects upload failed", e);
			} finally {
				app.getDataController().end(opened);
			}
		}
	}
	
	// Download heart rate zone bundles
	public static void downloadHeartRateZoneBundles(Context context, int memberId, String account) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			App app = (App)context.getApplicationContext();
			boolean opened = false;
			try {
				List<HeartRateZoneBundle> bundles = API.get(context).bundles();
				opened = app.getDataController().begin();
				List<Integer> heartRateBundleIds = app.getDataController().loadHeartRateBundleIds();
				for (HeartRateZoneBundle bundle : bundles) {
					List<TrainingZone> trainingZones = new ArrayList<TrainingZone>();
					// Map keys are strings like "x1"; take the number from the key and set bundle id to this entry
					for (String zoneName : bundle.getZones().keySet()) {
						TrainingZone zone = bundle.getZones().get(zoneName);
						// Keys look like "x3". Removing every "x" leaves "3", which is stored as
						// zone number 3.
						zone.setX(Integer.parseInt(zoneName.replace("x", "")));
						zone.setBundleId(bundle.getBundleId());
						trainingZones.add(zone);
					}
					bundle.setTrainingZones(trainingZones);
					app.getDataController().addOrUpdateHeartRateZoneBundle(bundle);
					// Integer.valueOf is required here. With a bare int, List.remove(int) would
					// remove by index instead of by value.
					heartRateBundleIds.remove(Integer.valueOf(bundle.getBundleId()));
				}
				
				// Remove local bundles, that were not found in downloaded set
				for (int bundleId : heartRateBundleIds) {
					app.getDataController().deleteHeartRateZoneBundle(bundleId);
				}
				
				app.getDataController().success();
			} catch (RetrofitError e) {
				// Network communication failed
				LogUtils.Logger.e(TAG, "Heart rate zone bundles download failed", e);
			} catch (NullPointerException e) {
				LogUtils.Logger.e(TAG, "Heart rate zone bundles download failed", e);
			} catch (IllegalStateException e) {
				LogUtils.Logger.e(TAG, "Heart rate zone bundles download failed", e);
			} finally {
				app.getDataController().end(opened);
			}
		}
	}
	
	// Download member profile
	public static void downloadMemberProfile(Context context, int memberId, String account) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			long startTimestamp = System.currentTimeMillis();
			App app = (App)context.getApplicationContext();
			boolean opened = false;
			try {
				// Local contact ids are read before the download. With no local profile the list
				// stays empty, so no contact is deleted.
				MemberFullProfile localProfile = app.getDataController().loadMemberFullProfileFromDatabase(memberId);
				opened = app.getDataController().begin();
				
				// Add loaded contacts to list, for later comparison
				List<Long> loadedContactApiIds = new ArrayList<Long>();
				if (localProfile != null) {
					for (Contact contact : localProfile.getContacts()) {
						loadedContactApiIds.add(contact.getApiId());
					}
				}
				
				MemberFullProfile downloadedProfile = API.get(context).profile();
				downloadedProfile.setState(1);
				// Update member info
				app.getDataController().addOrUpdateMemberProfile(downloadedProfile);
				
				// Update address
				if (downloadedProfile.getAddress() != null) {
					// The address and contacts are linked by the member api id from the response.
					downloadedProfile.getAddress().setMemberApiId(downloadedProfile.getMemberApiId());
					app.getDataController().addOrUpdateAddress(downloadedProfile.getAddress());
				} else {
					// Delete possible local address, since it is not mandatory and profile had none
					app.getDataController().deleteAddress(memberId);
				}
				
				// Add loaded contacts to database
				for (Contact contact : downloadedProfile.getContacts()) {
					contact.setMemberApiId(downloadedProfile.getMemberApiId());
					app.getDataController().addOrUpdateContact(contact, true);
					loadedContactApiIds.remove(Long.valueOf(contact.getApiId()));
				}
				
				// Remove loaded database contacts that were not updated or added this time
				for (long apiId : loadedContactApiIds) {
					app.getDataController().deleteContact(apiId);
				}
				
				// Also set last updates
				LastUpdate lastMemberInfoUpdate = new LastUpdate(LastUpdate.MEMBER_PROFILE);
				app.getDataController().addOrUpdateLastUpdateToDatabase(lastMemberInfoUpdate);
				// success() is reached only when every step above completed without an exception.
				app.getDataController().success();
				LogUtils.Logger.d(TAG, "Downloading and saving /profile took " + (System.currentTimeMillis() - startTimestamp) + " ms");
			} catch (RetrofitError e) {
				// Network communication failed
				LogUtils.Logger.e(TAG, "Profile download failed", e);
			} catch (NullPointerException e) {
				LogUtils.Logger.e(TAG, "Profile download failed", e);
			} catch (IllegalStateException e) {
				LogUtils.Logger.e(TAG, "Profile download failed", e);
			} finally {
				app.getDataController().end(opened);
			}
		}
	}
	
	// Posts the profile and updates the local member profile data with the profile returned by the API
	public static void uploadMemberProfile(Context context, MemberFullProfile profile, int memberId, String account) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			App app = (App)context.getApplicationContext();
			try {
				// The profile returned by the server is stored, not the one that was sent.
				MemberFullProfile downloadedProfile = API.post(context).profile(profile);
				downloadedProfile.setState(1);
				// Update member info
				app.getDataController().addOrUpdateMemberProfile(downloadedProfile);
				
				// Add loaded contacts to list, for later comparison
				List<Long> loadedContactApiIds = app.getDataController().loadContactIdsFromDatabase(downloadedProfile.getMemberApiId());
				
				// Update address
				if (downloadedProfile.getAddress() != null) {
					downloadedProfile.getAddress().setMemberApiId(downloadedProfile.getMemberApiId());
					app.getDataController().addOrUpdateAddress(downloadedProfile.getAddress());
				} else {
					// Delete possible local address, since it is not mandatory and profile had none
					app.getDataController().deleteAddress(downloadedProfile.getMemberApiId());
				}
				
				// Add loaded contacts to database
				for (Contact contact : downloadedProfile.getContacts()) {
					contact.setMemberApiId(downloadedProfile.getMemberApiId());
					app.getDataController().addOrUpdateContact(contact, true);
					loadedContactApiIds.remove(Long.valueOf(contact.getApiId()));
				}
				
				// Remove loaded database contacts that were not updated or added this time
				for (long apiId : loadedContactApiIds) {
					app.getDataController().deleteContact(apiId);
				}
				
			} catch (RetrofitError e) {
				// Network communication failed
				LogUtils.Logger.e(TAG, "Profile upload/download failed", e);
			} catch (NullPointerException e) {
				LogUtils.Logger.e(TAG, "Profile upload/download failed", e);
			} 
			// closeRequest() runs after the success path and after both caught failures. This
			// method never calls begin().
			app.getDataController().closeRequest();
		}
	}
	
	// Download member leaderboard status
	public static void downloadLeaderboard(Context context) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			try {
				// The typed response is turned back into JSON with a default Gson and stored as
				// text in preferences.
				String lbJson = new Gson().toJson(API.get(context).leaderboard());
				LogUtils.Logger.v(TAG, "/leaderboard: " + lbJson);
				PrefUtils.saveLeaderboard(context, lbJson);
			} catch (RetrofitError e) {
				// Network communication failed
				LogUtils.Logger.e(TAG, "Leaderboard download failed", e);
			} catch (NullPointerException e) {
				LogUtils.Logger.e(TAG, "Leaderboard download failed", e);
			}
		}
	}
}
