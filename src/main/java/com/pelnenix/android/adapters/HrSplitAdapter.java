/*
 * Lists heart-rate splits, one row per split, with its time, heart-rate range and average heart
 * rate. Each row caches its text views in a ViewHolder. The split time is divided by 1000 and
 * formatted through Utils.getHMMSS.
 */
package com.pelnenix.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelnenix.android.R;
import com.pelnenix.android.data.Split;
import com.pelnenix.android.utils.Utils;

import java.util.List;

public class HrSplitAdapter extends ArrayAdapter<Split> {

    private LayoutInflater inflater;
    private final List<Split> mSplits;

    public HrSplitAdapter(Context context, List<Split> mSplits){
        super(context, R.layout.hr_split_row, mSplits);
        this.mSplits = mSplits;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.hr_split_row, parent, false);

            ViewHolder viewHolder =  new ViewHolder();
            viewHolder.timeView = (TextView) rowView.findViewById(R.id.hrSplitRowTime);
            viewHolder.rangeView = (TextView) rowView.findViewById(R.id.hrSplitRowRange);
            viewHolder.averageView = (TextView) rowView.findViewById(R.id.hrSplitRowAverage);
            rowView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();

        Split split = mSplits.get(position);

        // Rounds to the nearest whole unit before formatting, e.g. 61500 becomes 61.5 and then 62.
        holder.timeView.setText(Utils.getHMMSS((int) Math.round(split.getTime() / 1000.0)));

        // Heart rates below 20 show "---" in both heart columns, e.g. 0 or 19 gives dashes while
        // 20 shows the numbers.
        if (split.getHr() < 20){
            holder.rangeView.setText("---");
            holder.averageView.setText("---");
        }
        else {
            // Concatenating with an empty string turns the numeric average into text for setText.
            holder.averageView.setText("" + split.getHr());
            holder.rangeView.setText(split.getHeartRateRange());
        }

        return rowView;
    }

    private static class ViewHolder {
        public TextView timeView;
        public TextView rangeView;
        public TextView averageView;
    }
}
