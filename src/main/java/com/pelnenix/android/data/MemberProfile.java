package com.pelnenix.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The member's personal data as the profile endpoint sends and receives it; MemberFullProfile adds
 * the health and sport answers. The member's server id is the profile id.
 */
public class MemberProfile {

	@SerializedName("ignore_for_api1")
	private long id;

	@Expose
	@SerializedName("id")
	private long memberApiId;

	private int state;

	@Expose
	@SerializedName("first_name")
	private String firstName;

	@Expose
	@SerializedName("last_name")
	private String lastName;

	@Expose
	@SerializedName("gender")
	private String gender;

	/**
	 * "yyyy-MM-dd".
	 */
	@Expose
	@SerializedName("birthday")
	private String birthday;

	@Expose
	@SerializedName("phone")
	private String phone;

	@Expose
	@SerializedName("email")
	private String email;

	@Expose
	@SerializedName("school")
	private String school;

	@Expose
	@SerializedName("picture_id")
	private long pictureId;

	/**
	 * A new picture, base64 encoded, sent with the profile when the member changed it.
	 */
	@Expose
	@SerializedName("picture64")
	private String picture64;

	/**
	 * URL of the 440-pixel picture.
	 */
	@Expose
	@SerializedName("picture_440")
	private String picture440;

	@Expose
	@SerializedName("address")
	private Address address;

	@Expose
	@SerializedName("contacts")
	private List<Contact> contacts;

	public MemberProfile(long memberApiId, int membershipState, String firstname, String lastname, String sex,
			String birthday, String phone, String email, String text, Address address, List<Contact> contacts) {
		this.memberApiId = memberApiId;
		this.state = membershipState;
		this.firstName = firstname;
		this.lastName = lastname;
		this.gender = sex;
		this.birthday = birthday;
		this.phone = phone;
		this.email = email;
		this.school = text;
		this.address = address;
		this.contacts = contacts;
	}

	public MemberProfile(long id, long memberApiId, int membershipState, String firstname, String lastname,
			String gender, String dob, String phone, String email, String club, long pictureId, String pictureBase64,
			String picturePath) {
		this.id = id;
		this.memberApiId = memberApiId;
		this.state = membershipState;
		this.firstName = firstname;
		this.lastName = lastname;
		this.gender = gender;
		this.birthday = dob;
		this.phone = phone;
		this.email = email;
		this.school = club;
		this.pictureId = pictureId;
		this.picture64 = pictureBase64;
		this.picture440 = picturePath;
	}

	public long getMemberApiId() {
		return memberApiId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getGender() {
		return gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public String getSchool() {
		return school;
	}

	public long getPictureId() {
		return pictureId;
	}

	public String getPicture64() {
		return picture64;
	}

	public void setPicture64(String picture64) {
		this.picture64 = picture64;
	}

	public String getPicture440() {
		return picture440;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
	}
}
