package com.pelnenix.android.library.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelnenix.android.library.data.Discipline;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Activity names of a discipline (ALL: of every group) under sticky group headers. The filter
 * is ArrayAdapter's: it keeps names whose start, or the start of one of their words, matches the
 * typed text, in the original order, so each group stays together. Row ids are positions.
 */
public class ChooseActivityAdapter extends ArrayAdapter<String> implements StickyListHeadersAdapter {

    public ChooseActivityAdapter(Context context, Discipline discipline) {
        super(context, android.R.layout.simple_list_item_1, discipline.getActivities());
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.preference_category, parent, false);
        }
        ((TextView) convertView).setText(Discipline.of(getItem(position)).getLabel());
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        return Discipline.of(getItem(position)).ordinal();
    }
}
