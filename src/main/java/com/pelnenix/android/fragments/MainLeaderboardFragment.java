/*
 * Shows a short leaderboard preview of at most five rows and opens the full leaderboard screen
 * when the preview is tapped. Each onStart runs a background task that takes the cached
 * leaderboard and replaces it with a download when the network is up and the cache is stale or
 * missing. The task then cuts the list down around the current user. Back on the main thread, the
 * task swaps the progress indicator for the container and fills it with one row view per entry,
 * plus an optional three-dots separator. The task reads the fragment's views directly, so it only
 * touches them while isAlive says the view still exists.
 */
package com.pelnenix.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.activities.LeaderboardActivity;
import com.pelnenix.android.data.Constants;
import com.pelnenix.android.data.LastUpdate;
import com.pelnenix.android.data.LeaderboardEntry;
import com.pelnenix.android.library.utils.NetworkUtils;
import com.pelnenix.android.utils.API;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.utils.Utils;
import com.pelnenix.android.views.LeaderboardView;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class MainLeaderboardFragment extends PelnenixBaseFragment implements View.OnClickListener{
  /**
   * Cap on rows in the preview; a list of this size or shorter is shown whole.
   */
  public static final int MAX_ENTRIES = 5;

  public static Fragment newInstance(Bundle bundle) {
    Fragment f = new MainLeaderboardFragment();
    f.setArguments(bundle);
    return f;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.main_leaderboard_fragment, container, false);
  }


  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initViews();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Runs on every start, so returning to the screen reloads the preview, from the cache or from
    // the network.
    Utils.execute(new LeaderboardTask(getActivity()));
  }

  private void initViews() {
    // The whole preview block is the click target; onClick routes it to handleLeaderboardClick.
    getView().findViewById(R.id.mainLeaderboardFragmentContainer).setOnClickListener(this);
  }
  
  private void showProgress() {
    getView().findViewById(R.id.mainLeaderboardFragmentProgress).setVisibility(View.VISIBLE);
    getView().findViewById(R.id.mainLeaderboardFragmentContainer).setVisibility(View.GONE);
  }
  
  private void hideProgress() {
    getView().findViewById(R.id.mainLeaderboardFragmentProgress).setVisibility(View.GONE);
    getView().findViewById(R.id.mainLeaderboardFragmentContainer).setVisibility(View.VISIBLE);
  }

  private View getLeaderboardView(Context context, LeaderboardEntry leaderboardEntry,
                                  long activeUserId) {
    LeaderboardView leaderboardView = new LeaderboardView(context);
    leaderboardView.setLeaderboardEntry(leaderboardEntry, activeUserId);
    return leaderboardView;
  }
  
  private View getThreeDots(Context context) {
    ImageView imageView = new ImageView(context);
    imageView.setImageResource(R.drawable.three_dots);
    // The separator is a full-width strip 8dp tall with 2dp top and bottom padding, converted to
    // pixels for the current screen density.
    imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.convertDpToPx(8f, context)));
    imageView.setPadding(0, Utils.convertDpToPx(2f, context), 0, Utils.convertDpToPx(2f, context));
    return imageView;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.mainLeaderboardFragmentContainer:
        handleLeaderboardClick();
        break;
    }
  }

  private void handleLeaderboardClick() {
    Intent i = new Intent(getActivity(), LeaderboardActivity.class);
    startActivity(i);
  }

  /**
   * Loads and trims entries off the main thread. shouldAddThreeDots is set in doInBackground and
   * read later by init; it tells init that the list skips from the leader to the rows ending at
   * the user.
   */
  private class LeaderboardTask extends AsyncTask<Void, Void, List<LeaderboardEntry>> {
    private App spl;
    private Context context;
    private long userId;
    private boolean shouldAddThreeDots;

    private LeaderboardTask(Context context) {
      // The cast assumes the context is the host Activity, which is what onStart passes.
      this.spl = getApp((Activity) context);
      this.context = context;
      userId = PrefUtils.getUserId(context);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      showProgress();
    }

    @Override
    protected List<LeaderboardEntry> doInBackground(Void... params) {
      long start = System.currentTimeMillis();
      try {
        List<LeaderboardEntry> entries = PrefUtils.loadLeaderBoard(context);

        LastUpdate lastUpdate = spl.getDataController().loadLastUpdate(LastUpdate.LEADERBOARD);
        // Downloads only when there is a network and either the timestamp is older than the short
        // interval or there is no cached list. Otherwise the cached entries are used as they are,
        // so an offline user still sees the last saved board.
        if (NetworkUtils.isNetworkAvailable(context) && (lastUpdate.shouldUpdate(Constants.UPDATE_SHORT) || entries == null)) {
          entries = API.get(context).leaderboard();
          LogUtils.Logger.d(TAG, "Downloading leaderboard took" + (System.currentTimeMillis() - start));
        }
        // Neither the cache nor a download produced a list; the null makes init show the empty
        // message.
        if (entries == null) return null;
        List<LeaderboardEntry> entries2 = new ArrayList<LeaderboardEntry>();
        int count = entries.size();
        if (count <= MAX_ENTRIES) {
          return entries;
        }
        // Stays -1 when the user is not on the board, which falls through to the plain top-five
        // branch.
        int position = -1;
        for (int i = 0; i < count; i++) {
          if (entries.get(i).getUserId() == userId) {
            position = i;
            break;
          }
        }
        // Outside the top entries: show the leader, then the entries leading up to the user
        if (position >= MAX_ENTRIES) {
          entries2.add(entries.get(0));
          shouldAddThreeDots = true;
          // Adds the MAX_ENTRIES - 1 entries that end at the user. With position 9, i runs from 6
          // to 9, giving four entries; with the leader that makes five rows.
          for (int i = position - MAX_ENTRIES + 2; i <= position; i++) {
            entries2.add(entries.get(i));
          }
        } else {
          // The user is in the top five or absent, so the first five are shown; subList returns a
          // view backed by entries.
          entries2 = entries.subList(0, MAX_ENTRIES);
        }
        return entries2;
      } catch (RetrofitError e) {
        LogUtils.Logger.e(TAG, "Leaderboard download failed", e);
      } catch (NullPointerException e) {
        LogUtils.Logger.e(TAG, "Leaderboard download failed", e);
      }
      // Reached only after a logged failure; the null makes init show the empty message.
      return null;
    }

    @Override
    protected void onPostExecute(List<LeaderboardEntry> leaderboardEntries) {
      super.onPostExecute(leaderboardEntries);
      // The view may have been destroyed while the task ran, and getView would then return null.
      if (isAlive) {
        init(leaderboardEntries, context);
        hideProgress();
      }
    }

    private void init(List<LeaderboardEntry> leaderboardEntries, Context context) {
      // A failed load and an empty board get the same message.
      if (leaderboardEntries == null || leaderboardEntries.isEmpty()) {
        TextView emptyView = (TextView) getView().findViewById(R.id.mainLeaderboardFragmentEmptyView);
        emptyView.setText("Couldn't download leaderboard");
        emptyView.setVisibility(View.VISIBLE);
        return;
      }
      getView().findViewById(R.id.mainLeaderboardFragmentEmptyView).setVisibility(View.GONE);
      LinearLayout container = (LinearLayout) getView().findViewById(R.id.mainLeaderboardFragmentContainer);
      // Clears rows from an earlier run, since each onStart starts a new task on the same
      // container.
      container.removeAllViews();
      for (LeaderboardEntry entry : leaderboardEntries) {
        View view = getLeaderboardView(context, entry, userId);
        container.addView(view);
      }
      if (shouldAddThreeDots) {
        // The leader's divider is hidden because the three-dots image, inserted at index 1 just
        // after the leader, takes its place.
        container.getChildAt(0).findViewById(R.id.divider).setVisibility(View.GONE);
        View threeDots = getThreeDots(context);
        container.addView(threeDots, 1);
      }
      if (container.getChildCount() != 0) {
        // Hides the divider under the last row so the list ends without a trailing line.
        container.getChildAt(container.getChildCount() - 1).findViewById(R.id.divider).setVisibility(View.GONE);
      }
    }
  }
}
