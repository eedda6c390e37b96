/*
 * Lists distance splits, with the cumulative distance, duration, pace and heart rate in each row.
 * Each row caches its text views in a ViewHolder. Metric mode always shows kilometres, while
 * imperial mode picks a divisor per split based on which standard distance the cumulative total is
 * a multiple of. The unit setting is read once, when the adapter is created.
 */
package com.pelnenix.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.data.Split;
import com.pelnenix.android.library.utils.UnitConversions;
import com.pelnenix.android.utils.Utils;

import java.util.List;

public class SplitAdapter extends ArrayAdapter<Split> {

    private LayoutInflater inflater;
    /**
     * Because this is read at construction, the rows of an existing adapter keep the old units
     * after a unit change.
     */
    private boolean isImperial = App.isImperial();

    public SplitAdapter(Context context, List<Split> mSplits) {
        super(context, R.layout.split_row, mSplits);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.split_row, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.distanceView = (TextView) convertView.findViewById(R.id.splitRowDistance);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.splitRowTime);
            viewHolder.paceView = (TextView) convertView.findViewById(R.id.splitRowPace);
            viewHolder.speedView = (TextView) convertView.findViewById(R.id.splitRowSpeed);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Split split = getItem(position);

        if (isImperial) {
            // The checks run in order and the first match wins: multiples of 1000 are divided by
            // 1000, of 1609 by 1609, of 805 by 1610 and of 402 by 1608, e.g. a total of 3218 is
            // not a multiple of 1000 but is 2 × 1609, so it shows 2.
            if ((split.getTotalDist() % 1000) == 0) {
                viewHolder.distanceView.setText(App.DF3.format(split.getTotalDist() / 1000));
            } else if ((split.getTotalDist() % 1609) == 0) {
                viewHolder.distanceView.setText(App.DF3.format(split.getTotalDist() / 1609));
            } else if ((split.getTotalDist() % 805) == 0) {
                // 1610 is twice 805 and 1608 is four times 402, so these totals are expressed as
                // fractions of those mile-sized divisors.
                viewHolder.distanceView.setText(App.DF3.format(split.getTotalDist() / 1610));
            } else if ((split.getTotalDist() % 402) == 0) {
                viewHolder.distanceView.setText(App.DF3.format(split.getTotalDist() / 1608));
            } else {
                // Any other total is divided by 1000 when the split starts on a multiple of 1000,
                // and otherwise by UnitConversions.METERS_PER_MILE.
                double convert = (split.getStart() % 1000 == 0) ? 1000 : UnitConversions.METERS_PER_MILE;
                viewHolder.distanceView.setText(App.DF3.format(split.getTotalDist() / convert));
            }

        } else {
            viewHolder.distanceView.setText(App.DF3.format(split.getTotalDist() / 1000));
        }

        // A zero or negative duration blanks the time, pace and speed columns.
        if (split.getDur() <= 0) {
            viewHolder.timeView.setText("---");
            viewHolder.paceView.setText("---");
            viewHolder.speedView.setText("---");
        } else {
            // The duration is divided by 1000 before rounding, and the result is formatted with
            // Utils.getMSS.
            viewHolder.timeView.setText(Utils.getMSS((int) Math.round(split.getDur() / 1000)));
            viewHolder.paceView.setText(split.getSpeedPace());
        }

        // This check runs after the duration branch, so it alone decides the speed column, which
        // shows the heart rate or "---".
        if (Utils.isValidHeartRate(split.getHr()))

            viewHolder.speedView.setText(String.valueOf(split.getHr()));
        else
            viewHolder.speedView.setText("---");

        return convertView;
    }

    private static class ViewHolder {
        public TextView distanceView;
        public TextView timeView;
        public TextView paceView;
        public TextView speedView;
    }
}
