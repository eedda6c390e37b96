/*
 * Renders a list of exercise categories, one row per category, showing the name in upper case and
 * the description below it. Rows are recycled through a ViewHolder stored in the row's tag, so
 * view lookups happen only on first inflation. A missing name or description is shown as empty
 * text so that recycled rows do not keep stale values.
 */
package com.pelnenix.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelnenix.android.R;
import com.pelnenix.android.data.ExerciseCategory;

import java.util.ArrayList;

public class ExerciseCategoryAdapter extends ArrayAdapter<ExerciseCategory> {

    /**
     * The same list that is handed to ArrayAdapter; getView reads from it directly by position.
     */
    private ArrayList<ExerciseCategory> mCategories;
    private LayoutInflater inflater;

    public ExerciseCategoryAdapter(Context context, ArrayList<ExerciseCategory> categories) {
        super(context, R.layout.exercise_category_choose_row, categories);
        mCategories = categories;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.exercise_category_choose_row, parent, false);

            ViewHolder viewHolder =  new ViewHolder();
            viewHolder.nameView = (TextView) rowView.findViewById(R.id.exerciseCategoryChooseName);
            viewHolder.descriptionView = (TextView) rowView.findViewById(R.id.exerciseCategoryChooseDescription);
            rowView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();

        ExerciseCategory category = mCategories.get(position);

        if (category.getName() != null){
            // The no-argument toUpperCase uses the default locale, e.g. "Legs" is shown as "LEGS".
            holder.nameView.setText(category.getName().toUpperCase());
        } else {
            holder.nameView.setText("");
        }

        if (category.getDescription() != null){
            holder.descriptionView.setText(category.getDescription());

        } else {
            holder.descriptionView.setText("");
        }

        return rowView;
    }

    private static class ViewHolder {
        public TextView nameView;
        public TextView descriptionView;

    }
}
