/*
 * Lists health problems, with a description and a from/till date range in each row. Each row
 * caches its views in a ViewHolder tag on first inflation, and they are refilled on every bind.
 * Start and end values are wrapped in Joda DateTime and formatted through Utils.getDateFormatted.
 * A problem with no end date is shown as ongoing.
 */
package com.pelnenix.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelnenix.android.R;
import com.pelnenix.android.data.HealthProblem;
import com.pelnenix.android.utils.Utils;

import java.util.List;

import org.joda.time.DateTime;

public class HealthProblemsAdapter extends ArrayAdapter<HealthProblem> {

    private LayoutInflater inflater;

    public HealthProblemsAdapter(Context context, List<HealthProblem> healthProblems) {
        super(context, R.layout.health_problem_row, healthProblems);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // A holder is created only for a freshly inflated row; recycled rows reuse the one
            // stored in their tag.
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.health_problem_row, parent, false);
            holder.fromDate = (TextView) convertView.findViewById(R.id.healthProblemRowFromDate);
            holder.tillDate = (TextView) convertView.findViewById(R.id.healthProblemRowTillDate);
            holder.description = (TextView) convertView.findViewById(R.id.healthProblemRowDescription);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HealthProblem healthProblem = getItem(position);
        DateTime startDate = new DateTime(healthProblem.getStartDate());

        holder.description.setText(healthProblem.getDescription());

        holder.fromDate.setText(Utils.getDateFormatted(startDate));

        // A null end date means the problem has not ended, so the till column shows the literal
        // "Ongoing" instead of a date.
        if (healthProblem.getEndDate() != null){
            DateTime endDate = new DateTime(healthProblem.getEndDate());

            holder.tillDate.setText(Utils.getDateFormatted(endDate));
        } else {
            holder.tillDate.setText("Ongoing");
        }

        return convertView;
    }

    /**
     * Non-static holder that caches the three text views of one row.
     */
    private class ViewHolder {
        private TextView description;
        private TextView fromDate;
        private TextView tillDate;
    }

}
