/*
 * Covers an athlete's own event from a refused empty save through to deletion on the server. It
 * also covers an event with a coach's name, which the summary screen shows read-only. The first
 * test uses the screens for every step and runs the events and deleted-objects syncs that saving
 * and deleting ask for, reading the server back between them. The second test writes the event
 * straight into the local database and opens the summary by its id, with no login or server.
 */
package com.pelnenix.android.daily;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.widget.ListView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.Screens;
import com.pelnenix.android.TestSupport;
import com.pelnenix.android.activities.EventSummaryActivity;
import com.pelnenix.android.activities.EventsActivity;
import com.pelnenix.android.data.Event;
import com.pelnenix.android.utils.API;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Events of a day, added and deleted on the screens and synced; a coach's event is read-only. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void anAddedEventIsListedSyncedAndDeleted() throws Exception {
		TestSupport.logIn(app, "events@example.com");
		open().findViewById(R.id.eventsAddButton).performClick();
		EventSummaryActivity summary = Screens.next(EventSummaryActivity.class);
		// Saving with no name is refused with a toast and leaves the screen open.
		summary.findViewById(R.id.eventSummarySaveButton).performClick();
		assertEquals("No name entered", ShadowToast.getTextOfLatestToast());
		assertFalse(summary.isFinishing());

		Screens.type(summary, R.id.eventSummaryName, "Training camp");
		// With 3 days starting 2024-03-05, the start day counts as the first day, so the event
		// ends 2024-03-07, as asserted below.
		Screens.type(summary, R.id.eventSummaryDays, "3");
		Screens.type(summary, R.id.eventSummaryLocation, "Otepää");
		// Idling shows the platform time picker; updateTime(9, 30) followed by Set stores the
		// start time sent as "09:30".
		summary.findViewById(R.id.eventSummaryStartTimeButton).performClick();
		ShadowLooper.idleMainLooper();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 30);
		time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		summary.findViewById(R.id.eventSummarySaveButton).performClick();
		assertTrue(summary.isFinishing());
		// Saving asked for the events sync, which Screens.sync runs here before the server is
		// read.
		Screens.sync("sync_events");
		List<Event> server = API.get(app).events("2024-03-05");
		assertEquals("Training camp", server.get(0).getName());
		assertEquals("2024-03-07", server.get(0).getEndDate());
		assertEquals("09:30", server.get(0).getStartTime());

		EventsActivity list = open();
		ListView rows = (ListView) list.findViewById(R.id.eventsList);
		// The list row shows the event's length as "3 days".
		assertEquals("3 days", Screens.text(rows.getAdapter().getView(0, null, rows), R.id.eventRowDays));
		// On 2024-03-08, the day after the event ends, the list is empty. On 2024-03-07, its last
		// day, the event is listed again, so the list covers every day the event spans.
		Screens.pickDate(list, R.id.eventsDateButton, 2024, 3, 8);
		assertTrue(list.findViewById(R.id.eventsEmptyView).isShown());
		Screens.pickDate(list, R.id.eventsDateButton, 2024, 3, 7);
		// Row 0 is tapped while the 7th is shown, so the event opens from a day other than its
		// start.
		shadowOf(rows).performItemClick(0);
		summary = Screens.next(EventSummaryActivity.class);
		assertEquals("3", Screens.text(summary, R.id.eventSummaryDays));
		Screens.delete(summary);
		// The deletion reaches the server only with the deleted-objects sync.
		Screens.sync("sync_deleted_objects");
		assertTrue(API.get(app).events("2024-03-05").isEmpty());
	}

	@Test
	public void aCoachsEventCantBeEditedOrDeleted() {
		// The start and end date are the same day; the coach name set next is what the screen
		// reads as planned by a coach.
		Event event = new Event(1, "2024-03-05", "2024-03-05", null, "Team meeting", null, null);
		event.setCoachName("Mary Coach");
		// The returned local row id is what the summary screen takes in its "eventId" extra.
		long id = ((App) app).getDataController().addOrUpdateEventToDatabase(event);
		EventSummaryActivity summary = Robolectric.buildActivity(EventSummaryActivity.class,
				new Intent(app, EventSummaryActivity.class).putExtra("eventId", id)).setup().get();
		// No Save button is shown, and the coach line names the coach.
		assertFalse(summary.findViewById(R.id.eventSummarySaveButton).isShown());
		assertTrue(Screens.text(summary, R.id.eventSummaryCoach).contains("planned by coach Mary Coach"));
		assertTrue(summary.findViewById(R.id.eventSummaryCoach).isShown());
		// With no Delete in the menu, the event can't be removed either.
		assertNull(Screens.deleteItem(summary));
	}

	/**
	 * The list takes its day in the "date" extra as yyyy-MM-dd.
	 */
	private EventsActivity open() {
		return Robolectric.buildActivity(EventsActivity.class,
				new Intent(app, EventsActivity.class).putExtra("date", "2024-03-05")).setup().get();
	}
}
