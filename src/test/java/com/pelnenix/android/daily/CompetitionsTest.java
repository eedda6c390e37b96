/*
 * Drives one competition through its whole life on the screens, all on the day 2024-03-05. It is
 * created on the summary screen with a name, priority and activity, and uploaded by the
 * competitions sync. It is then reopened from the list, checked and deleted, and the deletion is
 * pushed by the deleted-objects sync. After each sync the app's API client reads back what the
 * server holds.
 */
package com.pelnenix.android.daily;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.pelnenix.android.R;
import com.pelnenix.android.Screens;
import com.pelnenix.android.TestSupport;
import com.pelnenix.android.activities.CompetitionSummaryActivity;
import com.pelnenix.android.activities.CompetitionsActivity;
import com.pelnenix.android.data.Competition;
import com.pelnenix.android.utils.API;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Competitions of a day with activity and priority, added and deleted on the screens and synced. */
@RunWith(RobolectricTestRunner.class)
public class CompetitionsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aCompetitionIsAddedDeletedAndSynced() throws Exception {
		TestSupport.logIn(app, "competitions@example.com");
		open().findViewById(R.id.competitionsAddButton).performClick();
		CompetitionSummaryActivity summary = Screens.next(CompetitionSummaryActivity.class);
		Screens.type(summary, R.id.competitionSummaryName, "City marathon");
		((Spinner) summary.findViewById(R.id.competitionSummaryPriority)).setSelection(1);
		summary.findViewById(R.id.competitionSummaryActivityButton).performClick();
		ShadowLooper.idleMainLooper();
		// The activity chooser is the screen's first fragment; idling the main looper above lets
		// its transaction commit so its view exists.
		View chooser = ((DialogFragment) summary.getSupportFragmentManager().getFragments().get(0)).getView();
		ListView activities = ((se.emilsjolander.stickylistheaders.StickyListHeadersListView) chooser.findViewById(R.id.chooseActivityStickyList)).getWrappedList();
		// Row 1 of the wrapped list is chosen. The button text it leaves is kept for later
		// comparison, so the test never fixes which activity that is.
		shadowOf(activities).performItemClick(1);
		String activity = Screens.text(summary, R.id.competitionSummaryActivityButton);
		summary.findViewById(R.id.competitionSummarySaveButton).performClick();
		// Screens.sync waits for the SyncService start that saving asked for and runs it here;
		// without it nothing reaches the server.
		Screens.sync("sync_competitions");
		List<Competition> server = API.get(app).competitions("2024-03-05");
		assertEquals("City marathon", server.get(0).getName());
		assertEquals(2, server.get(0).getPriority());
		// The button text equals the server's activity name upper-cased.
		assertEquals(activity, server.get(0).getActivity().toUpperCase());

		// A new list screen is opened so it loads the saved competition from the database.
		ListView rows = (ListView) open().findViewById(R.id.competitionsList);
		assertEquals("B", Screens.text(rows.getAdapter().getView(0, null, rows), R.id.competitionRowPriority));
		shadowOf(rows).performItemClick(0);
		summary = Screens.next(CompetitionSummaryActivity.class);
		// Reopening reads the priority back as spinner position 1.
		assertEquals(1, ((Spinner) summary.findViewById(R.id.competitionSummaryPriority)).getSelectedItemPosition());
		assertEquals(activity, Screens.text(summary, R.id.competitionSummaryActivityButton));
		Screens.delete(summary);
		// The deletion reaches the server only through the deleted-objects sync, which the empty
		// result below depends on.
		Screens.sync("sync_deleted_objects");
		assertTrue(API.get(app).competitions("2024-03-05").isEmpty());
	}

	/**
	 * The list takes its day in the "date" extra as yyyy-MM-dd.
	 */
	private CompetitionsActivity open() {
		return Robolectric.buildActivity(CompetitionsActivity.class,
				new Intent(app, CompetitionsActivity.class).putExtra("date", "2024-03-05")).setup().get();
	}
}
