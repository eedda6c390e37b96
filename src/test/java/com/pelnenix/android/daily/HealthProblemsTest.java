/*
 * Follows one health problem on the day 2024-03-05 through adding, editing and deleting on the
 * list and summary screens, checking the server after each sync. A second test checks the two
 * reasons the summary refuses to save. Editing updates the same server record rather than adding
 * one. A deletion shows first in the local database, then on the server after the deleted-objects
 * sync.
 */
package com.pelnenix.android.daily;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.Screens;
import com.pelnenix.android.TestSupport;
import com.pelnenix.android.activities.HealthProblemSummaryActivity;
import com.pelnenix.android.activities.HealthProblemsActivity;
import com.pelnenix.android.data.HealthProblem;
import com.pelnenix.android.utils.API;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Health problems of a day, added, edited and deleted on the screens and synced. */
@RunWith(RobolectricTestRunner.class)
public class HealthProblemsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void addedEditedAndDeletedProblemsReachTheServer() throws Exception {
		TestSupport.logIn(app, "health@example.com");
		HealthProblemsActivity list = open();
		list.findViewById(R.id.healthProblemsAddButton).performClick();
		HealthProblemSummaryActivity summary = Screens.next(HealthProblemSummaryActivity.class);
		Screens.type(summary, R.id.healthProblemSummaryDescription, "Sore knee");
		// A description alone is enough to save, and a successful save finishes the screen.
		summary.findViewById(R.id.healthProblemSummarySaveButton).performClick();
		assertTrue(summary.isFinishing());
		// Saving asked for the health-problems sync; running it uploads the new problem.
		Screens.sync("sync_health_problems");
		List<HealthProblem> server = API.get(app).healthproblems("2024-03-05");
		assertEquals("Sore knee", server.get(0).getDescription());

		// A fresh list screen loads the problem saved above from the database.
		list = open();
		ListView rows = (ListView) list.findViewById(R.id.healthProblemsList);
		assertEquals(1, rows.getCount());
		shadowOf(rows).performItemClick(0);
		summary = Screens.next(HealthProblemSummaryActivity.class);
		assertEquals("Sore knee", Screens.text(summary, R.id.healthProblemSummaryDescription));
		// The edit replaces the text of the same problem.
		Screens.type(summary, R.id.healthProblemSummaryDescription, "Sore left knee");
		summary.findViewById(R.id.healthProblemSummarySaveButton).performClick();
		Screens.sync("sync_health_problems");
		server = API.get(app).healthproblems("2024-03-05");
		// Still one problem on the server: the edit updated the record instead of adding a second.
		assertEquals(1, server.size());
		assertEquals("Sore left knee", server.get(0).getDescription());

		// rows belongs to the list opened before the edit and still holds one row, so tapping row
		// 0 opens the same problem.
		shadowOf(rows).performItemClick(0);
		summary = Screens.next(HealthProblemSummaryActivity.class);
		Screens.delete(summary);
		assertTrue(summary.isFinishing());
		// Deleting removes the problem from the local database at once, before any sync.
		assertTrue(((App) app).getDataController().loadHealthProblemsForDate("2024-03-05").isEmpty());
		Screens.sync("sync_deleted_objects");
		assertTrue(API.get(app).healthproblems("2024-03-05").isEmpty());
	}

	@Test
	public void anEmptyDescriptionOrATillBeforeFromIsRefused() {
		// A new problem: the intent carries only the day, no id.
		HealthProblemSummaryActivity summary = Robolectric.buildActivity(HealthProblemSummaryActivity.class,
				new Intent(app, HealthProblemSummaryActivity.class).putExtra("date", "2024-03-05")).setup().get();
		// An unsaved problem offers no Delete in its menu.
		assertNull(Screens.deleteItem(summary));
		summary.findViewById(R.id.healthProblemSummarySaveButton).performClick();
		// An empty description is refused with this toast.
		assertEquals("No description entered", ShadowToast.getTextOfLatestToast());

		Screens.type(summary, R.id.healthProblemSummaryDescription, "Flu");
		// Till 2024-03-04 lies before the day 2024-03-05 the screen was opened for, so the save
		// below is refused.
		Screens.pickDate(summary, R.id.healthProblemSummaryTillDateButton, 2024, 3, 4);
		summary.findViewById(R.id.healthProblemSummarySaveButton).performClick();
		assertEquals("Till date must be set after From date", ShadowToast.getTextOfLatestToast());
		assertFalse(summary.isFinishing());
		// Neither refused save asked for a sync, so no service start was recorded.
		assertNull(shadowOf(app).getNextStartedService());
	}

	private HealthProblemsActivity open() {
		return Robolectric.buildActivity(HealthProblemsActivity.class,
				new Intent(app, HealthProblemsActivity.class).putExtra("date", "2024-03-05")).setup().get();
	}
}
