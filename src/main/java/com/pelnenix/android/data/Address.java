package com.pelnenix.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Postal address of a member, sent and received inside the profile. One stored address per
 * member, linked by memberApiId.
 */
public class Address {

	private long memberApiId;

	@Expose
	@SerializedName("country")
	private String country;

	@Expose
	@SerializedName("state")
	private String state;

	@Expose
	@SerializedName("city")
	private String city;

	@Expose
	@SerializedName("zip")
	private String zip;

	@Expose
	@SerializedName("street")
	private String street;

	@Expose
	@SerializedName("house")
	private String house;

	@Expose
	@SerializedName("apartment")
	private String apartment;

	public Address() {
	}

	public Address(long memberApiId, String country, String state, String city, String zip, String street,
			String house, String apartment) {
		this.memberApiId = memberApiId;
		this.country = country;
		this.state = state;
		this.city = city;
		this.zip = zip;
		this.street = street;
		this.house = house;
		this.apartment = apartment;
	}

	public long getMemberApiId() {
		return memberApiId;
	}

	public void setMemberApiId(long memberApiId) {
		this.memberApiId = memberApiId;
	}

	public String getCountry() {
		return country;
	}

	public String getState() {
		return state;
	}

	public String getCity() {
		return city;
	}

	public String getZip() {
		return zip;
	}

	public String getStreet() {
		return street;
	}

	public String getHouse() {
		return house;
	}

	public String getApartment() {
		return apartment;
	}
}
