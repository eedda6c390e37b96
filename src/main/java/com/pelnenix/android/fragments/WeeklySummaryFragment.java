/*
 * Base for fragments that show data for one Monday-based week. They reload it on pull-to-refresh
 * and when a date event arrives through the event bus. Subclasses start their loaders from
 * executeTask, extending WeeklySummaryLoader. The loaders share a running-task counter, so the
 * refresh spinner stops only when the last loader of a batch finishes. The last-week and calendar
 * menu items are added here, but their clicks are passed to the host activity.
 */
package com.pelnenix.android.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.pelnenix.android.R;
import com.pelnenix.android.data.BusEvents;
import com.pelnenix.android.data.Constants;
import com.pelnenix.android.library.utils.NetworkUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

/**
 * It loads summary data weekly, for a week containing the date it gets through argument. Also
 * supports refreshing.
 */
public abstract class WeeklySummaryFragment extends PelnenixEventBusFragment implements SwipeRefreshLayout.OnRefreshListener {

  /**
   * initDate snaps this to a Monday, while handleDateChange stores the given date unchanged.
   */
  public DateTime mDateTime;

  public SwipeRefreshLayout mPullToRefreshLayout;
  /**
   * Changed only in onPreExecute and onPostExecute, which run on the main thread, so plain
   * increments suffice.
   */
  private int mRunningTasksCount;

  public void initDate() {
    if (getArguments().getString("date") != null) {
      String dateString = getArguments().getString("date");
      mDateTime = new DateTime(dateString);
      // withDayOfWeek stays inside the ISO Monday-to-Sunday week and keeps the time of day. A
      // Sunday moves back six days, and a Monday stays as it is.
      mDateTime = mDateTime.withDayOfWeek(DateTimeConstants.MONDAY);
    } else {
      mDateTime = new DateTime();
      mDateTime = mDateTime.withDayOfWeek(DateTimeConstants.MONDAY);
    }
  }

  /**
   * Update all tasks that use mDateTime.
   * Override and add more tasks.
   */
  public void handleDateChange(DateTime dateTime) {
    mDateTime = dateTime;
    // Uses the long interval, so a date change can be served from stored data when that data is
    // fresh enough.
    executeTask(getActivity(), Constants.UPDATE_LONG);
  }

  /**
   * EventBus delivers this on the main thread, because PelnenixEventBusFragment registers the
   * fragment while its view exists.
   */
  public void onEventMainThread(BusEvents.DateEvent event) {
    handleDateChange(event.date);
  }

  /**
   * Override in child to start your specific tasks
   *
   * @param context        context
   * @param updateInterval refresh interval
   */
  public void executeTask(Context context, int updateInterval) {
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    MenuItemCompat.setShowAsAction(menu.add(0, R.id.menu_last_week, 0, "Last 7 days").setIcon(R.drawable.ic_action_last_week), MenuItem.SHOW_AS_ACTION_IF_ROOM);
    MenuItemCompat.setShowAsAction(menu.add(0, R.id.menu_calendar, 0, "Calendar").setIcon(R.drawable.ic_action_calendar), MenuItem.SHOW_AS_ACTION_IF_ROOM);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every menu item, including the two added above, is handled by the host activity's own menu
    // code.
    return getActivity().onOptionsItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onRefresh() {
    if (NetworkUtils.isNetworkAvailable(getActivity())) {
      // The forced interval makes subclasses download whatever their stored timestamps say.
      executeTask(getActivity(), Constants.UPDATE_FORCE);
    } else {
      // Ends the spinner the swipe started, since no task will run to stop it.
      mPullToRefreshLayout.setRefreshing(false);
      NetworkUtils.showNoNetworkConnectionDialog(getActivity());
    }
  }

  public abstract class WeeklySummaryLoader<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    public Context context;
    public int updateInterval;

    public WeeklySummaryLoader(Context context, int updateInterval) {
      this.context = context;
      this.updateInterval = updateInterval;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      mRunningTasksCount++;
    }

    @Override
    protected void onPostExecute(Result s) {
      super.onPostExecute(s);
      mRunningTasksCount--;
      // Zero means every loader started in the batch has finished. With two loaders, the first to
      // finish takes the count from 2 to 1 and leaves the spinner on.
      if (isAlive && mRunningTasksCount == 0) {
        mPullToRefreshLayout.setRefreshing(false);
      }
    }

    @Override
    protected void onProgressUpdate(Progress... values) {
      super.onProgressUpdate(values);
      // Any progress published by a loader turns the spinner on, even for loads that a swipe did
      // not start.
      if (isAlive) {
        mPullToRefreshLayout.setRefreshing(true);
      }
    }
  }
}
