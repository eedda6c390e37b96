/*
 * Robolectric tests of the exercise library, its category and exercise editors, and deleting
 * categories, all working on the app's data controller. Each editor is built from the intent the
 * library's menu click started, so every screen goes through setup() in turn. The helpers open the
 * library as the drawer item does, reach its expandable list, and take a category through
 * long-press delete to the confirmation.
 */
package com.pelnenix.android.plans;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.Screens;
import com.pelnenix.android.activities.ExerciseActivity;
import com.pelnenix.android.activities.ExerciseCategorySummaryActivity;
import com.pelnenix.android.activities.ExerciseSummaryActivity;
import com.pelnenix.android.data.Exercise;
import com.pelnenix.android.data.ExerciseCategory;
import com.pelnenix.android.db.DataController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.pelnenix.android.Screens.text;
import static com.pelnenix.android.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExerciseLibraryTest {

	private App app;
	/**
	 * The data controller, used to store categories and exercises directly before a screen opens.
	 */
	private DataController dc;

	@Before
	public void setUp() {
		app = (App) RuntimeEnvironment.getApplication();
		dc = app.getDataController();
	}

	/** A category and exercises in it are added from the library's menu and listed under it. */
	@Test
	public void categoryAndExercisesAreAddedAndListed() {
		ExerciseActivity library = open();
		// The empty-info view is shown, so the library starts with nothing in it.
		assertTrue(library.findViewById(R.id.exerciseEmptyInfo).isShown());

		shadowOf(library).clickMenuItem(R.id.menu_exercise_category);
		// The editor is built from the intent the menu click started, so it gets the same extras
		// the app would pass.
		ExerciseCategorySummaryActivity category = Robolectric.buildActivity(ExerciseCategorySummaryActivity.class,
				shadowOf(library).getNextStartedActivity()).setup().get();
		type(category, R.id.exerciseCategorySummaryName, "Strength");
		category.findViewById(R.id.exerciseCategorySummarySaveButton).performClick();
		assertTrue(category.isFinishing());

		shadowOf(library).clickMenuItem(R.id.menu_exercise);
		ActivityController<ExerciseSummaryActivity> first = Robolectric.buildActivity(ExerciseSummaryActivity.class,
				shadowOf(library).getNextStartedActivity()).setup();
		ExerciseSummaryActivity exercise = first.get();
		// A new exercise starts in OTHER while no other category has been used.
		assertEquals("OTHER", text(exercise, R.id.exerciseSummaryCategory));
		exercise.findViewById(R.id.exerciseSummaryCategory).performClick();
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Item 1 of the category choices is Strength, the category saved above, as the group
		// checks at the end confirm.
		choices.performItemClick(null, 1, 1);
		type(exercise, R.id.exerciseSummaryDescription, "Squats 3x10");
		exercise.findViewById(R.id.exerciseSummarySaveButton).performClick();
		// The first editor goes through pause, stop and destroy before the next one is opened.
		first.pause().stop().destroy();

		// the next new exercise starts in the category used last
		shadowOf(library).clickMenuItem(R.id.menu_exercise);
		exercise = Robolectric.buildActivity(ExerciseSummaryActivity.class, shadowOf(library).getNextStartedActivity()).setup().get();
		assertEquals("STRENGTH", text(exercise, R.id.exerciseSummaryCategory));
		type(exercise, R.id.exerciseSummaryDescription, "Push-ups");
		exercise.findViewById(R.id.exerciseSummarySaveButton).performClick();

		// The library is opened again so its list is loaded from the stored data.
		library = open();
		assertEquals(View.GONE, library.findViewById(R.id.exerciseEmptyInfo).getVisibility());
		ExpandableListAdapter groups = list(library).getExpandableListAdapter();
		// Strength is group 1 and holds both saved exercises, with "Push-ups" as its first child.
		assertEquals("Strength", ((ExerciseCategory) groups.getGroup(1)).getName());
		assertEquals(2, groups.getChildrenCount(1));
		assertEquals("Push-ups", ((Exercise) groups.getChild(1, 0)).getDescription());
	}

	/** Deleting a category from its long-press menu moves its exercises to "Other", or with "With exercises" deletes them. */
	@Test
	public void deletingACategoryKeepsOrDeletesItsExercises() {
		for (String name : new String[] {"Keep", "Drop"}) {
			ExerciseCategory category = new ExerciseCategory(name, null);
			dc.addOrUpdateExerciseCategory(category);
			dc.addOrUpdateExerciseToDatabase(new Exercise(0, category.getId(), name + " exercise"));
		}
		ExerciseActivity library = open();
		// After "Drop" is deleted, "Keep" moves up to group 1. That is why both calls use the same
		// index.
		deleteGroup(library, 1, true); // "Drop" (groups are sorted by name)
		deleteGroup(library, 1, false); // "Keep"

		ExpandableListAdapter groups = list(library).getExpandableListAdapter();
		// One group is left, and it holds the kept exercise. The other exercise was deleted
		// together with its category.
		assertEquals(1, groups.getGroupCount());
		assertEquals(1, groups.getChildrenCount(0));
		assertEquals("Keep exercise", ((Exercise) groups.getChild(0, 0)).getDescription());
	}

	@Test
	public void cancelClosesACategoryWithoutAskingToDeleteIt() {
		ExerciseCategory category = new ExerciseCategory("Keep", null);
		dc.addOrUpdateExerciseCategory(category);
		ExerciseCategorySummaryActivity summary = Robolectric.buildActivity(ExerciseCategorySummaryActivity.class,
				new Intent(app, ExerciseCategorySummaryActivity.class).putExtra("categoryId", category.getId())).setup().get();
		summary.findViewById(R.id.exerciseCategorySummaryCancelButton).performClick();
		assertTrue(summary.isFinishing());
		// Cancel finishes the screen at once. No dialog has been shown.
		assertNull(ShadowDialog.getLatestDialog());
	}

	private ExerciseActivity open() {
		// as the drawer's "Exercises" item opens it
		return Robolectric.buildActivity(ExerciseActivity.class, new Intent(app, ExerciseActivity.class)
				.putExtra("openFrom", "open_from_menu")).setup().get();
	}

	private static ExpandableListView list(ExerciseActivity library) {
		return (ExpandableListView) library.findViewById(R.id.exerciseListView);
	}

	/**
	 * Turns the group index into a flat list position and calls the long-click listener directly.
	 * It then clicks the delete item in the window's decor view and sets the dialog's first
	 * choice, "With exercises", before confirming.
	 */
	private static void deleteGroup(ExerciseActivity library, int group, boolean withExercises) {
		ExpandableListView list = list(library);
		int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
		library.getWindow().getDecorView().findViewById(R.id.menu_delete).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().setItemChecked(0, withExercises);
		Screens.confirm();
	}
}
