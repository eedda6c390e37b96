package com.pelnenix.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Contact person of a member, sent and received in the profile's contact list.
 */
public class Contact {

	@SerializedName("ignore_for_api1")
	private long id;

	@Expose
	@SerializedName("id")
	private long apiId;

	private long memberApiId;

	@Expose
	@SerializedName("name")
	private String name;

	@Expose
	@SerializedName("phone")
	private String phone;

	@Expose
	@SerializedName("email")
	private String email;

	public Contact() {
	}

	public Contact(long memberApiId, String name, String phone, String email) {
		this.memberApiId = memberApiId;
		this.name = name;
		this.phone = phone;
		this.email = email;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getApiId() {
		return apiId;
	}

	public void setApiId(long apiId) {
		this.apiId = apiId;
	}

	public long getMemberApiId() {
		return memberApiId;
	}

	public void setMemberApiId(long memberApiId) {
		this.memberApiId = memberApiId;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}
}
