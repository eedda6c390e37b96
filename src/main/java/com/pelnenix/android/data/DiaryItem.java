/*
 * Summarises one diary day for display: stored totals and bar widths, flags for the other record
 * kinds present that day, and that day's workouts split into done and planned lists. Each workout
 * is reduced to an id, an icon and a duration when added. The lists are created on first add, so
 * callers read a count before reading by position. The position readers for duration and icon fall
 * back to 0 or a default icon past the end, while the id readers do not.
 */
package com.pelnenix.android.data;

import com.pelnenix.android.R;
import com.pelnenix.android.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DiaryItem implements Serializable {
	
	private static final long serialVersionUID = 8925466306790109088L;

	public static enum Type {
		WORKOUTS,
		DAILY_METRICS,
		DAILY_NOTES,
		HEALTH_PROBLEMS,
		EVENTS,
		COMPETITIONS,
		TEST_RESULTS,
		;
	}

	/**
	 * The totals are set only from outside; addDone and addPlan never change them, so they can
	 * differ from the sum of the listed durations.
	 */
	private int doneDuration;
	private int planDuration;
	private String date;
	/**
	 * maxDuration and both bar widths are only stored here; nothing in this class derives them.
	 */
	private int maxDuration;
	private int doneBarWidth;
	private int planBarWidth;
	
	private boolean hasDailyMetrics;
	private boolean hasDailyNote;
	private boolean hasHealthProblem;
	private boolean hasEvents;
	private boolean hasCompetitions;
	private boolean hasTestResults;
	
	/**
	 * Both lists stay null until the first addDone or addPlan.
	 */
	private List<DiaryWorkoutItem> done;
	private List<DiaryWorkoutItem> plans;
	
	/**
	 * Empties the lists in place and leaves totals, bar widths and flags untouched, so counts drop
	 * to 0 while the day's other data stays.
	 */
	public void clearWorkouts() {
		if (done != null) {
			done.clear();
		}
		
		if (plans != null) {
			plans.clear();
		}
	}
	
	public void addDone(Workout workout) {
		if (done == null) {
			done = new ArrayList<DiaryItem.DiaryWorkoutItem>();
		}
		done.add(new DiaryWorkoutItem(workout));
	}
	
	public void addPlan(Workout workout) {
		if (plans == null) {
			plans = new ArrayList<DiaryItem.DiaryWorkoutItem>();
		}
		plans.add(new DiaryWorkoutItem(workout));
	}
	
	/**
	 * Safe before any add, since a null list counts as 0.
	 */
	public int getDoneCount() {
		return done == null ? 0 : done.size();
	}
	
	public int getPlanCount() {
		return plans == null ? 0 : plans.size();
	}
	
	/**
	 * A position at or past the end returns 0, but the list must already exist, so call this only
	 * when getDoneCount() is above 0.
	 */
	public int getDoneDuration(int position) {
		return position >= done.size() ? 0 : done.get(position).duration;
	}
	
	public int getPlanDuration(int position) {
		return position >= plans.size() ? 0 : plans.get(position).duration;
	}
	
	/**
	 * A position at or past the end falls back to R.drawable.aerobics.
	 */
	public int getDoneIcon(int position) {
		return position >= done.size() ? R.drawable.aerobics : done.get(position).activityIcon;
	}
	
	public int getPlanIcon(int position) {
		return position >= plans.size() ? R.drawable.aerobics : plans.get(position).activityIcon;
	}

	/**
	 * Has no fallback: the position must be below getDoneCount().
	 */
	public long getDoneId(int position) {
		return done.get(position).workoutId;
	}
	
	public long getPlanId(int position) {
		return plans.get(position).workoutId;
	}
	
	/**
	 * The plan duration comes before the done duration here; the date-only constructor leaves both
	 * at 0.
	 */
	public DiaryItem(int planDuration, int doneDuration, String date) {
		this.doneDuration = doneDuration;
		this.planDuration = planDuration;
		this.date = date;
	}

	public DiaryItem(String date) {
		this.date = date;
	}

	public int getDoneDuration() {
		return doneDuration;
	}

	public void setDoneDuration(int doneDuration) {
		this.doneDuration = doneDuration;
	}

	public int getPlanDuration() {
		return planDuration;
	}

	public void setPlanDuration(int planDuration) {
		this.planDuration = planDuration;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
	
	public int getDoneBarWidth() {
		return doneBarWidth;
	}

	public void setDoneBarWidth(int doneBarWidth) {
		this.doneBarWidth = doneBarWidth;
	}

	public int getPlanBarWidth() {
		return planBarWidth;
	}

	public void setPlanBarWidth(int planBarWidth) {
		this.planBarWidth = planBarWidth;
	}

	public int getMaxDuration() {
		return maxDuration;
	}

	public void setMaxDuration(int maxDuration) {
		this.maxDuration = maxDuration;
	}

	public boolean hasDailyMetrics() {
		return hasDailyMetrics;
	}

	public void setHasDailyMetrics(boolean hasDailyMetrics) {
		this.hasDailyMetrics = hasDailyMetrics;
	}

	public boolean hasDailyNote() {
		return hasDailyNote;
	}

	public void setHasDailyNote(boolean hasDailyNote) {
		this.hasDailyNote = hasDailyNote;
	}
	
	public boolean hasHealthProblem() {
		return hasHealthProblem;
	}

	public void setHasHealthProblem(boolean hasHealthProblem) {
		this.hasHealthProblem = hasHealthProblem;
	}

	public boolean hasEvents() {
		return hasEvents;
	}

	public void setHasEvents(boolean hasEvents) {
		this.hasEvents = hasEvents;
	}

	public boolean hasCompetitions() {
		return hasCompetitions;
	}

	public void setHasCompetitions(boolean hasCompetition) {
		this.hasCompetitions = hasCompetition;
	}
	
	public boolean hasTestResults() {
		return hasTestResults;
	}

	public void setHasTestResults(boolean hasTestResults) {
		this.hasTestResults = hasTestResults;
	}

	/**
	 * Reads and replaces only the planned list; done items are never reached through this pair.
	 */
	public List<DiaryWorkoutItem> getWorkoutItems() {
		return plans;
	}

	public void setWorkoutItems(List<DiaryWorkoutItem> workoutItems) {
		this.plans = workoutItems;
	}

	/**
	 * Copies the workout's id, icon and duration at construction, so later edits to that Workout
	 * do not show here.
	 */
	private class DiaryWorkoutItem implements Serializable {
		
		private static final long serialVersionUID = 8850785180184484897L;
		
		private long workoutId;
		private int activityIcon;
		private int duration;

		public DiaryWorkoutItem(Workout workout) {
			this.workoutId = workout.getId();
			this.activityIcon = Utils.getWorkoutIconResource(workout.getActivityName(), true);
			this.duration = workout.getDuration();
		}
		
	}
	
}
