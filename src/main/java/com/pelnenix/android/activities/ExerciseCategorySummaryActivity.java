/*
 * Edits or creates one exercise category. onCreate loads the category for the "categoryId" extra
 * (default -1) and fills the name and description fields if one is found; otherwise the screen
 * starts blank for a new category. Save builds a category from the fields and reuses the loaded
 * id, so an existing category is updated. It refuses an empty name. The Delete item simply closes
 * a blank screen; for a loaded category it first asks whether to delete the category's exercises
 * as well.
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
import com.pelnenix.android.data.ExerciseCategory;
import com.pelnenix.android.utils.AlertDialogBuilder;
import com.pelnenix.android.utils.LogUtils;

import java.util.HashMap;

public class ExerciseCategorySummaryActivity extends PelnenixBaseActivity implements View.OnClickListener {
	
	private App spl;
	/**
	 * The category being edited, or null when nothing was loaded for the given id.
	 * exerciseCategoryFromFields and handleDeleteClick both branch on it.
	 */
	private ExerciseCategory mCategory;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exercise_category_summary);
		
		LogUtils.onEvent(this, "Exercise Category Summary");
		
		spl = getApp();
		
		initListeners();
		
		spl.getDataController().open();
		mCategory = spl.getDataController().loadExerciseCategory(
				getIntent().getLongExtra("categoryId", -1));
		spl.getDataController().closeRequest();
		
		if (mCategory != null) {
			initFields(mCategory);
		}
	}
	
	private void initFields(ExerciseCategory category) {
		if (category.getDescription() != null) {
			TextView field = (TextView) findViewById(R.id.exerciseCategorySummaryDescription);
			field.setText(category.getDescription());
		}
		if (category.getName() != null) {
			TextView field = (TextView) findViewById(R.id.exerciseCategorySummaryName);
			field.setText(category.getName());
		}
	}

	private void initListeners() {
		findViewById(R.id.exerciseCategorySummaryCancelButton).setOnClickListener(this);
		findViewById(R.id.exerciseCategorySummarySaveButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.exerciseCategorySummaryCancelButton:
				finish();
				break;
		
			case R.id.exerciseCategorySummarySaveButton:
				handleSaveClick();
				break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItemCompat.setShowAsAction(menu.add(0, R.id.menu_delete, 0, "Delete").
				setIcon(R.drawable.ic_action_delete),MenuItem.SHOW_AS_ACTION_ALWAYS); 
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
	
	// Returns null when no name was entered
	private ExerciseCategory exerciseCategoryFromFields() {
		ExerciseCategory category;
		String description =
				((TextView) findViewById(R.id.exerciseCategorySummaryDescription)).getText().toString();
		String name =
				((TextView) findViewById(R.id.exerciseCategorySummaryName)).getText().toString();
		// Only an exactly empty name is rejected; a name made of spaces still passes.
		if (name.equals("")) {
			category = null;
		} else {
			category = new ExerciseCategory(name, description);
			// Copying the loaded id makes addOrUpdateExerciseCategory target the existing
			// category. A new category keeps whatever id its constructor gives it.
			if (mCategory != null) {
				category.setId(mCategory.getId());
			}
		}
		return category;
	}

	private void saveExerciseCategory(ExerciseCategory category) {
		spl.getDataController().open();
		spl.getDataController().addOrUpdateExerciseCategory(category);
		spl.getDataController().closeRequest();
	}
	
	/**
	 * A missing name only shows a toast and keeps the screen open; a successful save closes it.
	 */
	private void handleSaveClick() {
		ExerciseCategory category = exerciseCategoryFromFields();
		
		if (category == null) {
			Toast.makeText(this, "Add name to create new category", Toast.LENGTH_LONG).show();
		} else {
			LogUtils.onEvent(this, "Exercise Category Save Click");
			saveExerciseCategory(category);
			finish();
		}
	}
	
private void handleDeleteClick() {
		
		// With no loaded category there is nothing to delete, so Delete just closes the screen.
		if (mCategory == null) {
			finish();
		} else {
			DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface d, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							AlertDialog dialog = (AlertDialog) d;
							boolean withExercises =
									dialog.getListView().getCheckedItemPositions().get(0);
							spl.getDataController().deleteExerciseCategory(mCategory.getId(), withExercises);
							
							HashMap<String, String> parameters = new HashMap<String, String>();
							// The choice is logged as the string "true" or "false".
							parameters.put("with_exercises", String.valueOf(withExercises));
							LogUtils.onEvent(ExerciseCategorySummaryActivity.this, "Exercise Category Delete Click", parameters);
							
							finish();
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							d.dismiss();
							break;
						}
					}
				};

			AlertDialog.Builder builder = AlertDialogBuilder.create(this);
			builder.setTitle("Delete category").setPositiveButton("Delete", listener).
				setNegativeButton("Cancel", listener).setMultiChoiceItems(new String[] {"With exercises"}, null, null);
			builder.show();
		}
	}
}
