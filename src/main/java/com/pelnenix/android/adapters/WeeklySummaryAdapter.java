/*
 * Shows one expandable group per WeeklySummary, each with exactly one child that lists the week's
 * metrics. The group row shows the activity icon, its name and a workout count. The planned flag
 * decides whether the icon is tinted and whether the effort metric appears. The child row gathers
 * Metric objects in a fixed order and passes them, with the child's LinearLayout, to
 * MetricAdapter, which lays them out.
 */
package com.pelnenix.android.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.data.Metric;
import com.pelnenix.android.data.WeeklySummary;
import com.pelnenix.android.library.utils.UnitConversions;
import com.pelnenix.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class WeeklySummaryAdapter extends BaseExpandableListAdapter {

    private List<WeeklySummary> items;
    private LayoutInflater inflater;

    private Context context;
    /**
     * Blue tint used for group icons when the summaries are not planned.
     */
    private int color;

    /**
     * When true, icons stay untinted and the average-effort metric is left out.
     */
    private boolean planned;

    public WeeklySummaryAdapter(Context context, List<WeeklySummary> items, boolean planned) {
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        this.color = context.getResources().getColor(R.color.holo_blue_dark);
        this.planned = planned;
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group has a single child: its metrics panel.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child is the same WeeklySummary object as its group.
        return getGroup(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder;
        if (convertView == null) {
            holder = new GroupHolder();
            convertView = inflater.inflate(R.layout.weekly_summary_group_row, parent, false);
            holder.icon = (ImageView) convertView.findViewById(R.id.weeklySummaryGroupRowIcon);
            holder.activity = (TextView) convertView.findViewById(R.id.weeklySummaryGroupRowActivity);
            holder.workouts = (TextView) convertView.findViewById(R.id.weeklySummaryGroupRowWorkouts);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        WeeklySummary item = (WeeklySummary) getGroup(groupPosition);

        // The tint is set or cleared on every bind because a recycled row keeps the colour filter
        // from its last use.
        if (planned) {
            holder.icon.clearColorFilter();
        } else {
            holder.icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        holder.icon.setImageResource(Utils.getWorkoutIconResource(item.getActivity(), true));
        holder.activity.setText(item.getActivity().toUpperCase());
        // Builds text such as "3 " followed by Utils.getPlural(3, "workout").
        holder.workouts.setText(item.getCount() + " " + Utils.getPlural(item.getCount(), "workout"));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.weekly_summary_child_row, parent, false);
        }

        WeeklySummary item = (WeeklySummary) getGroup(groupPosition);

        ((LinearLayout) convertView).removeAllViews();
        List<Metric> metrics = new ArrayList<>();
        // Durations are formatted to strings by Utils.getHMM and go through the String overload of
        // getMetric.
        metrics.add(getMetric(Utils.getHMM(item.getDuration()), "Total duration", "h", R.color.holo_blue_dark));
        metrics.add(getMetric(Utils.getHMM(item.getAverageDuration()), "Avg. duration", "h", R.color.holo_blue_dark));
        // Distance and speed are added only when the distance is non-zero, and are converted to
        // miles and mph when App.isImperial() is true, or to kilometres and km/h otherwise.
        if (item.getDistance() != 0) {
            double distance = UnitConversions.distanceMeterToKilometer(item.getDistance());
            String units = "km";
            if (App.isImperial()) {
                distance = UnitConversions.distanceMeterToMile(item.getDistance());
                units = "mi.";
            }
            metrics.add(getMetric(distance, "Total distance", units, R.color.holo_orange_dark));

            double speed = UnitConversions.speedMeterPerSecondToKilometerPerHour(item.getAverageSpeed());
            units = "km/h";
            if (App.isImperial()) {
                speed = UnitConversions.speedMeterPerSecondToMilePerHour(item.getAverageSpeed());
                units = "mph";
            }
            metrics.add(getMetric(speed, "Avg. speed", units, R.color.holo_orange_dark));
        }
        if (!planned) {
            // Double.valueOf selects the Number overload; effort is shown only for summaries that
            // are not planned.
            metrics.add(getMetric(Double.valueOf(item.getEffort()), "Avg. effort", "", R.color.holo_red_dark));
        }
        // Heart rate is added only when Utils.isValidHeartRate accepts the average.
        if (Utils.isValidHeartRate(item.getAverageHeartRate())) {
            metrics.add(getMetric(Integer.valueOf(item.getAverageHeartRate()), "Avg. heart rate", "bpm", R.color.holo_red_dark));
        }

        MetricAdapter metricAdapter = new MetricAdapter(metrics, (LinearLayout) convertView);
        metricAdapter.layout();

        return convertView;
    }

    /**
     * Both overloads build the same Metric: the colour is resolved from the resource id, then
     * df(App.DF1) and disable() are applied. One overload takes a number and the other a
     * preformatted string.
     */
    private Metric getMetric(Number value, String label, String units, int colorRes) {
        return new Metric(value, label, units, context.getResources().getColor(colorRes), true).df(App.DF1).disable();
    }

    private Metric getMetric(String value, String label, String units, int colorRes) {
        return new Metric(value, label, units, context.getResources().getColor(colorRes), true).df(App.DF1).disable();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    private class GroupHolder {
        private ImageView icon;
        private TextView activity;
        private TextView workouts;
    }
}
