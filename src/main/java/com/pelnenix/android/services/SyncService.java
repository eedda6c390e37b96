/*
 * start sends an intent whose action names one kind of data, and onHandleIntent runs each block
 * whose action matches. With sync_all every block runs in a fixed order: deletions, workouts,
 * health problems, events, competitions, test results, profile, then daily metrics and notes and
 * the three downloads. Each upload block loads pending rows from the DataController and calls
 * SyncUtils only when the list is not empty. syncWorkouts is public and static so screens can run
 * the workout upload themselves, sharing its class lock with the service.
 */
package com.pelnenix.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.pelnenix.android.App;
import com.pelnenix.android.data.Competition;
import com.pelnenix.android.data.DailyMetric;
import com.pelnenix.android.data.DailyNote;
import com.pelnenix.android.data.DeletedObject;
import com.pelnenix.android.data.Event;
import com.pelnenix.android.data.HealthProblem;
import com.pelnenix.android.data.MemberFullProfile;
import com.pelnenix.android.data.TestResult;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.db.DataController;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.utils.SyncUtils;

import java.util.List;

/**
 * Runs the sync actions the screens start, one after another on a worker thread: local changes
 * (rows in state/status 0, plans in status 3, deletions) go up through SyncUtils; sync_all also
 * brings the member profile, heart-rate zones and leaderboard down.
 */
public class SyncService extends IntentService {

    private static final String TAG = SyncService.class.getSimpleName();

    /**
     * Actions matched in onHandleIntent; any other action, or a null one, makes a run upload and
     * download nothing.
     */
    private static final String SYNC_ALL = "com.pelnenix.android.sync_all";
    private static final String SYNC_WORKOUTS = "com.pelnenix.android.sync_workouts";
    private static final String SYNC_HEALTH_PROBLEMS = "com.pelnenix.android.sync_health_problems";
    private static final String SYNC_EVENTS = "com.pelnenix.android.sync_events";
    private static final String SYNC_COMPETITIONS = "com.pelnenix.android.sync_competitions";
    private static final String SYNC_TEST_RESULTS = "com.pelnenix.android.sync_test_results";
    private static final String SYNC_MEMBER_PROFILE = "com.pelnenix.android.sync_member_profile";
    private static final String SYNC_DELETED_OBJECTS = "com.pelnenix.android.sync_deleted_objects";

    public SyncService() {
        // IntentService takes the name for its worker thread; TAG is used.
        super(TAG);
    }

    public static void start(Context context, String action) {
        // IntentService queues these intents and handles them one at a time, so two starts run in
        // sequence, never side by side.
        context.startService(new Intent(context, SyncService.class).setAction(action));
    }

    /**
     * Uploads the done workouts waiting for upload (status 0), then the local plans (status 3).
     * Blocks: callers run it on a background thread. One caller at a time, so that screens loading
     * side by side don't upload the same workout twice.
     */
    public static synchronized void syncWorkouts(Context context, int userId, String agreement) {
        DataController dataController = ((App) context.getApplicationContext()).getDataController();
        // Each pending workout goes up in its own request, while all plans go together in one
        // list.
        for (Workout workout : dataController.loadWorkoutsByStatus(0, true, true)) {
            SyncUtils.uploadWorkout(context, workout, userId, agreement);
        }
        List<Workout> plans = dataController.loadWorkoutsByStatus(3, false, false);
        // An empty plan list sends no request at all.
        if (!plans.isEmpty()) {
            SyncUtils.uploadPlans(context, plans, userId, agreement);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Read once per intent, so every request of this run uses the same user and agreement.
        int userId = PrefUtils.getUserId(this);
        String agreement = PrefUtils.getAgreement(this);
        DataController dataController = ((App) getApplication()).getDataController();
        // True only for sync_all, which turns on every block below, including the last one that no
        // other action reaches.
        boolean all = SYNC_ALL.equals(action);
        LogUtils.Logger.d(TAG, "Sync " + action);

        if (all || SYNC_DELETED_OBJECTS.equals(action)) {
            // One upload per deletion type that has pending entries, with the type passed on to
            // SyncUtils.
            for (int type : DeletedObject.ALL_TYPES) {
                List<DeletedObject> deletedObjects = dataController.loadDeletedObjects(type, 0);
                if (!deletedObjects.isEmpty()) {
                    SyncUtils.uploadDeletedObjects(this, deletedObjects, userId, agreement, type);
                }
            }
        }
        if (all || SYNC_WORKOUTS.equals(action)) {
            syncWorkouts(this, userId, agreement);
        }
        if (all || SYNC_HEALTH_PROBLEMS.equals(action)) {
            List<HealthProblem> healthProblems = dataController.loadHealthProblemsByState(0);
            if (!healthProblems.isEmpty()) {
                SyncUtils.uploadHealthProblems(this, healthProblems, userId, agreement);
            }
        }
        if (all || SYNC_EVENTS.equals(action)) {
            List<Event> events = dataController.loadEventsByState(0);
            if (!events.isEmpty()) {
                SyncUtils.uploadEvents(this, events, userId, agreement);
            }
        }
        if (all || SYNC_COMPETITIONS.equals(action)) {
            List<Competition> competitions = dataController.loadCompetitionsByState(0);
            if (!competitions.isEmpty()) {
                SyncUtils.uploadCompetitions(this, competitions, userId, agreement);
            }
        }
        if (all || SYNC_TEST_RESULTS.equals(action)) {
            List<TestResult> testResults = dataController.loadTestResultsAllTime(0, 0);
            if (!testResults.isEmpty()) {
                SyncUtils.uploadTestResults(this, testResults, userId, agreement);
            }
        }
        if (all || SYNC_MEMBER_PROFILE.equals(action)) {
            // Started right after the profile screen saved the profile; sync_all sends a profile
            // saved offline (state 0) before it downloads the server's copy below.
            MemberFullProfile profile = dataController.loadMemberFullProfileFromDatabase(userId);
            // Alone, sync_member_profile uploads the stored profile whatever its state; under
            // sync_all only a state-0 profile goes up, so any other state is only refreshed by the
            // download below. A null profile sends nothing.
            if (profile != null && (!all || profile.getState() == 0)) {
                SyncUtils.uploadMemberProfile(this, profile, userId, agreement);
            }
        }
        // Daily metrics and notes have no action of their own and go up only here; the three
        // downloads come after every upload of the run.
        if (all) {
            List<DailyMetric> dailyMetrics = dataController.loadDailyMetricsByState(0);
            if (!dailyMetrics.isEmpty()) {
                SyncUtils.uploadDailyMetrics(this, dailyMetrics, userId, agreement);
            }
            List<DailyNote> dailyNotes = dataController.loadDailyNotesByState(0);
            if (!dailyNotes.isEmpty()) {
                SyncUtils.uploadDailyNotes(this, dailyNotes, userId, agreement);
            }
            SyncUtils.downloadMemberProfile(this, userId, agreement);
            SyncUtils.downloadHeartRateZoneBundles(this, userId, agreement);
            SyncUtils.downloadLeaderboard(this);
        }
    }
}
