/*
 * Lists one day's workouts in an expandable list with two groups, planned (0) and done (1). The
 * done group is only added when the date is today or earlier. Each group ends with one extra
 * child, the add-workout row. getChild returns null for that row, and getChildType gives it its
 * own view type, so recycled workout rows and add rows are never mixed.
 */
package com.pelnenix.android.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.android.R;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.utils.Utils;

import java.util.List;

import org.joda.time.DateTime;

public class WorkoutAdapter extends BaseExpandableListAdapter {

    public static final int PLANNED_WORKOUTS = 0;
    public static final int DONE_WORKOUTS = 1;

    /**
     * Keys are appended in order 0 then 1, so a key always equals its group position; that lets
     * getGroupCount use size() and other methods look groups up by position.
     */
    private SparseArray<List<Workout>> workoutGroups;
    private LayoutInflater inflater;
    private Context context;

    private int iconColor;

    public WorkoutAdapter(Context context, List<Workout> doneWorkouts, List<Workout> plannedWorkouts, DateTime date) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.iconColor = context.getResources().getColor(R.color.holo_blue_dark);

        workoutGroups = new SparseArray<>();
        workoutGroups.append(PLANNED_WORKOUTS, plannedWorkouts);

        // only add the done workouts if the date is today or in the past (in the future can't ever have done workouts)
        if (date.withTimeAtStartOfDay().isBefore(DateTime.now().plusDays(1).withTimeAtStartOfDay())) {
            workoutGroups.append(DONE_WORKOUTS, doneWorkouts);
        }
    }

    @Override
    public int getGroupCount() {
        return workoutGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An empty group still has one child, the add-workout row.
        return workoutGroups.get(groupPosition).size() + 1; // +1 for add workout node
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Labels are chosen by position; position 1 only exists when the done group was added.
        switch (groupPosition) {
            case 0: return "PLANNED WORKOUTS";
            case 1: return "DONE WORKOUTS";
            default: return "";
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Any position past the last workout, which is the add row, yields null.
        return (childPosition >= workoutGroups.get(groupPosition).size()) ? null : workoutGroups.get(groupPosition).get(childPosition);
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
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        // No holder is used; the label is looked up again on every bind.
        if (view == null) {
            view = inflater.inflate(R.layout.workout_row_label, parent, false);
        }
        TextView label = (TextView) view.findViewById(R.id.workoutRowLabel);
        label.setText((String) getGroup(groupPosition));

        return view;
    }

    /**
     * Returns convertView unchanged when given one; the separate child type ensures a recycled
     * view here is already an add row.
     */
    public View getAddWorkoutView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.workout_row_add, parent, false);
        }

        return convertView;
    }

    @Override
    public int getChildTypeCount() {
        // Type 0 is a workout row and type 1 is the add row.
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition) == null ? 1 : 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The last child is always the add row, because getChildrenCount counts one extra.
        if (isLastChild) {
            return getAddWorkoutView(convertView, parent);
        }

        ChildHolder holder;
        if (convertView == null) {
            holder = new ChildHolder();
            convertView = inflater.inflate(R.layout.workout_row, parent, false);
            holder.icon = (ImageView) convertView.findViewById(R.id.workoutRowIcon);
            holder.activity = (TextView) convertView.findViewById(R.id.workoutRowDisciplineTextView);
            holder.duration = (TextView) convertView.findViewById(R.id.workoutRowDurationTextView);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        Workout workout = (Workout) getChild(groupPosition, childPosition);
        // Done workouts get a blue icon tint and planned ones have it cleared; both branches are
        // needed because recycled rows keep their previous filter.
        if (groupPosition == 1) {
            holder.icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        } else {
            holder.icon.clearColorFilter();
        }

        holder.icon.setImageResource(Utils.getWorkoutIconResource(workout.getActivityName(), true));
        holder.activity.setText(workout.getActivityName().toUpperCase());
        // Utils.getHMM is given the duration truncated to an int.
        holder.duration.setText(Utils.getHMM(workout.getDuration().intValue()));

        convertView.setBackgroundResource(isLastChild ?
                R.drawable.card_selector_no_margins_holo_light : R.drawable.card_selector_ex_list_child_holo_light);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private class ChildHolder {
        private ImageView icon;
        private TextView activity;
        private TextView duration;
    }
}
