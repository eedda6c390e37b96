/*
 * Binds a list of competitions to rows of the competition_row layout. The constructor hands the
 * list to ArrayAdapter, which then supplies items by position through getItem. getView inflates a
 * row only when no recycled view is passed in, and caches the row's child views in a ViewHolder
 * kept as the view tag. Every field is then set or hidden on each call, so a reused row never
 * keeps values from the competition it showed before.
 */
package com.pelnenix.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelnenix.android.R;
import com.pelnenix.android.data.Competition;
import com.pelnenix.android.data.Constants;
import com.pelnenix.android.utils.Utils;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class CompetitionsAdapter extends ArrayAdapter<Competition> {

	/**
	 * Holds the row's child views so findViewById runs once per inflated row, not on every bind.
	 */
	private class ViewHolder {
		private TextView startDateMonth;
		private TextView startDateDay;
		private TextView startTime;
		private View startTimeIcon;
		private TextView name;
		private TextView days;
		private TextView priority;
		private TextView description;
		private TextView location;
		private View locationIcon;
	}

	private LayoutInflater inflater;
	
	public CompetitionsAdapter(Context context, List<Competition> competitions) {
		super(context, R.layout.competition_row, competitions);
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.competition_row, parent, false);
			holder.startDateMonth = (TextView) convertView.findViewById(R.id.competitionRowMonth);
			holder.startDateDay = (TextView) convertView.findViewById(R.id.competitionRowDayOfMonth);
			holder.startTime = (TextView) convertView.findViewById(R.id.competitionRowStartTime);
			holder.startTimeIcon = convertView.findViewById(R.id.competitionRowStartTimeIcon);
			holder.name = (TextView) convertView.findViewById(R.id.competitionRowName);
			holder.days = (TextView) convertView.findViewById(R.id.competitionRowDays);
			holder.priority = (TextView) convertView.findViewById(R.id.competitionRowPriority);
			holder.description = (TextView) convertView.findViewById(R.id.competitionRowDescription);
			holder.location = (TextView) convertView.findViewById(R.id.competitionRowLocation);
			holder.locationIcon = convertView.findViewById(R.id.competitionRowLocationIcon);
			// The tag is read back in the else branch whenever this row is recycled.
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		Competition competition = getItem(position);
		
		// A null name still sets empty text, because a recycled row would otherwise keep the
		// previous name.
		if (competition.getName() != null)
			holder.name.setText(competition.getName().toUpperCase());
		else
			holder.name.setText("");
		
		// A null or empty description is collapsed with GONE, so it takes no space in the row.
		if (competition.getDescription() != null && !competition.getDescription().equals("")) {
			holder.description.setText(competition.getDescription());
			holder.description.setVisibility(View.VISIBLE);
		} else
			holder.description.setVisibility(View.GONE);
			
		// The day count is inclusive. The start is truncated to midnight and the end is moved to
		// midnight of the following day. A competition from the 3rd to the 5th gives daysBetween =
		// 3, and one that starts and ends on the same day gives 1.
		DateTime startDate = new DateTime(competition.getStartDate()).withTimeAtStartOfDay();
		Days days = Days.daysBetween(startDate, new DateTime(competition.getEndDate()).plusDays(1).withTimeAtStartOfDay());
		// Plural form by replacing y: "1 day" stays as it is and "3 day" becomes "3 days".
		String daysString = Utils.format("%d day", days.getDays());
		if (days.getDays() > 1)
			daysString = daysString.replace("y", "ys");
		
		holder.days.setText(daysString);
		// Priority is 1-based. Priority 1 reads element 0, and a value outside 1 to the array
		// length throws ArrayIndexOutOfBoundsException.
		holder.priority.setText(Constants.COMPETITION_PRIORITY[competition.getPriority() - 1]);
		// Two-digit day of month, for example "05".
		holder.startDateDay.setText(startDate.toString("dd"));
		holder.startDateMonth.setText(Utils.getEngDateString("MMM", startDate, false, true));
		
		// Start time and its icon are shown or hidden together, and are hidden when the text is
		// null or empty.
		if (competition.getStartTime() != null && !competition.getStartTime().equals("")) {
			holder.startTime.setVisibility(View.VISIBLE);
			holder.startTimeIcon.setVisibility(View.VISIBLE);
			holder.startTime.setText(competition.getStartTime());
		} else {
			holder.startTime.setVisibility(View.GONE);
			holder.startTimeIcon.setVisibility(View.GONE);
		}

		// Location and its icon follow the same rule as the start time.
		if (competition.getLocation() != null && !competition.getLocation().equals("")) {
			holder.location.setVisibility(View.VISIBLE);
			holder.locationIcon.setVisibility(View.VISIBLE);
			holder.location.setText(competition.getLocation());
		} else {
			holder.location.setVisibility(View.GONE);
			holder.locationIcon.setVisibility(View.GONE);
		}

		return convertView;
	}
	
}
