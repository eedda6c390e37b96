/*
 * Shows one card per diary date, with done and planned workout bars and six status icons, and
 * starts the matching activity when part of a card is tapped. Items live both in the date-keyed
 * map passed in and in ArrayAdapter's own list built from the map's values, and set keeps the two
 * in step. The adapter is its own click and long-click listener. onClick climbs to the row root to
 * read the ViewHolder's date and passes it to the started activity. With a single map entry the
 * adapter runs in day mode: the week selector is hidden and each workout cell becomes tappable.
 */
package com.pelnenix.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.android.R;
import com.pelnenix.android.activities.CompetitionsActivity;
import com.pelnenix.android.activities.DailyMetricsActivity;
import com.pelnenix.android.activities.DailyNoteActivity;
import com.pelnenix.android.activities.DiaryWeekActivity;
import com.pelnenix.android.activities.EventsActivity;
import com.pelnenix.android.activities.HealthProblemsActivity;
import com.pelnenix.android.activities.PlanSummaryActivity;
import com.pelnenix.android.activities.TestResultsActivity;
import com.pelnenix.android.activities.WorkoutSummaryActivity;
import com.pelnenix.android.data.DiaryItem;
import com.pelnenix.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public class DiaryAdapter extends ArrayAdapter<DiaryItem> implements View.OnClickListener, View.OnLongClickListener {
	
	/**
	 * The four menu arrays share one index. MENU_VIEWS[i] is the icon view whose image is
	 * MENU_DEFAULT[i] or MENU_SET[i] and whose long-press title is MENU_TITLES[i]. The order must
	 * also match the set array built in getView.
	 */
	private static final int MENU_VIEWS[] = {R.id.diaryRowDailyMetrics, R.id.diaryRowDailyNote, R.id.diaryRowHealthProblem,
												R.id.diaryRowEvent, R.id.diaryRowCompetition, R.id.diaryRowTestResult};
	private static final int MENU_DEFAULT[] = {R.drawable.ic_daily_metrics, R.drawable.ic_daily_note, R.drawable.ic_health_problem,
												R.drawable.ic_event, R.drawable.ic_competition, R.drawable.ic_test_result};
	private static final int MENU_SET[] = {R.drawable.ic_daily_metrics_set, R.drawable.ic_daily_note_set, R.drawable.ic_health_problem_set,
												R.drawable.ic_event_set, R.drawable.ic_competition_set, R.drawable.ic_test_result_set};
	private static final String[] MENU_TITLES = {"Daily Metrics", "Daily Note", "Health Problems", "Events", "Competitions", "Test results"};
	
	/**
	 * date is the row's current diary date. It is rewritten on each bind and is the value onClick
	 * sends to the started activity.
	 */
	private class ViewHolder {
		private String date;
		private TextView dayOfWeek;
		private TextView dayOfMonth;
		private TextView doneDuration;
		private TextView planDuration;
		private LinearLayout doneContainer;
		private LinearLayout planContainer;
		private List<ImageView> menu;
		private View selector;
	}
	
	private LayoutInflater inflater;
	/**
	 * Date-keyed items that back get, set, values and keySet, while ArrayAdapter's list, in the
	 * map's value order, decides row positions.
	 */
	private Map<String, DiaryItem> items;
	private int blue;
	private int grey;
	/**
	 * True when the adapter was built with exactly one item. It is fixed at construction, so later
	 * set calls never change it.
	 */
	private boolean day;
	
	public DiaryAdapter(Context context, Map<String, DiaryItem> items) {
		super(context, R.layout.diary_fragment_row, new ArrayList<DiaryItem>(items.values()));
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.blue = context.getResources().getColor(R.color.holo_blue_dark);
		this.grey = context.getResources().getColor(R.color.grey_shade_5);
		this.day = items.size() == 1;
	}
	
	public DiaryItem get(String date) {
		return items.get(date);
	}
	
	/**
	 * The old object must be taken from the map and removed from the adapter list before put
	 * overwrites it. The new item is appended, so its row position can move to the end.
	 */
	public void set(String date, DiaryItem item) {
		remove(items.get(date));
		add(item);
		items.put(date, item);
		notifyDataSetChanged();
	}
	
	/**
	 * Returns a new list, so changes to it do not touch the map.
	 */
	public List<DiaryItem> values() {
		return new ArrayList<DiaryItem>(items.values());
	}
	
	/**
	 * Returns the map's live key view, so removing keys through it removes entries from the map.
	 */
	public Set<String> keySet() {
		return items.keySet();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		DiaryItem item = getItem(position);
		
		// Status flags in MENU_VIEWS order, used below to choose the set or default icon for each
		// position.
		boolean set[] = new boolean[] {item.hasDailyMetrics(), item.hasDailyNote(), item.hasHealthProblem(), 
										item.hasEvents(), item.hasCompetitions(), item.hasTestResults()};
		
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.diary_fragment_row, parent, false);
			holder.date = item.getDate();
			holder.menu = new ArrayList<ImageView>();
			holder.doneDuration = (TextView) convertView.findViewById(R.id.diaryRowDoneDuration);
			holder.planDuration = (TextView) convertView.findViewById(R.id.diaryRowPlanDuration);
			holder.doneContainer = (LinearLayout) convertView.findViewById(R.id.diaryRowDoneLayout);
			holder.planContainer = (LinearLayout) convertView.findViewById(R.id.diaryRowPlanLayout);
			holder.dayOfWeek = (TextView) convertView.findViewById(R.id.diaryRowDayOfWeek);
			holder.dayOfMonth = (TextView) convertView.findViewById(R.id.diaryRowDayOfMonth);
			holder.selector = convertView.findViewById(R.id.diaryRowSelector);
			
			// Listeners are attached once per inflated row, and each icon is routed to this
			// adapter's onClick and onLongClick.
			for (int id : MENU_VIEWS) {
				ImageView menu = (ImageView) convertView.findViewById(id);
				menu.setOnClickListener(this);
				menu.setOnLongClickListener(this);
				holder.menu.add(menu);
			}
			
			// Only multi-day lists make the selector clickable; in day mode it is removed from the
			// layout.
			if (!day)
				holder.selector.setOnClickListener(this);
			else
				holder.selector.setVisibility(View.GONE);
			
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		
		// Reassigned on every bind because a recycled row may have shown another date.
		holder.date = item.getDate();
		DateTime date = new DateTime(item.getDate());
		holder.dayOfMonth.setText(date.toString("dd"));
		holder.dayOfWeek.setText(Utils.getEngDateString("EEE", date).toUpperCase());
		
		// Today is detected by comparing text, so the highlight appears only when getDate returns
		// the yyyy-MM-dd form.
		if (item.getDate().equals(DateTime.now().toString("yyyy-MM-dd"))) {
			holder.dayOfMonth.setTextColor(blue);
			holder.dayOfWeek.setTextColor(blue);
		} else {
			holder.dayOfMonth.setTextColor(grey);
			holder.dayOfWeek.setTextColor(grey);
		}
		
		holder.doneDuration.setText(Utils.getHMM(item.getDoneDuration()));
		holder.planDuration.setText(Utils.getHMM(item.getPlanDuration()));
		
		// Changing layout params in place needs requestLayout for the new width to take effect.
		holder.doneContainer.getLayoutParams().width = item.getDoneBarWidth();
		holder.doneContainer.requestLayout();
		holder.planContainer.getLayoutParams().width = item.getPlanBarWidth();
		holder.planContainer.requestLayout();
		
		// A zero total hides the bar with INVISIBLE, so it keeps its space. Otherwise the cells
		// left from a recycled row are cleared before one cell is added per done workout.
		if (item.getDoneDuration() == 0)
			holder.doneContainer.setVisibility(View.INVISIBLE);
		else {
			holder.doneContainer.setVisibility(View.VISIBLE);
			holder.doneContainer.removeAllViews();
			for (int i=0; i<item.getDoneCount(); i++) {
				holder.doneContainer.addView(getDoneRow(holder.doneContainer, item, i, item.getDoneIcon(i), item.getDoneDuration(i)));
			}
		}
		
		// The plan bar follows the same rule as the done bar, using the plan counts and durations.
		if (item.getPlanDuration() == 0)
			holder.planContainer.setVisibility(View.INVISIBLE);
		else {
			holder.planContainer.setVisibility(View.VISIBLE);
			holder.planContainer.removeAllViews();
			for (int i=0; i<item.getPlanCount(); i++) {
				holder.planContainer.addView(getPlanRow(holder.planContainer, item, i, item.getPlanIcon(i), item.getPlanDuration(i)));
			}
		}
		
		// The icon image at each position depends on whether that kind of entry exists for the
		// date.
		for (int i=0; i<set.length; i++) {
			holder.menu.get(i).setImageResource(set[i] ? MENU_SET[i] : MENU_DEFAULT[i]);
		}
		
		// Day mode uses the card background without margins.
		convertView.setBackgroundResource(day ? R.drawable.card_no_margins : R.drawable.card);
		
		return convertView;
	}
	
	/**
	 * Builds one done-workout cell whose width is its share of the done bar. The icon is drawn,
	 * tinted white, only when the cell is wider than 25 dp, so narrow cells stay plain. In day
	 * mode the cell is tagged "done:<id>" for onClick to parse.
	 */
	private View getDoneRow(ViewGroup container, DiaryItem item, int position, int iconRes, int duration) {
		View cell = inflater.inflate(R.layout.diary_workout_item, container, false);
		ImageView icon = (ImageView) cell.findViewById(R.id.diaryWorkoutItem);
		
		int width = getWorkoutItemWidth(item.getDoneBarWidth(), item.getDoneDuration(), duration);
		
		if (width > Utils.convertDpToPx(25, getContext())) {
			icon.setImageResource(iconRes);
			icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		}
		
		cell.findViewById(R.id.diaryWorkoutItemLayout).setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
		
		if (day) {
			cell.setTag("done:" + item.getDoneId(position));
			cell.setOnClickListener(this);
		}
		
		return cell;
	}
	
	/**
	 * Same as getDoneRow, but for planned workouts: a plan background, a grey tint, and a
	 * "plan:<id>" tag in day mode.
	 */
	private View getPlanRow(ViewGroup container, DiaryItem item, int position, int iconRes, int duration) {
		View cell = inflater.inflate(R.layout.diary_workout_item, container, false);
		ImageView icon = (ImageView) cell.findViewById(R.id.diaryWorkoutItem);
		icon.setBackgroundResource(R.drawable.plan_bar_bg);

		int width = getWorkoutItemWidth(item.getPlanBarWidth(), item.getPlanDuration(), duration);
		
		if (width > Utils.convertDpToPx(25, getContext())) {
			icon.setImageResource(iconRes);
			icon.setColorFilter(getContext().getResources().getColor(R.color.grey_shade_5), PorterDuff.Mode.SRC_IN);
		}
		
		cell.findViewById(R.id.diaryWorkoutItemLayout).setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
		
		if (day) {
			cell.setTag("plan:" + item.getPlanId(position));
			cell.setOnClickListener(this);
		}
		
		return cell;
	}
	
	/**
	 * Splits maxWidth in proportion to duration. With a 300 px bar, a total of 120 and a duration
	 * of 40: 40 * 300 / 120 = 100 px. The int division already truncates, and a zero total returns
	 * 0 instead of dividing by zero.
	 */
	private int getWorkoutItemWidth(int maxWidth, int totalDuration, int duration) {
		return totalDuration == 0 ? 0 : (int) Math.floor(duration * maxWidth / totalDuration);
	}
	
	/* LISTENERS */
	
	@Override
	public boolean onLongClick(View v) {
		// Shows the title for a long-pressed menu icon and returns true to consume the press. Any
		// other view returns false, so the press is not consumed.
		for (int i=0; i<MENU_VIEWS.length; i++) {
			if (v.getId() == MENU_VIEWS[i]) {
				Toast.makeText(getContext(), MENU_TITLES[i], Toast.LENGTH_SHORT).show();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Every clickable view sits inside a row whose root carries the ViewHolder, which supplies
		// the date sent below.
		ViewHolder holder = (ViewHolder) getParentView(v).getTag();
		Intent intent = null;
		
		switch(v.getId()) {
		case R.id.diaryRowDailyMetrics:
			intent = new Intent(getContext(), DailyMetricsActivity.class);
			break;
		case R.id.diaryRowDailyNote:
			intent = new Intent(getContext(), DailyNoteActivity.class);
			break;
		case R.id.diaryRowHealthProblem:
			intent = new Intent(getContext(), HealthProblemsActivity.class);
			break;
		case R.id.diaryRowEvent:
			intent = new Intent(getContext(), EventsActivity.class);
			break;
		case R.id.diaryRowCompetition:
			intent = new Intent(getContext(), CompetitionsActivity.class);
			break;
		case R.id.diaryRowTestResult:
			intent = new Intent(getContext(), TestResultsActivity.class);
			break;
		case R.id.diaryRowSelector:
			intent = new Intent(getContext(), DiaryWeekActivity.class);
			break;
		case R.id.diaryWorkoutItemLayout:
			// Workout cell tags have the form kind:id. The kind picks the summary screen, and the
			// id part becomes the workoutId extra.
			String[] tag = ((String) v.getTag()).split(":");
			if ("plan".equals(tag[0]))
				intent = new Intent(getContext(), PlanSummaryActivity.class);
			else if ("done".equals(tag[0]))
				intent = new Intent(getContext(), WorkoutSummaryActivity.class);
			if (intent != null)
				intent.putExtra("workoutId", Utils.parseLong(tag[1], 0L));
			break;
		}
		
		// Views with no matching case leave intent null and start nothing.
		if (intent != null) {
			intent.putExtra("openFrom", "open_from_diary");
			intent.putExtra("date", holder.date);
			getContext().startActivity(intent);
		}
	}
	
	/**
	 * Walks up the parent chain recursively until it reaches the view whose id is diaryRowRoot.
	 */
	private View getParentView(View v) {
		if (v.getId() != R.id.diaryRowRoot)
			return getParentView((View) v.getParent());
		else
			return v;
	}

}
