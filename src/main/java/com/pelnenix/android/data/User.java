/*
 * Carries a user's registration fields to and from JSON through Gson, with each field's snake_case
 * key set by @SerializedName. Callers fill it through the profile constructor or the setters and
 * then set whichever credential applies. The password has a setter but no getter, so it flows out
 * into JSON but is not read back through this class.
 */
package com.pelnenix.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Registration data: names, email and either a password or a Google or Facebook token.
 */
public class User {

	@Expose
	@SerializedName("first_name")
	private String firstName;

	@Expose
	@SerializedName("last_name")
	private String lastName;

	@Expose
	@SerializedName("email")
	private String email;

	/**
	 * Set through setPassword only; stays null for a registration that uses a Google or Facebook
	 * token.
	 */
	@Expose
	@SerializedName("password")
	private String password;

	@Expose
	@SerializedName("gender")
	private String gender;

	/**
	 * "yyyy-MM-dd".
	 */
	@Expose
	@SerializedName("birthday")
	private String birthday;

	/**
	 * Written once by the profile constructor; the class has no getter or setter for it.
	 */
	@Expose
	@SerializedName("picture_url")
	private String pictureUrl;

	/**
	 * Null unless the user signs up through Google; set after construction.
	 */
	@Expose
	@SerializedName("google_token")
	private String googleToken;

	@Expose
	@SerializedName("facebook_token")
	private String facebookToken;

	/**
	 * Lets Gson create the object and fill the fields, and lets callers start empty and use the
	 * setters.
	 */
	public User() {
	}

	/**
	 * Fills the profile fields only, so password and both tokens start out null until one of the
	 * setters supplies a credential.
	 */
	public User(String firstName, String lastName, String email, String gender, String birthday, String pictureUrl) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.gender = gender;
		this.birthday = birthday;
		this.pictureUrl = pictureUrl;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getGoogleToken() {
		return googleToken;
	}

	public void setGoogleToken(String googleToken) {
		this.googleToken = googleToken;
	}

	public String getFacebookToken() {
		return facebookToken;
	}

	public void setFacebookToken(String facebookToken) {
		this.facebookToken = facebookToken;
	}
}
