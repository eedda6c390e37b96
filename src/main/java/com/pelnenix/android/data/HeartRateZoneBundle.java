/*
 * Describes one set of heart-rate training zones and the date range it applies to. The zones can
 * be held as a map keyed by string, as a list, or as both.
 */
package com.pelnenix.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class HeartRateZoneBundle {
	
	/**
	 * Gson maps id to the key "ignore_for_api1" and bundleId to "id", so an incoming "id" fills
	 * bundleId.
	 */
	@SerializedName("ignore_for_api1")
	private int id;
	
	@SerializedName("id")
	private int bundleId;
	
	@SerializedName("valid_from")
	private String validFrom;
	
	@SerializedName("valid_until")
	private String validUntil;
	
	/**
	 * The map and the list are set separately and neither is derived from the other; the
	 * constructor leaves both null.
	 */
	private Map<String, TrainingZone> zones;
	
	private List<TrainingZone> trainingZones;
	
	public HeartRateZoneBundle(int id, int bundleId, String validFrom, String validUntil) {
		this.id = id;
		this.bundleId = bundleId;
		this.validFrom = validFrom;
		this.validUntil = validUntil;
	}

	@Override
	public String toString() {
		return "HeartRateZoneBundle [id=" + id + ", bundleId=" + bundleId
				+ ", validFrom=" + validFrom + ", validUntil=" + validUntil
				+ "]";
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getBundleId() {
		return bundleId;
	}

	public void setBundleId(int bundleId) {
		this.bundleId = bundleId;
	}

	public String getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(String validFrom) {
		this.validFrom = validFrom;
	}

	/**
	 * Never returns null: after setValidUntil(null) this returns "9999-12-31", while toString
	 * still prints null.
	 */
	public String getValidUntil() {
		// 9999-12-31 is empty date
		return validUntil == null ? "9999-12-31" : validUntil;
	}

	public void setValidUntil(String validUntil) {
		this.validUntil = validUntil;
	}


	public Map<String, TrainingZone> getZones() {
		return zones;
	}

	public void setZones(Map<String, TrainingZone> zones) {
		this.zones = zones;
	}

	public List<TrainingZone> getTrainingZones() {
		return trainingZones;
	}

	public void setTrainingZones(List<TrainingZone> trainingZones) {
		this.trainingZones = trainingZones;
	}
	
}
