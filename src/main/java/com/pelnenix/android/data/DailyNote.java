/*
 * Carries a day's private note and coach note keyed by date, with Gson mapping them to the JSON
 * keys "note" and "coach_note". Only date and the two notes are annotated for JSON; id and state
 * are set through the constructors or setters.
 */
package com.pelnenix.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DailyNote {

	private long id;
	private int state;
	
	@Expose
	@SerializedName("date")
	private String date;
		
	@Expose
	@SerializedName("note")
	private String privateNote;
	
	@Expose
	@SerializedName("coach_note")
	private String coachNote;
	
	public DailyNote(long id, int state, String date, String privateNote, String coachNote) {
		this.id = id;
		this.state = state;
		this.date = date;
		this.privateNote = privateNote;
		this.coachNote = coachNote;
	}
	
	public DailyNote(int state, String date, String privateNote, String coachNote) {
		this.state = state;
		this.date = date;
		this.privateNote = privateNote;
		this.coachNote = coachNote;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
	
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getPrivateNote() {
		return privateNote;
	}

	public void setPrivateNote(String privateNote) {
		this.privateNote = privateNote;
	}

	public String getCoachNote() {
		return coachNote;
	}

	public void setCoachNote(String coachNote) {
		this.coachNote = coachNote;
	}
	
	/**
	 * A note counts only if it is non-null and has at least one character, so null and "" are both
	 * treated as absent.
	 */
	public boolean hasNotes() {
		if ((privateNote != null && privateNote.length() != 0) || (coachNote != null && coachNote.length() != 0)) {
			return true;
		} else {
			return false;
		}
	} 
	
}
