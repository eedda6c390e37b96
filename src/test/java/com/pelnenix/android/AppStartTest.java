/*
 * Checks the first launch of the app under Robolectric. Without a stored login, the launcher hands
 * over to the welcome screen, which shows the log-in and sign-up buttons. App start also leaves a
 * database file with the expected schema version and tables. The two tests share no state.
 */
package com.pelnenix.android;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.android.activities.LauncherActivity;
import com.pelnenix.android.welcome.ui.main.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void withoutLoginTheLauncherOpensTheWelcomeScreen() {
		// setup() runs create, start and resume, so whatever the launcher does on start has
		// already happened when get() returns.
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// The launcher's shadow records the intent it started; no login is stored in this test, so
		// the welcome screen is expected.
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		// isFinishing shows the launcher called finish after starting the next screen.
		assertTrue(launcher.isFinishing());

		// The welcome screen is built from the recorded intent, so it gets whatever extras the
		// launcher put in.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
		// isShown also requires every ancestor to be visible, not only the button.
		assertTrue(welcome.findViewById(R.id.welcomeLogInButton).isShown());
		assertTrue(welcome.findViewById(R.id.welcomeSignUpButton).isShown());
	}

	@Test
	public void appStartLeavesTheDatabaseOpenWithTheSchema() {
		// OPEN_READONLY has no create flag, so opening fails if the app has not made this file
		// under its database path.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("pelnenix.db").getPath(),
				null, SQLiteDatabase.OPEN_READONLY);
		Set<String> tables = new HashSet<String>();
		// sqlite_master lists every table of the schema, so one query gathers all names.
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
		while (c.moveToNext()) {
			tables.add(c.getString(0));
		}
		c.close();
		// getVersion reads SQLite's user_version, expected to be 13.
		assertEquals(13, db.getVersion());
		db.close();
		// Only presence is checked, so extra tables in the file do not fail the test.
		for (String table : new String[] {"workouts", "waypoints", "daily_metrics", "health_problems", "events",
				"competitions", "tests", "test_results", "deleted", "last_update", "member_profiles"}) {
			// The table name is the assertion message, so a failure names the missing table.
			assertTrue(table, tables.contains(table));
		}
	}
}
