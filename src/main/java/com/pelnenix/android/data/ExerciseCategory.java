package com.pelnenix.android.data;

/**
 * A group of exercises (local only). Id 0 is the default category, which holds exercises without
 * a stored category and can be neither edited nor deleted.
 */
public class ExerciseCategory {

	private long id;
	private String name;
	private String description;
	private boolean checked;

	public ExerciseCategory(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public static ExerciseCategory getDefaultCategory() {
		return new ExerciseCategory("Other", null);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
