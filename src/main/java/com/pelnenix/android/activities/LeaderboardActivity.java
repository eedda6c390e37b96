/*
 * Shows a leaderboard fetched over the network. loadData checks connectivity and, when online,
 * runs LeaderboardTask. The task downloads on a background thread, reads the stored list back from
 * PrefUtils, and passes it to init on the UI thread. The leaderboardEmpty view is shown when
 * offline or when no entries come back. Clicking it calls loadData again, so it acts as the retry
 * control.
 */
package com.pelnenix.android.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.android.R;
import com.pelnenix.android.adapters.LeaderboardAdapter;
import com.pelnenix.android.data.LeaderboardEntry;
import com.pelnenix.android.library.utils.NetworkUtils;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.utils.SyncUtils;

import java.util.List;

public class LeaderboardActivity extends PelnenixBaseActivity implements View.OnClickListener {
	
	@SuppressWarnings("unused")
	private static final String TAG = LeaderboardActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.leaderboard_activity);
		logOnCreate("Leaderboard");
		
		findViewById(R.id.leaderboardEmpty).setOnClickListener(this);
		
		loadData();
	}
	
	private void loadData() {
		if (NetworkUtils.isNetworkAvailable(this)) {
			new LeaderboardTask().execute();
			// The task runs asynchronously, so the empty view is attached while no adapter exists
			// yet and stays visible until init sets one.
			initViews();
		} else {
			NetworkUtils.showNoNetworkConnectionDialog(LeaderboardActivity.this);
			// Offline, the loading view is hidden and the retry view shown in its place.
			findViewById(R.id.emptyView).setVisibility(View.GONE);
			findViewById(R.id.leaderboardEmpty).setVisibility(View.VISIBLE);
		}
	}
	
	private void initViews() {
		ListView list = (ListView) findViewById(R.id.leaderboardList);
		list.setEmptyView(findViewById(R.id.emptyView));
	}
	
	private void init(List<LeaderboardEntry> entries) {
		// A null list and an empty list are handled alike: the retry view replaces the loading
		// view.
		if (entries == null || entries.isEmpty()) {
			findViewById(R.id.leaderboardEmpty).setVisibility(View.VISIBLE);
			findViewById(R.id.emptyView).setVisibility(View.GONE);
		} else {
			findViewById(R.id.leaderboardEmpty).setVisibility(View.GONE);
			ListView list = (ListView) findViewById(R.id.leaderboardList);
			list.setAdapter(new LeaderboardAdapter(this, entries));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leaderboardEmpty:
			loadData();
			break;
		}
		
	}
	
	private class LeaderboardTask extends AsyncTask<Void, Void, List<LeaderboardEntry>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Hides the retry view on the UI thread before the download starts, so a retry does
			// not show it during loading.
			findViewById(R.id.leaderboardEmpty).setVisibility(View.GONE);
		};
		
		@Override
		protected List<LeaderboardEntry> doInBackground(Void... params) {
			SyncUtils.downloadLeaderboard(LeaderboardActivity.this);
			// The entries are read back from preferences after the download, not taken from the
			// download call itself.
			return PrefUtils.loadLeaderBoard(LeaderboardActivity.this);
		}
		
		@Override
		protected void onPostExecute(List<LeaderboardEntry> result) {
			super.onPostExecute(result);
			init(result);
		}
		
	}

}
