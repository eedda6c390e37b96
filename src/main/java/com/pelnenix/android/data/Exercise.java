package com.pelnenix.android.data;

/**
 * An exercise the user keeps in one of the exercise categories (local only). checked is list
 * state of the exercise picker and is not stored.
 */
public class Exercise {

	private long id;
	private int status;
	private long categoryId;
	private String description;
	private boolean checked;

	public Exercise(int status, long categoryId, String description) {
		this.status = status;
		this.categoryId = categoryId;
		this.description = description;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getStatus() {
		return status;
	}

	public long getCategoryId() {
		return categoryId;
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

	public void toggleChecked() {
		checked = !checked;
	}
}
