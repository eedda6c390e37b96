/*
 * Shows exercises grouped by category in an expandable list that is rebuilt from the data
 * controller on every onStart. A tap opens an exercise's summary. When the activity is started
 * with the "requestExercise" extra, taps instead tick exercises, and the ticked descriptions are
 * returned as the activity result. The expanded groups are saved to "workoutPrefs" in onStop and
 * reapplied at the end of each rebuild, so the adapter must exist before loadExpandedGroups runs.
 * Long-pressing a category header starts an action mode whose tag holds the category id, which the
 * edit and delete actions read back.
 */
package com.pelnenix.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.adapters.ExerciseAdapter;
import com.pelnenix.android.data.Exercise;
import com.pelnenix.android.data.ExerciseCategory;
import com.pelnenix.android.utils.AlertDialogBuilder;
import com.pelnenix.android.utils.LogUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ExerciseActivity extends PelnenixBaseActivity implements ExpandableListView.OnChildClickListener,
		View.OnClickListener, AdapterView.OnItemLongClickListener {
	
	@SuppressWarnings("unused")
	private static final String TAG = ExerciseActivity.class.getSimpleName();
	
	private App spl;
	/**
	 * Set once from the intent. It switches the screen into selection mode: the insert/cancel bar
	 * is shown, child taps toggle check boxes instead of opening summaries, and the adapter
	 * receives the same flag.
	 */
	private boolean mRequestInsert;
	private ExerciseAdapter mAdapter;
	/**
	 * Held only while the category action mode is open; onDestroyActionMode clears it.
	 */
	private ActionMode mActionMode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exercise_activity);
		
		LogUtils.onEvent(this, "Exercises");
		
		spl = getApp();
		
		mRequestInsert = getIntent().getBooleanExtra("requestExercise", false);
		
		initViews();
		initListeners();
	}
	
	/**
	 * Loads categories and their exercise lists inside one open/closeRequest window, then builds a
	 * fresh adapter on every call. Because of that, expansion is reapplied from preferences as the
	 * last step.
	 */
	private void initList() {
		spl.getDataController().open();
		List<ExerciseCategory> categories = spl.getDataController().loadAllExerciseCategories();
		List<List<Exercise>> exercises = spl.getDataController().loadAllExercises();
		spl.getDataController().closeRequest();
		
		// The empty hint shows only for exactly one group holding zero exercises. For example, one
		// empty category shows it, but two empty categories do not.
		if (exercises.size() == 1 && exercises.get(0).size() == 0) {
			findViewById(R.id.exerciseEmptyInfo).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.exerciseEmptyInfo).setVisibility(View.GONE);
		}
		
		ExpandableListView list =
				(ExpandableListView) findViewById(R.id.exerciseListView);
		mAdapter = new ExerciseAdapter(this, categories, exercises, mRequestInsert);
		list.setAdapter(mAdapter);
		loadExpandedGroups();
	}

	private void initListeners() {
		findViewById(R.id.exerciseInsertButton).setOnClickListener(this);
		findViewById(R.id.exerciseCancelButton).setOnClickListener(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu sub = menu.addSubMenu(0, R.id.menu_add, 0, "Add data");
		sub.setIcon(R.drawable.ic_action_add);
		
		// Keeps the add icon always visible in the action bar. Its two children open blank
		// summaries for a new exercise or a new category.
		MenuItemCompat.setShowAsAction(sub.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS); 
		sub.add(0, R.id.menu_exercise, 0, getString(R.string.menu_add_exercise));
		sub.add(0, R.id.menu_exercise_category, 0, getString(R.string.menu_add_exercise_category));
		return super.onCreateOptionsMenu(menu);
	 }
	
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 switch(item.getItemId()){
		 	case R.id.menu_exercise:
				openExerciseSummary(null);
				break;
		 	case R.id.menu_exercise_category:
				// The cast picks the ExerciseCategory overload, which turns null into -1, so no
				// "categoryId" extra is sent.
				openExerciseCategorySummary((ExerciseCategory) null);
				break;
		 }
	     return super.onOptionsItemSelected(item);
	 }
	
	 /**
	  * Sets every child in the group to the same checked state, then refreshes once so all rows
	  * redraw with the new check boxes.
	  */
	 public void checkAllInGroup(int groupPosition, boolean isChecked) {
		 for (int childPosition = 0; childPosition < mAdapter.getChildrenCount(groupPosition); childPosition++) {
			 ((Exercise) mAdapter.getChild(groupPosition, childPosition)).setChecked(isChecked);
		 }
		 mAdapter.notifyDataSetChanged();
	 }
	 
	 private void initViews() {
		 if (mRequestInsert) {
			 findViewById(R.id.exerciseInsertLayout).setVisibility(View.VISIBLE);
		 } else {
			 findViewById(R.id.exerciseInsertLayout).setVisibility(View.GONE);
		 }
		 ExpandableListView list =
					(ExpandableListView) findViewById(R.id.exerciseListView);
		 list.setOnChildClickListener(this);
		 list.setOnItemLongClickListener(this);
	 
		 registerForContextMenu(list);
	 }
	 
	 /**
	  * A null exercise sends no "exerciseId" extra, so the summary screen reads its default of 0.
	  * If nothing loads for that id, it starts a new exercise.
	  */
	 private void openExerciseSummary(Exercise exercise) {
		 Intent i = new Intent(this, ExerciseSummaryActivity.class);
		 
		 if (exercise != null) {
			 i.putExtra("exerciseId", exercise.getId());
		 }
		 startActivity(i);
	 }
	 
	private void openExerciseCategorySummary(ExerciseCategory category) {
		long exerciseCategoryId = (category == null) ? -1 : category.getId();
		openExerciseCategorySummary(exerciseCategoryId);
	}
	
	// An id of -1 opens the summary for a new category
	private void openExerciseCategorySummary(long exerciseCategoryId) {
		Intent i = new Intent(this, ExerciseCategorySummaryActivity.class);
		if (exerciseCategoryId != -1) {
			i.putExtra("categoryId", exerciseCategoryId);
		}
		startActivity(i);
	}
	
	@Override
	 protected void onStop() {
		 super.onStop();
		 // Saving here, paired with the reload in onStart, records the positions while the current
		 // adapter still describes the list on screen.
		 saveExpandedGroups();
	 }
	
	@Override
	 protected void onStart() {
		 super.onStart();
		 initList();
	 }

	/**
	 * Stores group positions, not category ids, as a JSON integer array; for example, groups 0 and
	 * 2 open gives "[0,2]". If categories are added or removed in between, the same positions can
	 * expand different categories.
	 */
	private void saveExpandedGroups() {
		SharedPreferences workoutPrefs = getSharedPreferences("workoutPrefs", 0);
		ExpandableListView list = (ExpandableListView) findViewById(R.id.exerciseListView);
		List<Integer> expandedGroups = new ArrayList<Integer>();
		for (int groupPos = 0; groupPos < mAdapter.getGroupCount(); groupPos++) {
			if (list.isGroupExpanded(groupPos)) {
				expandedGroups.add(groupPos);
			}
		}
		Type type = new TypeToken<ArrayList<Integer>>(){}.getType();
		String groups = new Gson().toJson(expandedGroups, type);
		workoutPrefs.edit().putString("expandedGroups", groups).commit();
	}
	
	/**
	 * With nothing stored yet, every group stays collapsed. Stored positions at or past the
	 * current group count are skipped, so "[0,5]" with three groups expands only group 0.
	 */
	private void loadExpandedGroups() {
		String groups = getSharedPreferences("workoutPrefs", 0).
				getString("expandedGroups", null);
		ExpandableListView list = (ExpandableListView) findViewById(R.id.exerciseListView);
		if (groups != null) {
			Gson gson = new Gson();
			Type type = new TypeToken<ArrayList<Integer>>(){}.getType();
			List<Integer> expandedGroups = gson.fromJson(groups, type);
			for (int groupPosition : expandedGroups) {
				if (groupPosition < mAdapter.getGroupCount()) {
					list.expandGroup(groupPosition);
				}
			}
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		Exercise exercise = (Exercise) mAdapter.getChild(groupPosition, childPosition);
		if (mRequestInsert) {
			// Toggles the Exercise's own checked flag and updates this row's check box through its
			// view holder, without refreshing the whole adapter.
			exercise.toggleChecked();
			ExerciseAdapter.ChildViewHolder holder =
					(ExerciseAdapter.ChildViewHolder) v.getTag();
			holder.checkBox.setChecked(exercise.isChecked());
		} else {
			openExerciseSummary(exercise);
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.exerciseCancelButton:
			handleCancelClick();
			break;
		case R.id.exerciseInsertButton:
			handleInsertClick();
			break;
		}		
	}

	private void handleCancelClick() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Collects descriptions, not ids, of checked exercises across every group. If none are checked
	 * the result is RESULT_CANCELED, the same as pressing cancel.
	 */
	private void handleInsertClick() {
		ArrayList<String> selectedExercises = new ArrayList<String>();
		for (Exercise exercise : mAdapter.getChildren()) {
			if (exercise.isChecked()) {
				selectedExercises.add(exercise.getDescription());
			}
		}
		Intent data;
		if (selectedExercises.size() != 0) {
			data = new Intent();
			data.putStringArrayListExtra("exercises", selectedExercises);
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean result = false;
	    // Only long-presses on group headers are handled; child rows return false. The packed id
	    // encodes both the position type and the group position.
	    if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP){
	        int groupPosition = ExpandableListView.getPackedPositionGroup(id);
	        ExpandableListAdapter adapter = ((ExpandableListView) parent).getExpandableListAdapter();
	        ExerciseCategory category = (ExerciseCategory) adapter.getGroup(groupPosition);
	        
	        // The category with id 0 can't be edited or deleted
	        if (category.getId() != 0) {
				mActionMode = startSupportActionMode(mActionModeCallback);
				mActionMode.setTitle(category.getName());
				// The category id travels as the mode's tag, and the callback casts it back to
				// Long for edit and delete.
				mActionMode.setTag(category.getId());
	        result = true;
	        }
	    }
	    return result;
	}
	
	/**
	 * Both actions finish the mode after acting, which runs onDestroyActionMode and clears
	 * mActionMode.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuItemCompat.setShowAsAction(
					menu.add(0, R.id.menu_edit, 0, "Edit").setIcon(R.drawable.ic_action_edit),
					MenuItem.SHOW_AS_ACTION_ALWAYS);
			MenuItemCompat.setShowAsAction(
					menu.add(0, R.id.menu_delete, 0, "Delete").setIcon(R.drawable.ic_action_delete),
					MenuItem.SHOW_AS_ACTION_ALWAYS);
			return true;
		}
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the mode the menu built in onCreateActionMode needs no update.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean result = false;
			switch (item.getItemId()) {
			case R.id.menu_edit:
				openExerciseCategorySummary((Long) mode.getTag());
				mode.finish();
				result = true;
				break;
			case R.id.menu_delete:
				handleDeleteCategoryClick((Long) mode.getTag());
				mode.finish();
				result = true;
				break;
			}		
			return result;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
		}
	};
	
    /**
     * The dialog has a single multi-choice row, "With exercises", which starts unchecked. Position
     * 0 of the checked positions reads false unless it was ticked, and that value tells
     * deleteExerciseCategory whether to remove the category's exercises too. After the delete,
     * initList rebuilds the list.
     */
    private void handleDeleteCategoryClick(final long mSelectedCategoryId) {
 		DialogInterface.OnClickListener listener =
			new DialogInterface.OnClickListener() {
				
 			@Override
 			public void onClick(DialogInterface d, int which) {
 				switch (which) {
 				case DialogInterface.BUTTON_POSITIVE:
 					spl.getDataController().open();
 					
 					AlertDialog dialog = (AlertDialog) d;
 					boolean withExercises =
 							dialog.getListView().getCheckedItemPositions().get(0);
 					spl.getDataController().deleteExerciseCategory(mSelectedCategoryId, withExercises);
 					spl.getDataController().closeRequest();
 					initList();
 					break;
 				case DialogInterface.BUTTON_NEGATIVE:
 					d.dismiss();
 					break;
 				}
 			}
 		};
  
 		AlertDialog.Builder builder = AlertDialogBuilder.create(this);
 		builder.setTitle("Delete category").setPositiveButton("Delete", listener)
 				.setNegativeButton("Cancel", listener)
 				.setMultiChoiceItems(new String[] {"With exercises"}, null, null);
 		builder.show();
 	}
}
