/*
 * Shows exercise categories as the groups of an expandable list, with their exercises as the
 * children, and in insert mode lets the user tick categories and exercises. The categories list
 * and the nested exercises list are indexed in parallel, so exercises.get(i) holds the children of
 * categories.get(i). Each row view is inflated once, together with a holder and a click listener.
 * Later binds only refresh the text and rebind the checkbox tag, which the listener reads to find
 * the model it should update. Ticks are stored on the model objects rather than the views, so they
 * survive row recycling.
 */
package com.pelnenix.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelnenix.android.R;
import com.pelnenix.android.activities.ExerciseActivity;
import com.pelnenix.android.data.Exercise;
import com.pelnenix.android.data.ExerciseCategory;

import java.util.ArrayList;
import java.util.List;

public class ExerciseAdapter extends BaseExpandableListAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = ExerciseAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private List<ExerciseCategory> categories;
    private List<List<Exercise>> exercises;
    /**
     * When false, the checkboxes are hidden and no click listeners are attached, so the rows are
     * display-only.
     */
    private boolean requestInsert;
    /**
     * Held so that the group checkbox listener can call back into the hosting ExerciseActivity; in
     * insert mode the context must be that activity, or the cast throws.
     */
    private Context context;

    public ExerciseAdapter(Context context, List<ExerciseCategory> categories, List<List<Exercise>> exercises, boolean requestInsert) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.categories = categories;
        this.exercises = exercises;
        this.requestInsert = requestInsert;
    }

    /**
     * Flattens all groups into one list in group order, e.g. groups [[a,b],[c]] give [a,b,c]; the
     * caller reads each item's ticked state.
     */
    public ArrayList<Exercise> getChildren(){
        ArrayList<Exercise> lista = new ArrayList<>();
        for (List<Exercise> child : exercises) {
            lista.addAll(child);
        }
        return lista;
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Covers an adapter built with no exercise lists at all; otherwise there must be one list
        // per category, or the get call throws.
        if (exercises.size() == 0) return 0;
        return exercises.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return exercises.get(groupPosition).get(childPosition);
    }

    /**
     * Ids are plain positions, so they change whenever the lists change, which is why hasStableIds
     * reports false.
     */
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
        View rowView = convertView;

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.exercise_category_row, parent, false);

            GroupViewHolder viewHolder =  new GroupViewHolder();
            viewHolder.nameView = (TextView) rowView.findViewById(R.id.exerciseCatRowName);
            viewHolder.groupDescriptionView = (TextView) rowView.findViewById(R.id.exerciseCatRowDescription);
            viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.exerciseCatRowCheckBox);

            // The listener is attached once per inflated view and reads the category from the
            // checkbox tag at click time, so it acts on whatever category the row was last bound
            // to.
            if (requestInsert) viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    ExerciseCategory ex = (ExerciseCategory) cb.getTag();

                    ex.setChecked(cb.isChecked());

                    // the row view may be recycled, so look up the group of the bound category
                    ((ExerciseActivity) context).checkAllInGroup(categories.indexOf(ex), ex.isChecked());
                }
            });
            else viewHolder.checkBox.setVisibility(View.GONE);

            rowView.setTag(viewHolder);
        }

        GroupViewHolder holder = (GroupViewHolder) rowView.getTag();

        ExerciseCategory category = (ExerciseCategory) getGroup(groupPosition);

        // In insert mode this position tag is replaced by the category further down; otherwise the
        // checkbox is hidden and keeps only the position.
        holder.checkBox.setTag(groupPosition);

        // A null or empty description collapses its view so that the row shows only the name;
        // VISIBLE is set again in the other branch because a recycled view may still be hidden.
        if (category.getDescription() == null || category.getDescription().length() == 0) {
            holder.groupDescriptionView.setVisibility(View.GONE);
        } else {
            holder.groupDescriptionView.setVisibility(View.VISIBLE);
            holder.groupDescriptionView.setText(category.getDescription());
        }

        holder.nameView.setText(category.getName());

        if (requestInsert){
            holder.checkBox.setTag(category);
            // The checked state comes from the model, not the view, so a recycled checkbox does
            // not carry over the previous row's tick.
            holder.checkBox.setChecked(category.isChecked());
        }

        return rowView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.exercise_row, parent, false);

            ChildViewHolder viewHolder = new ChildViewHolder();
            viewHolder.descriptionView = (TextView) rowView.findViewById(R.id.exerciseRowDescription);
            viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.exerciseRowCheckBox);

            // Unlike the group listener, ticking an exercise updates only that exercise and
            // notifies nothing else.
            if (requestInsert) viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    Exercise ex = (Exercise) cb.getTag();
                    ex.setChecked(cb.isChecked());
                }
            });
            else viewHolder.checkBox.setVisibility(View.GONE);

            rowView.setTag(viewHolder);
        }

        ChildViewHolder holder = (ChildViewHolder) rowView.getTag();

        Exercise exercise = (Exercise) getChild(groupPosition, childPosition);

        // Empty text is set explicitly so that a recycled row does not keep the previous
        // exercise's description.
        if (exercise.getDescription() != null){
            holder.descriptionView.setText(exercise.getDescription());
        } else {
            holder.descriptionView.setText("");
        }

        if (requestInsert){
            holder.checkBox.setTag(exercise);
            holder.checkBox.setChecked(exercise.isChecked());
        }

        return rowView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches the child row's views so that findViewById runs only when a row is first inflated.
     */
    public static class ChildViewHolder {
        public TextView descriptionView;
        public CheckBox checkBox;
    }

    /**
     * The group counterpart of ChildViewHolder, which also holds the optional description view.
     */
    public static class GroupViewHolder {
        public TextView nameView;
        public CheckBox checkBox;
        public TextView groupDescriptionView;
    }
}
