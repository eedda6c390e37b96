/*
 * Shows a week's workout totals as pie charts in the header of an expandable list: duration,
 * distance and, for done workouts, time per heart rate zone. On view creation it reads the "type"
 * argument, wires pull to refresh and starts a SummaryPieLoader, which may download done or
 * planned workouts before loading the weekly summaries from the data controller. When the loader
 * finishes, init rebuilds the header's pie rows and sets a new list adapter. Each pie is built
 * from a PieItem list where the four largest activities get their own color and the rest are
 * merged into one slice, and an empty list yields a grey placeholder slice.
 */
package com.pelnenix.android.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;
import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.adapters.WeeklySummaryAdapter;
import com.pelnenix.android.data.Constants;
import com.pelnenix.android.data.LastUpdate;
import com.pelnenix.android.data.TrainingZone;
import com.pelnenix.android.data.WeeklySummary;
import com.pelnenix.android.library.utils.NetworkUtils;
import com.pelnenix.android.library.utils.UnitConversions;
import com.pelnenix.android.services.SyncService;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.utils.SyncUtils;
import com.pelnenix.android.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class WeeklySummaryPieFragment extends WeeklySummaryFragment implements PieGraph.OnSliceClickedListener, View.OnClickListener {

	/**
	 * Values of the "type" argument; they pick the row labels, whether the heart rate row appears,
	 * which downloads run, the loadWeeklySummary arguments and the adapter's plan flag.
	 */
	public static final int TYPE_DONE = 0;
	public static final int TYPE_PLAN = 1;

	/**
	 * Indices 0 to 3 color the four largest activities in sort order, and index 4 colors the
	 * merged slice for all remaining activities.
	 */
	private static final int[] DURATION_COLORS = {R.color.weekly_summary_duration_1, R.color.weekly_summary_duration_2, R.color.weekly_summary_duration_3, R.color.weekly_summary_duration_4, R.color.weekly_summary_duration_5};
	private static final int[] DISTANCE_COLORS = {R.color.weekly_summary_distance_1, R.color.weekly_summary_distance_2, R.color.weekly_summary_distance_3, R.color.weekly_summary_distance_4, R.color.weekly_summary_distance_5};

	private int mType;
	private App spl;
	/**
	 * Kept so later loads can rebuild the header that was already added to the list instead of
	 * adding a second one.
	 */
	private View mHeaderView;

	public static Fragment newInstance(Bundle args) {
		Fragment fragment = new WeeklySummaryPieFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Bundle.getInt returns 0 when the key is absent, which selects TYPE_DONE.
		mType = getArguments().getInt("type");
		spl = getApp();
		initViews();
		initDate();
		// The load starts last, after the refresh layout is wired, because its result is applied
		// to this fragment's views and the loader reads mDateTime.
		executeTask(getActivity(), Constants.UPDATE_LONG);
	}

	@Override
	public void executeTask(Context c, int updateInterval) {
		super.executeTask(c, updateInterval);
		// Each call starts a new loader; updateInterval is later passed to LastUpdate.shouldUpdate
		// to decide whether downloads run.
		Utils.execute(new SummaryPieLoader(c, updateInterval));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.weekly_summary_pie_fragment, container, false);
	}

	private void initViews() {
		mPullToRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
		mPullToRefreshLayout.setOnRefreshListener(this);
	}

	@Override
	public void onClick(PieGraph pieGraph, int index) {
		PieSlice slice = pieGraph.getSlice(index);
		// Placeholder slices for empty duration or distance pies have a null title, so tapping
		// them shows no toast.
		if (slice.getTitle() != null) {
			String msg = "";
			if(slice.getTitle().equals(PieItem.NOT_SET)) {
				msg = "Heart Rate zones not set";
			} else if(slice.getTitle() != null) {
				msg = slice.getTitle();
			}
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.weeklySummaryPieGraphRowLegendShowAllButton:
			handleShowAllClick(v);
			break;

		default:
			break;
		}
	}

	private void handleShowAllClick(View v) {
		TextView button = (TextView) v;
		// The button's tag is the pie label and the matching legend carries "legend:" plus that
		// label, both set in getPieGraphRow, so each row's label must differ from the others for
		// the lookup to find the right legend.
		String legendTag = "legend:" + v.getTag();
		View legend = getView().findViewById(R.id.weeklySummaryPieGraphContainer).findViewWithTag(legendTag);
		// Toggles between the two heights: from MATCH_PARENT it switches to WRAP_CONTENT with the
		// close icon and empty text, otherwise to MATCH_PARENT with "Show all" and the open icon.
		if (legend.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) {
			legend.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			button.setText("");
			button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expander_close_holo_light, 0);
		} else {
			legend.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			button.setText("Show all");
			button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expander_open_holo_light, 0);
		}
		legend.invalidate();
	}

	private void init(List<WeeklySummary> items) {
		ExpandableListView list = (ExpandableListView) getView().findViewById(R.id.weeklySummaryList);
		// The header is added only once. Later loads find the existing pie container through the
		// kept header view and rebuild it.
		if (list.getHeaderViewsCount() == 0) {
			mHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.weekly_summary_list_header, list, false);
			list.addHeaderView(initHeader(items, mHeaderView));
		} else
			initHeader(items, mHeaderView);
		// By this point initHeader has sorted items in place by descending duration, so the
		// adapter receives them in that order.
		list.setAdapter(new WeeklySummaryAdapter(getActivity(), items, mType == TYPE_PLAN));
	}

	private View initHeader(List<WeeklySummary> items, View headerView) {
		// Accumulates totals over all activities, e.g. durations of 3600 and 1800 give 5400, which
		// getHMM then formats for the first row.
		WeeklySummary summary = new WeeklySummary();
		for (WeeklySummary item : items) {
			summary.setDuration(summary.getDuration() + item.getDuration());
			summary.setDistance(summary.getDistance() + item.getDistance());
			summary.setCount(summary.getCount() + item.getCount());
		}
		LinearLayout container = (LinearLayout) headerView.findViewById(R.id.weeklySummaryPieGraphContainer);
		// Clearing first makes a reload replace the pie rows instead of appending to them.
		container.removeAllViews();

		String units = "km";
		double distance = UnitConversions.distanceMeterToKilometer(summary.getDistance());
		// Distance is shown in kilometers unless App.isImperial() is set, in which case it is
		// shown in miles with the unit "mi.".
		if (App.isImperial()) {
			distance = UnitConversions.distanceMeterToMile(summary.getDistance());
			units = "mi.";
		}
		String str = mType == TYPE_DONE ? "Done " : "Plan ";
		container.addView(getPieGraphRow(str + "duration", Utils.getHMM(summary.getDuration()), "h", getDurationPieItems(items)));
		// A copy is passed because getDistancePieItems removes zero-distance entries from its
		// list, and the adapter must still get every activity.
		container.addView(getPieGraphRow(str + "distance", App.DF1.format(distance), units, getDistancePieItems(new ArrayList<WeeklySummary>(items))));

		// Heart rate zones only for DONE workouts
		if (mType == TYPE_DONE) {
			Map<TrainingZone, Integer> zoneDurations = spl.getDataController().loadWeeklySummaryHeartRateZones(mDateTime);
			// A null value and unit hide the value layout, so this row shows only the label and
			// the pie.
			container.addView(getPieGraphRow("Heart Rate\nZones", null, null, getHeartRateZoneItems(zoneDurations)));
		}
		initTotalWorkouts(summary, headerView);
		return headerView;
	}

	private void initTotalWorkouts(WeeklySummary summary, View headerView) {
		((TextView) headerView.findViewById(R.id.weeklySummaryTotalWorkouts)).setText(String.valueOf(summary.getCount()));
		((TextView) headerView.findViewById(R.id.weeklySummaryTotalWorkoutsLabel)).setText(Utils.getPlural(summary.getCount(), "workout").toUpperCase());
	}

	/**
	 * Zones with zero duration are skipped, and slice order follows the map's iteration order.
	 */
	private List<PieItem> getHeartRateZoneItems(Map<TrainingZone, Integer> summary) {
		List<PieItem> items = new ArrayList<PieItem>();
		for (TrainingZone zone : summary.keySet()) {
			int duration = summary.get(zone);
			if (duration != 0) {
				// A zone's hex color string is used with a "#" prefix; when it is null, the zone's
				// color resource is used instead.
				int color = zone.getColor() == null ? getResources().getColor(zone.getColorRes()) : Color.parseColor("#" + zone.getColor());
				items.add(new PieItem(duration, getZoneLabel(duration, zone.getName()), color));
			}
		}
		// With no zone time at all, a single NOT_SET placeholder is added, which onClick turns
		// into the "zones not set" message.
		if (items.isEmpty())
			items.add(new PieItem(PieItem.NOT_SET));
		return items;
	}

	private String getZoneLabel(int duration, String zoneName) {
		// Produces the zone name followed by its getHMM duration and " h" in parentheses.
		return Utils.format("%s (%s h)", zoneName, Utils.getHMM(duration));
	}

	private List<PieItem> getDurationPieItems(List<WeeklySummary> items) {
		// Sorts the caller's list in place, largest duration first. For durations 50, 40, 30, 20,
		// 10 and 5, the first four get their own slices, and the last two merge into one slice of
		// value 15 labelled "E, F".
		Collections.sort(items, new DurationComparator());
		List<PieItem> pieItems = new ArrayList<PieItem>();
		StringBuilder onOtherItem = new StringBuilder();
		int onOtherValue = 0;

		for (int count = 0; count < items.size(); count++) {
			WeeklySummary item = items.get(count);
			if (count < 4) {
				pieItems.add(new PieItem(item.getDuration(), item.getActivity(), getResources().getColor(DURATION_COLORS[count])));
			} else {
				onOtherValue += item.getDuration();
				onOtherItem.append(item.getActivity());
				// Names are joined by ", " because getPieGraphRow splits labels on commas, which
				// gives each merged activity its own legend row in the shared color.
				if (count != items.size() - 1)
					onOtherItem.append(", ");
			}
		}
		// The merged slice is added only when the remaining activities have a nonzero total.
		if (onOtherValue != 0)
			pieItems.add(new PieItem(onOtherValue, onOtherItem.toString(), getResources().getColor(DURATION_COLORS[4])));
		// Only an empty input reaches this, and it yields one grey placeholder with a null label.
		if (pieItems.isEmpty())
			pieItems.add(new PieItem(null));
		return pieItems;
	}

	private List<PieItem> getDistancePieItems(List<WeeklySummary> items) {
		// Dropping zero-distance activities keeps them out of the four named slices and the
		// legend.
		Iterator<WeeklySummary> iterator = items.iterator();
		while(iterator.hasNext()) {
			WeeklySummary item =  iterator.next();
			if(item.getDistance() == 0.0) {
				iterator.remove();
			}
		}
		Collections.sort(items, new DistanceComparator());
		List<PieItem> pieItems = new ArrayList<PieItem>();
		StringBuilder onOtherItem = new StringBuilder();
		int onOtherValue = 0;
		for (int count = 0; count < items.size(); count++) {
			WeeklySummary item = items.get(count);
			if (count < 4) {
				// Distances are truncated to int for slice values, so 1234.7 becomes 1234.
				pieItems.add(new PieItem((int) item.getDistance(), item.getActivity(), getResources().getColor(DISTANCE_COLORS[count])));
			} else {
				onOtherValue += (int) item.getDistance();
				onOtherItem.append(item.getActivity());
				if (count != items.size() - 1)
					onOtherItem.append(", ");
			}
		}
		if (onOtherValue != 0)
			pieItems.add(new PieItem(onOtherValue, onOtherItem.toString(), getResources().getColor(DISTANCE_COLORS[4])));
		if (pieItems.isEmpty())
			pieItems.add(new PieItem(null));
		return pieItems;
	}

	/**
	 * Builds one label, value and pie row. Placeholder items draw a grey slice without a legend,
	 * and every other item adds one legend row per comma-separated part of its label.
	 */
	private View getPieGraphRow(String pieLabel, String pieValue, String pieUnits, List<PieItem> pieItems) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View row = inflater.inflate(R.layout.weekly_summary_piegraph_row, null, false);
		((TextView) row.findViewById(R.id.weeklySummaryPieGraphRowPieLabel)).setText(pieLabel);

		if (pieValue == null) {
			row.findViewById(R.id.weeklySummaryPieGraphRowPieValueLayout).setVisibility(View.GONE);
		} else {
			((TextView) row.findViewById(R.id.weeklySummaryPieGraphRowPieUnits)).setText(pieUnits);
			((TextView) row.findViewById(R.id.weeklySummaryPieGraphRowPieValue)).setText(pieValue);
		}
		LinearLayout legendContainer = (LinearLayout) row.findViewById(R.id.weeklySummaryPieGraphRowLegendContainer);
		PieGraph pieGraph = (PieGraph) row.findViewById(R.id.weeklySummaryPieGraphRowPie);
		// The dimension is truncated to whole pixels for setThickness.
		int stroke_width = (int) getResources().getDimension(R.dimen.piegraph_stroke_width);
		pieGraph.setThickness(stroke_width);
		pieGraph.setOnSliceClickedListener(this);
		for (PieItem item : pieItems) {
			if (item.empty) {
				addEmptySlice(pieGraph, item.label);
			} else {
				addPieSlice(pieGraph, item);
				String[] legendRows = item.label.split(",");
				for (String str : legendRows) {
					legendContainer.addView(getLegendRow(legendContainer, inflater, item.color, str));
				}
			}
		}
		// More than four items means a merged slice or more than four zones exist, so the legend
		// gets the tag and the show all toggle is wired; otherwise the button is hidden.
		if (pieItems.size() > 4) {
			row.findViewById(R.id.weeklySummaryPieGraphRowLegend).setTag("legend:" + pieLabel);
			row.findViewById(R.id.weeklySummaryPieGraphRowLegendShowAllButton).setTag(pieLabel);
			row.findViewById(R.id.weeklySummaryPieGraphRowLegendShowAllButton).setOnClickListener(this);
		} else {
			row.findViewById(R.id.weeklySummaryPieGraphRowLegendShowAllButton).setVisibility(View.GONE);
		}
		return row;
	}

	private View getLegendRow(LinearLayout container, LayoutInflater inflater, int color, String text) {
		View row = inflater.inflate(R.layout.piegraph_legend_row, container, false);
		((ImageView) row.findViewById(R.id.pieGraphLegendRowColor)).setImageDrawable(new ColorDrawable(color));
		((TextView) row.findViewById(R.id.pieGraphLegendRowLabel)).setText(text);
		return row;
	}

	private void addPieSlice(PieGraph pieGraph, PieItem pieItem) {
		// A zero-value item gets no slice, but its legend rows are still added by getPieGraphRow.
		if (pieItem.value != 0) {
			PieSlice slice = new PieSlice();
			slice.setColor(pieItem.color);
			slice.setValue(pieItem.value);
			slice.setTitle(pieItem.label);
			pieGraph.addSlice(slice);
		}
	}

	private void addEmptySlice(PieGraph pieGraph, String label) {
		PieSlice slice = new PieSlice();
		slice.setColor(getResources().getColor(R.color.grey_shade_2));
		slice.setTitle(label);
		// A placeholder is the only item in its list, so this value fills the whole ring
		// regardless of its size.
		slice.setValue(100);
		pieGraph.addSlice(slice);
	}

	/**
	 * Holds one slice's value, label and color. The label-only constructor marks a placeholder,
	 * leaving value and color at 0.
	 */
	private class PieItem {

		public static final String NOT_SET = "not_set";

		public int value;
		public String label;
		public int color;
		public boolean empty;

		private PieItem(int value, String label, int color) {
			super();
			this.value = value;
			this.label = label;
			this.color = color;
		}

		private PieItem(String label) {
			super();
			this.label = label;
			this.empty = true;
		}
	}

	private class DurationComparator implements Comparator<WeeklySummary> {
		@Override
		public int compare(WeeklySummary lhs, WeeklySummary rhs) {
			// Orders summaries from largest to smallest duration.
			return rhs.getDuration() - lhs.getDuration();
		}
	}

	private class DistanceComparator implements Comparator<WeeklySummary> {
		@Override
		public int compare(WeeklySummary lhs, WeeklySummary rhs) {
			// The difference is cast to int, so distances less than one apart compare equal; for
			// example, 1000.4 against 1000.9 gives -0.5, which becomes 0.
			return (int) (rhs.getDistance() - lhs.getDistance());
		}
	}

	private class SummaryPieLoader extends WeeklySummaryLoader<Void, Void, List<WeeklySummary>> {

		private SummaryPieLoader(Context c, int updateInterval) {
			super(c, updateInterval);
		}

		@Override
		protected List<WeeklySummary> doInBackground(Void... params) {
			// Read once and passed to every download in this run.
			final int userId = PrefUtils.getUserId(context);
			final String agreement = PrefUtils.getAgreement(context);
			if(mType == TYPE_DONE){
				downloadDone(mDateTime, userId, agreement);
				// For any day but Monday, data for the current moment is fetched as well as for
				// mDateTime.
				if(mDateTime.getDayOfWeek() != DateTimeConstants.MONDAY) {
					downloadDone(DateTime.now(), userId, agreement);
				}
				return spl.getDataController().loadWeeklySummary(mDateTime, 0, 1);
			}else if(mType == TYPE_PLAN) {
				downloadPlan(mDateTime, userId, agreement);
				if(mDateTime.getDayOfWeek() != DateTimeConstants.MONDAY) {
					downloadPlan(DateTime.now(), userId, agreement);
				}
				return spl.getDataController().loadWeeklySummary(mDateTime, 3, 2);
			}
			// Any other type returns null without loading.
			return null;
		}

		private void downloadPlan(DateTime d, int userId, String agreement){
			final LastUpdate lastUpdate = spl.getDataController().loadLastUpdate(LastUpdate.PLANNED_WORKOUTS, d);
			// Downloads only when the network is available and shouldUpdate accepts
			// updateInterval. publishProgress runs first, and the LastUpdate record is saved after
			// the download.
			if(NetworkUtils.isNetworkAvailable(context)
					&& lastUpdate.shouldUpdate(updateInterval)) {
				publishProgress();
				SyncUtils.downloadPlannedWorkouts(context, d, userId, agreement);
				spl.getDataController().addOrUpdateLastUpdateToDatabase(lastUpdate);
			}
		}

		private void downloadDone(DateTime d, int userId, String agreement) {
			LastUpdate lastUpdate = spl.getDataController().loadLastUpdate(LastUpdate.DONE_WORKOUTS, d);
			if(NetworkUtils.isNetworkAvailable(context)
					&& lastUpdate.shouldUpdate(updateInterval)) {
				publishProgress();
				// Workouts are synced through SyncService before the done workouts for the date
				// are downloaded.
				SyncService.syncWorkouts(context, userId, agreement);
				SyncUtils.downloadDoneWorkouts(context, d, userId, agreement);
				spl.getDataController().addOrUpdateLastUpdateToDatabase(lastUpdate);
			}
		}

		@Override
		protected void onPostExecute(List<WeeklySummary> weeklySummaries) {
			super.onPostExecute(weeklySummaries);
			// init reads getView(), so it runs only while isAlive is set.
			if(isAlive)
				init(weeklySummaries);
		}
	}

}
