/*
 * Shows every stored test result in an expandable list, grouped by test battery or by single test,
 * and reloads it with a background task. On each start, on pull-to-refresh and on a tap on the
 * empty view, LoadTestResults may first download fresh results when the network is up and the last
 * sync is due. It then reads results from the local data controller, groups them under string keys
 * and looks up a display name for each key. The grouped map and the names go back in a
 * TestResultHelper to initList, which builds the adapter. Tapping a child or the add action opens
 * TestResultSummaryActivity.
 */
package com.pelnenix.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.adapters.TestResultsAdapter;
import com.pelnenix.android.data.Constants;
import com.pelnenix.android.data.LastUpdate;
import com.pelnenix.android.data.Test;
import com.pelnenix.android.data.TestBattery;
import com.pelnenix.android.data.TestResult;
import com.pelnenix.android.library.utils.NetworkUtils;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.SyncUtils;
import com.pelnenix.android.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own child-click and refresh listener. mPullToRefreshLayout is set in initViews
 * during onCreate, before onStart starts the first LoadTestResults that uses it.
 */
public class TestResultsActivity extends PelnenixBaseActivity implements ExpandableListView.OnChildClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = TestResultsActivity.class.getSimpleName();
    private SwipeRefreshLayout mPullToRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_results_activity);

        logOnCreate("Test Results");

        initViews();
    }

    private void initViews() {
        initPullToRefresh();

        ExpandableListView list = (ExpandableListView) findViewById(R.id.testResultsList);
        list.setOnChildClickListener(this);

        View emptyView = findViewById(R.id.emptyView);
        list.setEmptyView(emptyView);
        // The empty view works as a retry button and goes through the same network check as a
        // pull.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefresh();
            }
        });
    }

    private void initPullToRefresh() {
        mPullToRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.ptr_layout);
        mPullToRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not only the first, so returning to the screen always reloads the
        // list. It downloads only when lastUpdate.shouldUpdate accepts Constants.UPDATE_LONG.
        new LoadTestResults(this).execute(Constants.UPDATE_LONG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, R.id.menu_add, 0, "Add test");
        item.setIcon(R.drawable.ic_action_add);
        MenuItemCompat.setShowAsAction(item,
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.menu_add:
                Intent intent = new Intent(this, TestResultSummaryActivity.class);
                // Forwards this activity's own "date" extra, which is null when the launching
                // intent had none.
                intent.putExtra("date", getIntent().getStringExtra("date"));
                startActivity(intent);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Start AsyncTask to display test results
     */
    private class LoadTestResults extends AsyncTask<Integer, Void, TestResultHelper> {
        /**
         * Keeps the activity context for shared preferences and the network check, and the App
         * cast from its application context for the data controller.
         */
        private Context context;
        private App spl;

        private LoadTestResults(Context context) {
            this.context = context;
            spl = (App) context.getApplicationContext();
        }

        @Override
        protected TestResultHelper doInBackground(Integer... params) {
            // params[0] is the update interval: onStart passes UPDATE_LONG and onRefresh passes
            // UPDATE_FORCE.
            int updateInterval = params[0];
            // A missing user defaults to 0 and a missing agreement to null, and both are passed
            // straight to the download.
            int user = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getInt("user", 0);
            String agreement = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getString("agreement", null);
            LastUpdate lastUpdate = spl.getDataController().loadLastUpdate(LastUpdate.TEST_RESULTS_ALL_TIME);
            // The last-update record is saved only after downloadTestResults returns.
            if (NetworkUtils.isNetworkAvailable(context) && lastUpdate.shouldUpdate(updateInterval)) {
                // Update data only if internet connection is available and last update was too long ago
                publishProgress();
                SyncUtils.downloadTestResults(context, null, user, agreement);
                spl.getDataController().addOrUpdateLastUpdateToDatabase(lastUpdate);
            }
            // Results are read from the local database whether or not a download ran, so the list
            // still fills without a network.
            List<TestResult> results = spl.getDataController().loadTestResultsAllTime(0, 1);
            // LinkedHashMap keeps groups in the order their first result appears. A result with a
            // battery id goes under "battery:<id>" even if it also has a test id, and one with
            // neither id is left out. E.g. results with battery 7, test 3, battery 7 give key
            // battery:7 with two results, then test:3 with one.
            Map<String, List<TestResult>> testResults = new LinkedHashMap<String, List<TestResult>>();
            for (TestResult res : results) {
                if(res.getTestBatteryApiId() != 0) {
                    String key = Utils.format("battery:%d", res.getTestBatteryApiId());

                    if(!testResults.containsKey(key))
                        testResults.put(key, new ArrayList<TestResult>());

                    testResults.get(key).add(res);
                }
                else if(res.getTestApiId() != 0) {
                    String key = Utils.format("test:%d", res.getTestApiId());

                    if(!testResults.containsKey(key))
                        testResults.put(key, new ArrayList<TestResult>());

                    testResults.get(key).add(res);
                }
            }
            // Splitting each key on the colon gives back its kind and id. A key whose battery or
            // test has a null name gets no label, so this map can hold fewer entries than the
            // results map.
            Map<String, String> testResultLabels = new LinkedHashMap<String, String>();

            for(String key : testResults.keySet()) {
                String[] tokens = key.split(":");

                if(tokens[0].equals("battery")) {
                    long testBatteryId = Long.parseLong(tokens[1]);

                    TestBattery battery = spl.getDataController().loadTestBatteryFromDatabase(testBatteryId, false);
                    if(battery.getName() != null)
                        testResultLabels.put(key, battery.getName());
                }
                else if(tokens[0].equals("test")) {
                    long testId = Long.parseLong(tokens[1]);

                    Test test = spl.getDataController().loadTestFromDatabase(testId);
                    if(test.getName() != null)
                        testResultLabels.put(key, test.getName());
                }
            }

            return new TestResultHelper(testResults, testResultLabels);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            mPullToRefreshLayout.setRefreshing(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Turns the spinner on and hides both the list and the empty view before the
            // background work starts.
            showProgress();
        }

        @Override
        protected void onPostExecute(TestResultHelper result) {
            super.onPostExecute(result);
            // Progress is hidden before initList, so the list is visible again by the time its new
            // adapter and expansion state are applied.
            spl.getDataController().closeRequest();
            hideProgress();
            initList(result);
        }
    }

    private void initList(TestResultHelper helper) {
        ExpandableListView list = (ExpandableListView) findViewById(R.id.testResultsList);
        // The old expansion and scroll state is saved before the adapter is replaced, because a
        // new adapter starts with every group collapsed. With exactly one group, that group is
        // opened instead. Otherwise the saved state is restored, so groups 0 and 2 stay expanded
        // after a refresh if they were expanded before.
        Parcelable state = list.onSaveInstanceState();
        TestResultsAdapter adapter = new TestResultsAdapter(this, helper.results, helper.labels);
        list.setAdapter(adapter);
        if(adapter.getGroupCount() == 1)
            list.expandGroup(0);
        else
            list.onRestoreInstanceState(state);
    }

    private void showProgress() {
        mPullToRefreshLayout.setRefreshing(true);
        // The empty view is hidden as well. hideProgress shows only the list and leaves the empty
        // view to ExpandableListView, which displays it when the adapter has no groups.
        findViewById(R.id.testResultsList).setVisibility(View.GONE);
        findViewById(R.id.emptyView).setVisibility(View.GONE);
    }

    private void hideProgress() {
        mPullToRefreshLayout.setRefreshing(false);
        findViewById(R.id.testResultsList).setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        // A forced reload starts only when a network is available. Otherwise a dialog is shown and
        // the spinner turned on by the swipe is switched off here, since no task will clear it.
        // The event is logged in both cases.
        if(NetworkUtils.isNetworkAvailable(this))
            new LoadTestResults(this).execute(Constants.UPDATE_FORCE);
        else {
            // Test results can't be updated without a network connection
            NetworkUtils.showNoNetworkConnectionDialog(this);

            mPullToRefreshLayout.setRefreshing(false);
        }

        LogUtils.onEvent(this, "Test Results All Time Pull To Refresh");
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Display result preview
        TestResult result = (TestResult) ((ExpandableListView) parent).getExpandableListAdapter().getChild(groupPosition, childPosition);

        Intent intent = new Intent(this, TestResultSummaryActivity.class);
        intent.putExtra("testResultId", result.getId());
        startActivity(intent);

        // Returning false reports the click as not handled, even though the summary screen has
        // been opened.
        return false;
    }

    /**
     * Carries the grouped results and their labels from doInBackground to onPostExecute as a
     * single value, and initList reads both fields directly.
     */
    private class TestResultHelper {
        private Map<String, List<TestResult>> results;
        private Map<String, String> labels;

        public TestResultHelper(Map<String, List<TestResult>> results, Map<String, String> labels) {
            this.results = results;
            this.labels = labels;
        }
    }
}
