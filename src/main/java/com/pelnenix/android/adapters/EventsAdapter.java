/*
 * Binds a list of events to rows of the event_row layout. The constructor hands the list to
 * ArrayAdapter, which then supplies items by position. getView inflates a row only when no
 * recycled view is passed in, and caches its child views in a ViewHolder kept as the view tag.
 * Every field is then set or hidden on each call, so a reused row never shows stale data.
 */
package com.pelnenix.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelnenix.android.R;
import com.pelnenix.android.data.Event;
import com.pelnenix.android.utils.Utils;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class EventsAdapter extends ArrayAdapter<Event> {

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
		private TextView description;
		private TextView location;
		private View locationIcon;
	}
	
	private LayoutInflater inflater;
	
	public EventsAdapter(Context context, List<Event> events) {
		super(context, R.layout.event_row, events);
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.event_row, parent, false);
			holder.startDateMonth = (TextView) convertView.findViewById(R.id.eventRowMonth);
			holder.startDateDay = (TextView) convertView.findViewById(R.id.eventRowDayOfMonth);
			holder.startTime = (TextView) convertView.findViewById(R.id.eventRowStartTime);
			holder.startTimeIcon = convertView.findViewById(R.id.eventRowStartTimeIcon);
			holder.name = (TextView) convertView.findViewById(R.id.eventRowName);
			holder.days = (TextView) convertView.findViewById(R.id.eventRowDays);
			holder.description = (TextView) convertView.findViewById(R.id.eventRowDescription);
			holder.location = (TextView) convertView.findViewById(R.id.eventRowLocation);
			holder.locationIcon = convertView.findViewById(R.id.eventRowLocationIcon);
			// The tag is read back in the else branch whenever this row is recycled.
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		Event event = getItem(position);
		
		// A null name still sets empty text, because a recycled row would otherwise keep the
		// previous name.
		if (event.getName() != null)
			holder.name.setText(event.getName().toUpperCase());
		else
			holder.name.setText("");
		
		// A null or empty description is collapsed with GONE, so it takes no space in the row.
		if (event.getDescription() != null && !event.getDescription().equals("")) {
			holder.description.setText(event.getDescription());
			holder.description.setVisibility(View.VISIBLE);
		} else
			holder.description.setVisibility(View.GONE);
			
		// The day count is inclusive. The start is truncated to midnight and the end is moved to
		// midnight of the following day, so an event from the 10th to the 11th gives 2 and a
		// same-day event gives 1.
		DateTime startDate = new DateTime(event.getStartDate()).withTimeAtStartOfDay();
		Days days = Days.daysBetween(startDate, new DateTime(event.getEndDate()).plusDays(1).withTimeAtStartOfDay());
		// "2 day" becomes "2 days"; a count of 1 keeps the singular.
		String daysString = Utils.format("%d day", days.getDays());
		if (days.getDays() > 1)
			daysString = daysString.replace("y", "ys");
		
		holder.days.setText(daysString);
		// Two-digit day of month, for example "09".
		holder.startDateDay.setText(startDate.toString("dd"));
		holder.startDateMonth.setText(Utils.getEngDateString("MMM", startDate, false, true));
		
		// Start time and its icon are shown or hidden together, and are hidden when the text is
		// null or empty.
		if (event.getStartTime() != null && !event.getStartTime().equals("")) {
			holder.startTime.setVisibility(View.VISIBLE);
			holder.startTimeIcon.setVisibility(View.VISIBLE);
			holder.startTime.setText(event.getStartTime());
		} else {
			holder.startTime.setVisibility(View.GONE);
			holder.startTimeIcon.setVisibility(View.GONE);
		}
		
		// Location and its icon follow the same show-or-hide rule as the start time.
		if (event.getLocation() != null && !event.getLocation().equals("")) {
			holder.location.setVisibility(View.VISIBLE);
			holder.locationIcon.setVisibility(View.VISIBLE);
			holder.location.setText(event.getLocation());
		} else {
			holder.location.setVisibility(View.GONE);
			holder.locationIcon.setVisibility(View.GONE);
		}

		return convertView;
	}
	
}
