/*
 * Feeds leaderboard entries into LeaderboardView rows and creates a new view only when there is
 * none to recycle. The current user's id is read once from preferences at construction and passed
 * to every row along with its entry.
 */
package com.pelnenix.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelnenix.android.data.LeaderboardEntry;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.views.LeaderboardView;

import java.util.List;

public class LeaderboardAdapter extends ArrayAdapter<LeaderboardEntry> {

    private long userId;

    public LeaderboardAdapter(Context context, List<LeaderboardEntry> entries){
        // Resource id 0 is passed because getView builds its own LeaderboardView and never relies
        // on ArrayAdapter's default inflation.
        super(context, 0, entries);
        this.userId = PrefUtils.getUserId(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LeaderboardView row;
        if (convertView == null){
            row = new LeaderboardView(getContext());
            convertView = row;
        } else {
            row = (LeaderboardView) convertView;
        }

        LeaderboardEntry entry = getItem(position);
        row.setLeaderboardEntry(entry, userId);

        return convertView;
    }
}
