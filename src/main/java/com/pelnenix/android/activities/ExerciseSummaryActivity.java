/*
 * Edits or creates one exercise. onCreate loads the exercise for the "exerciseId" extra (default
 * 0) and shows its description and category. If nothing is found, it starts blank in the category
 * last chosen on this screen. The chosen category id lives in mSelectedCategoryId, is set only
 * through onCategorySelected, and is written to "workoutPrefs" as "lastCategory" in onDestroy.
 * Save builds an Exercise from the description and the selected category, keeping the loaded id so
 * an existing exercise is updated.
 */
package com.pelnenix.android.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.adapters.ExerciseCategoryAdapter;
import com.pelnenix.android.data.Exercise;
import com.pelnenix.android.data.ExerciseCategory;
import com.pelnenix.android.utils.AlertDialogBuilder;
import com.pelnenix.android.utils.LogUtils;

import java.util.ArrayList;

public class ExerciseSummaryActivity extends PelnenixBaseActivity implements View.OnClickListener {

	@SuppressWarnings("unused")
	private static final String TAG = ExerciseSummaryActivity.class.getSimpleName();
	
	private App spl;
	private Exercise mExercise;
	/**
	 * Changed only in onCategorySelected. initCategory sets it during onCreate, so it is set
	 * before Save can be pressed.
	 */
	private long mSelectedCategoryId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exercise_summary_activity);
		LogUtils.onEvent(this, "Exercise Summary");
		
		spl = getApp();
		
		spl.getDataController().open();
		mExercise = spl.getDataController().loadExercise(
				getIntent().getLongExtra("exerciseId", 0));
		spl.getDataController().closeRequest();
		
		initListeners();
		
		if (mExercise != null) {
			initFields(mExercise);
			initCategory(mExercise.getCategoryId());
		} else {
			// New exercises start in the last used category
			initCategory(getSharedPreferences("workoutPrefs", 0).getLong("lastCategory", 0));
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Written whether the screen was saved or cancelled, so a category picked and then
		// abandoned still becomes the default for the next new exercise.
		getSharedPreferences("workoutPrefs", 0).
				edit().putLong("lastCategory", mSelectedCategoryId).commit();
	}

	private void initFields(Exercise exercise) {
		if (exercise.getDescription() != null) {
			TextView field = (TextView) findViewById(R.id.exerciseSummaryDescription);
			field.setText(exercise.getDescription());
		}
	}
	
	/**
	 * If the id matches no stored category (for example, the category was deleted since), the
	 * default category is used instead. This lets onCategorySelected always receive a real object.
	 */
	private void initCategory(long categoryId) {
		spl.getDataController().open();
		ExerciseCategory category = spl.getDataController().loadExerciseCategory(categoryId);
		spl.getDataController().closeRequest();
		if (category == null) {
			category = ExerciseCategory.getDefaultCategory();
		}
		onCategorySelected(category);
	}

	private void initListeners() {
		findViewById(R.id.exerciseSummaryCategory).setOnClickListener(this);
		findViewById(R.id.exerciseSummarySaveButton).setOnClickListener(this);
		findViewById(R.id.exerciseSummaryCancelButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.exerciseSummaryCategory:
			handleCategoryClick();
			break;
		case R.id.exerciseSummaryCancelButton:
			finish();
			break;
		case R.id.exerciseSummarySaveButton:
			handleSaveClick();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItemCompat.setShowAsAction(
				menu.add(0, R.id.menu_delete, 0, "Delete")
				.setIcon(R.drawable.ic_action_delete),MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_delete:
			handleDeleteClick();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// Returns null when no description was entered
	private Exercise exerciseFromFields() {
		Exercise exercise;
		String description = ((TextView) findViewById(R.id.exerciseSummaryDescription)).
				getText().toString();
		// Only an exactly empty description is rejected; whitespace passes.
		if (description.equals("")) {
			exercise = null;
		} else {
			// Combines the description with the currently selected category. For an existing
			// exercise, the loaded id is then copied over so the save updates it rather than
			// adding another.
			exercise = new Exercise(0, mSelectedCategoryId, description);
			if (mExercise != null) {
				exercise.setId(mExercise.getId());
			}
		}
		return exercise;
	}
	
	private void saveExercise(Exercise exercise) {
		spl.getDataController().open();
		spl.getDataController().addOrUpdateExerciseToDatabase(exercise);
		spl.getDataController().closeRequest();
	}
	
	private void handleSaveClick() {
		Exercise exercise = exerciseFromFields();
		if (exercise == null) {
			Toast.makeText(this, "Add description to create new exercise", Toast.LENGTH_LONG).show();
		} else {
			LogUtils.onEvent(this, "Exercise Save Click");
			saveExercise(exercise);
			finish();
		}
	}

	/**
	 * Deletes immediately with no confirmation. On a new, unsaved exercise it only closes the
	 * screen.
	 */
	private void handleDeleteClick() {
		if (mExercise != null) {
			LogUtils.onEvent(this, "Exercise Delete Click");
			spl.getDataController().open();
			spl.getDataController().deleteExercise(mExercise.getId());
			spl.getDataController().closeRequest();
		}
		finish();
	}
	
	/**
	 * Categories are reloaded each time the picker opens, so ones added elsewhere appear. Picking
	 * a row applies it through onCategorySelected.
	 */
	private void handleCategoryClick() {
		
		spl.getDataController().open();
		ArrayList<ExerciseCategory> categories = spl.getDataController().loadAllExerciseCategories();
		spl.getDataController().closeRequest();
		
		final ExerciseCategoryAdapter adapter = new ExerciseCategoryAdapter(this, categories);
		AlertDialog.Builder builder = AlertDialogBuilder.create(this);
		builder.setTitle("Select category");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

		           @Override
		           public void onClick(DialogInterface dialog, int position) {
		        	   ExerciseCategory category = ((ExerciseCategory) adapter.getItem(position));
		        	   onCategorySelected(category);
                	}
		});
		builder.show();
	}
	
	/**
	 * category.getName() must not be null here; the name is shown in upper case, e.g. "Legs"
	 * becomes "LEGS".
	 */
	private void onCategorySelected(ExerciseCategory category) {
		mSelectedCategoryId = category.getId();
		((TextView) findViewById(R.id.exerciseSummaryCategory)).setText(category.getName().toUpperCase());
	}	
}
