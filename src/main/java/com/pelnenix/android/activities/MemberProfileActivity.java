/*
 * Shows the signed-in member's profile as cards of labelled rows, lets the user switch into an
 * edit mode, and saves the edited values. LoadMemberProfileTask may sync from the server, then
 * reads the profile from the local database, and populateProfileContainer rebuilds every card from
 * it. Each row's content view is tagged with a field key, and getProfileFromViews reads the edited
 * values back through those same tags. SaveProfileTask writes the result to the database and
 * starts SyncService. The contact ids, birthdayDate, the new picture and editMode are fields
 * shared across these steps.
 */
package com.pelnenix.android.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.compatlibrary.fragments.DatePickerFragment;
import com.pelnenix.android.data.Address;
import com.pelnenix.android.data.Constants;
import com.pelnenix.android.data.Contact;
import com.pelnenix.android.data.LastUpdate;
import com.pelnenix.android.data.MemberFullProfile;
import com.pelnenix.android.data.MemberProfile;
import com.pelnenix.android.data.MemberProfileRow;
import com.pelnenix.android.fragments.ImagePickerDialogFragment;
import com.pelnenix.android.library.utils.NetworkUtils;
import com.pelnenix.android.services.SyncService;
import com.pelnenix.android.utils.AlertDialogBuilder;
import com.pelnenix.android.utils.ImagePicker;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.utils.SyncUtils;
import com.pelnenix.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Registered as the listener for its own buttons, pull-to-refresh, the date picker, the health
 * radio groups and the Glide picture load, so every callback runs on this instance and shares its
 * fields.
 */
@SuppressLint("DefaultLocale")
public class MemberProfileActivity extends PelnenixBaseActivity implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener, DatePickerDialog.OnDateSetListener, RadioGroup.OnCheckedChangeListener, RequestListener<String, GlideDrawable> {
	
	private App spl;
	/**
	 * Owner id used for the picture lookup and stamped onto the address and contacts built for
	 * saving.
	 */
	private long memberApiId;

	private SwipeRefreshLayout mPullToRefreshLayout;
	
	/**
	 * Chooses editable or read-only row layouts, and forces the contact, address, health and
	 * sports cards to exist even when they are empty.
	 */
	private boolean editMode;
	/**
	 * The local id and API id of the first two contact cards are recorded by
	 * populateProfileContainer and copied onto the rebuilt contacts. SaveProfileTask sets the
	 * local ids to -1 for contacts it saves, and deletes whatever ids remain.
	 */
	private long contactOneId;
	private long contactOneApiId;
	private long contactTwoId;
	private long contactTwoApiId;

	/**
	 * Set from the loaded profile or by onDateSet, and read by getProfileFromViews in place of the
	 * birthday text.
	 */
	public DateTime birthdayDate;

	private ImagePicker mImagePicker;
	/**
	 * Base64 of a newly picked picture, attached to the saved profile. It is cleared when edit
	 * mode is toggled, because the stored picture is reloaded then.
	 */
	private String mNewPictureBase64;
	private ImageView mIconView;
	/**
	 * Used as both the width and the height passed to ImagePicker.
	 */
	private static final int PICTURE_SIZE = 440;
	/**
	 * Becomes true once Glide succeeds or fails, or when there is no stored picture; the
	 * change-picture button is shown only while this and editMode are both true.
	 */
	private boolean imageFinishedLoading;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_profile_activity);
		logOnCreate("Member Profile");

		// PrefUtils.getUserId returns an int here, which is widened to long.
		memberApiId = PrefUtils.getUserId(this);
		spl = getApp();

		initListeners();

		// mIconView must be assigned before createImagePicker, which passes it as the target view.
		mIconView = (ImageView) findViewById(R.id.memberProfileIcon);
		// A picker is rebuilt only when state is being restored, so it can recover its own saved
		// state; on a fresh start mImagePicker stays null until the user picks a source.
		if (savedInstanceState != null)
			mImagePicker = createImagePicker();
		if (mImagePicker != null)
			mImagePicker.onActivityCreated(savedInstanceState, this, mImageSelectedListener);
		init();
	}

	private void initListeners() {
		mPullToRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.ptr_layout);
		mPullToRefreshLayout.setOnRefreshListener(this);
		findViewById(R.id.memberProfileSaveButton).setOnClickListener(this);
		findViewById(R.id.memberProfileCancelButton).setOnClickListener(this);
		findViewById(R.id.memberProfileChangePicture).setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Shows the save bar again when the activity returns to the foreground while editing.
		if (editMode) {
			findViewById(R.id.memberProfileSaveLayout).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mImagePicker != null)
			mImagePicker.onSaveInstanceState(outState);
	}

	/**
	 * Forwards the dialog's two choices; each one creates a fresh ImagePicker.
	 */
	private ImagePickerDialogFragment.OnImageChooserSelectedListener mImageChooserSelectedListener = new ImagePickerDialogFragment.OnImageChooserSelectedListener() {

		@Override
		public void onImageChooserFromGallery() {
			chooseImageFromGallery();
		}

		@Override
		public void onImageChooserTakePicture() {
			chooseImageTakePicture();
		}
	};

	private ImagePicker.OnImageSelectedListener mImageSelectedListener = new ImagePicker.OnImageSelectedListener() {

		@Override
		public void onImageSelected(Bitmap selectedPicture, String base64_encoded, ImageView targetImageView) {
			targetImageView.setVisibility(View.VISIBLE);
			Glide.clear(targetImageView);
			targetImageView.setImageBitmap(selectedPicture);
			mNewPictureBase64 = base64_encoded;
		}
	};

	/**
	 * The content root; every findViewWithTag lookup across the cards starts here.
	 */
	private View getView() {
		return findViewById(android.R.id.content);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(0, R.id.menu_member_edit_profile, 0, "Edit");
		item.setIcon(R.drawable.ic_action_edit);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_member_edit_profile:
				handleEditClick();
				break;
		}
		// The superclass result is returned even after the edit item has been handled.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Toggling reloads the profile with the short interval so that the rows are rebuilt in the
	 * other layout set. Rebuilding from the loaded profile drops any unsaved text edits. An
	 * unsaved new picture is discarded by reloading the stored one.
	 */
	public void handleEditClick() {
		editMode = !editMode;
		findViewById(R.id.memberProfileSaveLayout).setVisibility(editMode ? View.VISIBLE : View.GONE);
		showHideChangePicture();
		new LoadMemberProfileTask(this).execute(Constants.UPDATE_SHORT);
		if (mNewPictureBase64 != null) {
			loadMemberPicture();
			mNewPictureBase64 = null;
		}
		Utils.hideKeyboard(this);
	}

	/**
	 * Assumes edit mode is on, so the toggle switches it off; the change-picture button is then
	 * hidden explicitly.
	 */
	public void handleCancelClick() {
		handleEditClick();
		findViewById(R.id.memberProfileChangePicture).setVisibility(View.GONE);
	}

	/**
	 * A null profile means the first or last name is empty, and the screen stays in edit mode. On
	 * success, editMode is cleared before the task runs, so its onPostExecute rebuilds the
	 * read-only layout.
	 */
	public void handleSaveClick() {
		MemberFullProfile profile = getProfileFromViews();
		if (profile == null) {
			Toast.makeText(this, "First and last name fields must be filled!", Toast.LENGTH_SHORT).show();
		} else {
			editMode = false;
			showHideChangePicture();
			new SaveProfileTask().execute(profile);
			findViewById(R.id.memberProfileSaveLayout).setVisibility(View.GONE);
			Utils.hideKeyboard(this);
		}
	}

	private void showHideChangePicture() {
		if (imageFinishedLoading && editMode)
			findViewById(R.id.memberProfileChangePicture).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.memberProfileChangePicture).setVisibility(View.GONE);
	}

	private void init() {
		loadMemberPicture();
		// The first load passes the extra-long interval, so LoadMemberProfileTask downloads only
		// when LastUpdate.shouldUpdate accepts that interval.
		new LoadMemberProfileTask(this).execute(Constants.UPDATE_EXTRA_LONG);
	}

	/**
	 * Reads the stored profile only to get the picture. With no picture, the icon is hidden and
	 * loading counts as finished; otherwise Glide loads it and reports back through
	 * onResourceReady or onException. A null profile leaves imageFinishedLoading false.
	 */
	private void loadMemberPicture() {
		spl.getDataController().open();
		MemberProfile profile = spl.getDataController().loadMemberProfileFromDatabase(memberApiId, false, false);
		if (profile != null) {
			if (profile.getPicture440() == null) {
				imageFinishedLoading = true;
				mIconView.setVisibility(View.GONE);
			} else {
				Glide.with(this).load(profile.getPicture440()).centerCrop().listener(this).into(mIconView);
			}
		}
		spl.getDataController().closeRequest();
	}

	private View getView(LayoutInflater inflater, MemberProfileRow data) {
		// Labels longer than 11 characters use the long layouts. "Postal code" has exactly 11
		// characters, so it still gets the short row.
		boolean longLabel = data.getLabel().length() > 11;
		int layout;
		// Radio rows use the radio layout only in edit mode. Otherwise, and for rows that are not
		// editable, the plain long or short layout is used.
		if (data.hasRadio()) {
			if (editMode) {
				layout = R.layout.member_profile_data_child_row_radios_editable;
			} else {
				layout = R.layout.member_profile_data_child_row_long;
			}
		} else if (longLabel) {
			if (editMode) {
				if (data.isEditable()) {
					layout = R.layout.member_profile_data_child_row_long_editable;
				} else {
					layout = R.layout.member_profile_data_child_row_long;
				}
			} else {
				layout = R.layout.member_profile_data_child_row_long;
			}
		} else {
			if (editMode) {
				if (data.isEditable()) {
					layout = R.layout.member_profile_data_child_row_editable;
				} else {
					layout = R.layout.member_profile_data_child_row;
				}
			} else {
				layout = R.layout.member_profile_data_child_row;
			}
		}
		final View row = inflater.inflate(layout, null, false);
		TextView label = ((TextView) row.findViewById(R.id.memberProfileDataRowLabel));
		label.setText(data.getLabel());
		TextView content = ((TextView) row.findViewById(R.id.memberProfileDataRowContent));
		// An empty value hides the row only for long labels in read mode; in every other case the
		// row is shown with the layout's default text.
		if (data.getContent() == null || "".equals(data.getContent())) {
			if (longLabel && !editMode) {
				row.setVisibility(View.GONE);
				return row;
			}
		} else {
			content.setText(data.getContent());
		}
		// The content view carries the field key, which is how getProfileFromViews and
		// onCheckedChanged find it.
		content.setTag(data.getTag());
		// Rows that are not editable become clickable in edit mode and carry the same key. Because
		// findViewWithTag checks a parent before its children, a lookup by "gender" or "birthday"
		// returns the row, so callers then look up the content child by id.
		if (!data.isEditable() && editMode) {
			row.setTag(data.getTag());
			row.setOnClickListener(this);
			row.setClickable(true);
			row.setBackgroundResource(R.drawable.spinner_background_holo_light);
		}
		if (data.hasRadio() && editMode) {
			// The group is tagged "radio:" plus the key so it stays distinct from the content
			// view's tag; onCheckedChanged strips the prefix to get back to the content view.
			RadioGroup radio = (RadioGroup) row.findViewById(R.id.memberProfileDataRowRadioGroup);
			radio.setTag("radio:" + data.getTag());
			radio.setOnCheckedChangeListener(this);
			// An empty value starts on No and any value starts on Yes. The check is posted 100 ms
			// later, once populateProfileContainer has attached the row, so the resulting
			// onCheckedChanged call can find the content view from the root.
			if (data.getContent() == null || "".equals(data.getContent())) {
				final RadioButton btn = (RadioButton) row.findViewById(R.id.memberProfileDataRowNo);
				btn.postDelayed(new Runnable() {
					public void run() {
						btn.setChecked(true);
					}
				}, 100);
			} else {
				final RadioButton btn = (RadioButton) row.findViewById(R.id.memberProfileDataRowYes);
				btn.postDelayed(new Runnable() {
					public void run() {
						btn.setChecked(true);
					}
				}, 100);
			}
		}
		return row;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Yes shows the answer's text field and No hides it. If no view carries the key, nothing
		// changes.
		String tag = String.valueOf(group.getTag()).replace("radio:", "");
		TextView v = (TextView) getView().findViewWithTag(tag);
		if (v != null)
			switch (checkedId) {
				case R.id.memberProfileDataRowYes:
					v.setVisibility(View.VISIBLE);
					break;
				case R.id.memberProfileDataRowNo:
					v.setVisibility(View.GONE);
					break;
			}
	}

	private View getGroupView(LayoutInflater inflater, String label) {
		View row = inflater.inflate(R.layout.member_profile_data_group_row, null, false);
		((TextView) row.findViewById(R.id.memberProfileDataRowGroupLabel)).setText(label);
		return row;
	}

	/**
	 * Clears the container and rebuilds every card. The editMode parameter shadows the field, and
	 * both callers pass the field's value.
	 */
	private void populateProfileContainer(MemberFullProfile profile, boolean editMode) {
		if (profile == null)
			return;

		LinearLayout container = (LinearLayout) findViewById(R.id.memberProfileContainer);
		container.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		ViewGroup card;

		// PERSONAL DATA
		container.addView(getGroupView(inflater, "PERSONAL DATA"));
		card = (ViewGroup) inflater.inflate(R.layout.card_layout, container, false);
		card.addView(getView(inflater, new MemberProfileRow("First name", profile.getFirstName(), "firstname")));
		card.addView(getView(inflater, new MemberProfileRow("Last name", profile.getLastName(), "lastname")));
		// Gender and Birthday are not typed in; in edit mode they are set through the dialogs in
		// handleRowClick.
		card.addView(getView(inflater, new MemberProfileRow("Gender", profile.getGender(), "gender", false, false)));
		String birthday = "";
		if (profile.getBirthday() != null) {
			birthdayDate = new DateTime(profile.getBirthday());
			// Prints with a trailing space in English, so a birthday of 2001-03-05 is shown as
			// "March 5, 2001 ".
			birthday = DateTimeFormat.forPattern("MMMM d, yyyy ").withLocale(Locale.ENGLISH).print(birthdayDate);
		}
		card.addView(getView(inflater, new MemberProfileRow("Birthday", birthday, "birthday", false, false)));
		card.addView(getView(inflater, new MemberProfileRow("Email", profile.getEmail(), "email")));
		card.addView(getView(inflater, new MemberProfileRow("Phone", profile.getPhone(), "phone")));
		card.addView(getView(inflater, new MemberProfileRow("School", profile.getSchool(), "school")));
		container.addView(card);

		// CONTACTS
		int maxContacts = editMode ? 2 : profile.getContacts() != null ? profile.getContacts().size() : 0;
		if (maxContacts != 0) {
			container.addView(getGroupView(inflater, "CONTACTS"));
			for (int pos = 0; pos < maxContacts; pos++) {
				ViewGroup contactCard = (ViewGroup) inflater.inflate(R.layout.card_layout, container, false);
				Contact contact = profile.getContacts() == null || pos >= profile.getContacts().size() ? new Contact() : profile.getContacts().get(pos);
				// Tags are numbered from 1, so the card at pos 0 gets name1, email1 and phone1.
				contactCard.addView(getView(inflater, new MemberProfileRow("Name", contact.getName(), Utils.format("name%d", pos + 1))));
				contactCard.addView(getView(inflater, new MemberProfileRow("Email", contact.getEmail(), Utils.format("email%d", pos + 1))));
				contactCard.addView(getView(inflater, new MemberProfileRow("Phone", contact.getPhone(), Utils.format("phone%d", pos + 1))));
				if (pos == 0) {
					contactOneId = contact.getId();
					contactOneApiId = contact.getApiId();
				} else if (pos == 1) {
					contactTwoId = contact.getId();
					contactTwoApiId = contact.getApiId();
				}
				container.addView(contactCard);
			}
		}

		// ADDRESS
		Address address = profile.getAddress();
		if (address == null && editMode)
			address = new Address();
		if (address != null || editMode) {
			container.addView(getGroupView(inflater, "ADDRESS"));
			card = (ViewGroup) inflater.inflate(R.layout.card_layout, container, false);
			card.addView(getView(inflater, new MemberProfileRow("Country", address.getCountry(), "country")));
			card.addView(getView(inflater, new MemberProfileRow("State", address.getState(), "state")));
			card.addView(getView(inflater, new MemberProfileRow("City", address.getCity(), "city")));
			card.addView(getView(inflater, new MemberProfileRow("Street", address.getStreet(), "street")));
			card.addView(getView(inflater, new MemberProfileRow("House", address.getHouse(), "house")));
			card.addView(getView(inflater, new MemberProfileRow("Apartment", address.getApartment(), "apartment")));
			card.addView(getView(inflater, new MemberProfileRow("Postal code", address.getZip(), "zip")));
			container.addView(card);
		}

		// HEALTH INFO
		if (profile.hasHealthInfoInformation() || editMode) {
			container.addView(getGroupView(inflater, "HEALTH INFO"));
		card = (ViewGroup) inflater.inflate(R.layout.card_layout, container, false);
			card.addView(getView(inflater, new MemberProfileRow(getString(R.string.member_profile_heart_trouble), profile.getHeartTrouble(), "heart_trouble", false, true, true)));
			card.addView(getView(inflater, new MemberProfileRow(getString(R.string.member_profile_chest_pains), profile.getChestPains(), "chest_pains", false, true, true)));
			card.addView(getView(inflater, new MemberProfileRow(getString(R.string.member_profile_dizziness), profile.getDizziness(), "dizziness", false, true, true)));
			card.addView(getView(inflater, new MemberProfileRow(getString(R.string.member_profile_blood_pressure_high), profile.getBloodPressureHigh(), "blood_pressure_high", false, true, true)));
			card.addView(getView(inflater, new MemberProfileRow(getString(R.string.member_profile_bone_joint_problems), profile.getBoneJointProblems(), "bone_joint_problems", false, true, true)));
			card.addView(getView(inflater, new MemberProfileRow(getString(R.string.member_profile_been_hospital), profile.getBeenHospital(), "been_hospital", false, true, true)));
			card.addView(getView(inflater, new MemberProfileRow(getString(R.string.member_profile_taking_medication), profile.getTakingMedication(), "taking_medication", false, true, true)));
			card.addView(getView(inflater, new MemberProfileRow(getString(R.string.member_profile_breathing_difficulties), profile.getBreathingDifficulties(), "breathing_difficulties", false, true, true)));
			card.addView(getView(inflater, new MemberProfileRow(getString(R.string.member_profile_diabetes_epilepsy), profile.getDiabetesEpilepsy(), "diabetes_epilepsy", false, true, true)));
			card.addView(getView(inflater, new MemberProfileRow(getString(R.string.member_profile_allergy), profile.getAllergy(), "allergy", false, true, true)));
			card.addView(getView(inflater, new MemberProfileRow(getString(R.string.member_profile_other_reason), profile.getOtherReason(), "other_reason", false, true, true)));
			container.addView(card);
		}

		// SPORT HISTORY
		if (profile.hasSportsHistory() || editMode) {
			container.addView(getGroupView(inflater, "SPORTS HISTORY"));
		card = (ViewGroup) inflater.inflate(R.layout.card_layout, container, false);
			card.addView(getView(inflater, new MemberProfileRow(getString(R.string.member_profile_training_history), profile.getTrainingHistory(), "training_history")));
			card.addView(getView(inflater, new MemberProfileRow(getString(R.string.member_profile_physical_activity), profile.getPhysicalActivity(), "physical_activity")));
			card.addView(getView(inflater, new MemberProfileRow(getString(R.string.member_profile_best_results), profile.getBestResults(), "best_results")));
			card.addView(getView(inflater, new MemberProfileRow(getString(R.string.member_profile_comments), profile.getComments(), "comments")));
			container.addView(card);
		}

	}

	/**
	 * Only works on the edit-mode layout, since contact card 2 and the empty cards exist only
	 * then. It returns null when the first or last name is empty, for example first "Ann" with an
	 * empty last name.
	 */
	private MemberFullProfile getProfileFromViews() {
		String firstName = ((TextView) getView().findViewWithTag("firstname")).getText().toString();
		String lastName = ((TextView) getView().findViewWithTag("lastname")).getText().toString();
		if (firstName.length() == 0 || lastName.length() == 0)
			return null;
		// The "gender" lookup returns the clickable row, so the text is read from its content
		// child.
		String gender = ((TextView) getView().findViewWithTag("gender").findViewById(R.id.memberProfileDataRowContent)).getText().toString();
		String phone = ((TextView) getView().findViewWithTag("phone")).getText().toString();
		String email = ((TextView) getView().findViewWithTag("email")).getText().toString();
		String school = ((TextView) getView().findViewWithTag("school")).getText().toString();
		// Taken from birthdayDate rather than the displayed text, for example "2001-03-05"; null
		// if no date was ever set.
		String birthday = birthdayDate == null ? null : birthdayDate.toString("yyyy-MM-dd");
		// ADDRESS
		String country = ((TextView) getView().findViewWithTag("country")).getText().toString();
		String state = ((TextView) getView().findViewWithTag("state")).getText().toString();
		String city = ((TextView) getView().findViewWithTag("city")).getText().toString();
		String street = ((TextView) getView().findViewWithTag("street")).getText().toString();
		String house = ((TextView) getView().findViewWithTag("house")).getText().toString();
		String apartment = ((TextView) getView().findViewWithTag("apartment")).getText().toString();
		String zip = ((TextView) getView().findViewWithTag("zip")).getText().toString();
		// An Address is built from the seven fields whatever they contain.
		Address address = new Address(memberApiId, country, state, city, zip, street, house, apartment);

		// CONTACTS
		List<Contact> contacts = new ArrayList<Contact>();
		String c1name = ((TextView) getView().findViewWithTag("name1")).getText().toString();
		String c1phone = ((TextView) getView().findViewWithTag("phone1")).getText().toString();
		String c1email = ((TextView) getView().findViewWithTag("email1")).getText().toString();
		// Copying the remembered ids lets saving update the existing records. A card whose three
		// fields are all empty is left out of the list, and SaveProfileTask then deletes its
		// stored record.
		Contact contact1 = new Contact(memberApiId, c1name, c1phone, c1email);
		contact1.setId(contactOneId);
		contact1.setApiId(contactOneApiId);
		String c2name = ((TextView) getView().findViewWithTag("name2")).getText().toString();
		String c2phone = ((TextView) getView().findViewWithTag("phone2")).getText().toString();
		String c2email = ((TextView) getView().findViewWithTag("email2")).getText().toString();
		Contact contact2 = new Contact(memberApiId, c2name, c2phone, c2email);
		contact2.setId(contactTwoId);
		contact2.setApiId(contactTwoApiId);
		if (c1name.length() != 0 || c1phone.length() != 0 || c1email.length() != 0)
			contacts.add(contact1);
		if (c2name.length() != 0 || c2phone.length() != 0 || c2email.length() != 0)
			contacts.add(contact2);

		// HEALTH INFO
		String heartTrouble = getHealthInfoString("heart_trouble");
		String chestPains = getHealthInfoString("chest_pains");
		String dizziness = getHealthInfoString("dizziness");
		String bloodPressureHigh = getHealthInfoString("blood_pressure_high");
		String boneJointProblems = getHealthInfoString("bone_joint_problems");
		String beenHospital = getHealthInfoString("been_hospital");
		String takingMedication = getHealthInfoString("taking_medication");
		String breathingDifficulties = getHealthInfoString("breathing_difficulties");
		String diabetesEpilepsy = getHealthInfoString("diabetes_epilepsy");
		String allergy = getHealthInfoString("allergy");
		String otherReason = getHealthInfoString("other_reason");

		// SPORT HISTORY
		String trainingHistory = ((TextView) getView().findViewWithTag("training_history")).getText().toString();
		String physicalActivity = ((TextView) getView().findViewWithTag("physical_activity")).getText().toString();
		String bestResults = ((TextView) getView().findViewWithTag("best_results")).getText().toString();
		String comments = ((TextView) getView().findViewWithTag("comments")).getText().toString();

		MemberFullProfile profile = new MemberFullProfile(memberApiId, 0,
				firstName, lastName, gender, birthday, phone, email, school,
				address, contacts,
				heartTrouble, chestPains, dizziness, bloodPressureHigh,
				boneJointProblems, beenHospital, takingMedication, breathingDifficulties,
				diabetesEpilepsy, allergy, otherReason, trainingHistory,
				physicalActivity, bestResults, comments);
		// The picture is attached only when a new one was picked in this edit session.
		if (mNewPictureBase64 != null)
			profile.setPicture64(mNewPictureBase64);
		return profile;
	}

	// An answer of "No" is stored as an empty string
	private String getHealthInfoString(String tag) {
		// Any checked id other than No, including none (-1), returns the answer field's text, even
		// when that field is hidden.
		return ((RadioGroup) getView().findViewWithTag("radio:" + tag)).getCheckedRadioButtonId() == R.id.memberProfileDataRowNo ? ""
				: ((TextView) getView().findViewWithTag(tag)).getText().toString();
	}

	@Override
	public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
		findViewById(R.id.memberProfileIcon).setVisibility(View.GONE);
		imageFinishedLoading = true;
		showHideChangePicture();
		return false;
	}

	@Override
	public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
		imageFinishedLoading = true;
		showHideChangePicture();
		return false;
	}

	/**
	 * The row's tag selects the dialog. For gender, the chosen word is written into the row's
	 * content text, which is what getProfileFromViews saves.
	 */
	private void handleRowClick(final View v) {
		if (v.getTag().equals("gender")) {
			AlertDialog.Builder builder = AlertDialogBuilder.create(this);
			builder.setTitle("Select gender");
			final String[] items = { "male", "female" };
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					((TextView) v.findViewById(R.id.memberProfileDataRowContent)).setText(items[item]);
				}
			});
			builder.setNeutralButton("Close", null);
			builder.show();
		} else if (v.getTag().equals("birthday")) {
			// Only used to seed the picker. birthdayDate is set to the chosen value only when
			// onDateSet runs, so a cancelled picker saves no birthday.
			DateTime seed = birthdayDate == null ? DateTime.now().minusYears(15) : birthdayDate;
			// 15 years ago from now
			DialogFragment datePicker = DatePickerFragment.newInstance(seed.getYear(), seed.getMonthOfYear(),
					seed.getDayOfMonth());
			((DatePickerFragment) datePicker).setOnDateSetListener(this);
			((DatePickerFragment) datePicker).setAllowDatesInTheFuture(false);
			datePicker.show(getSupportFragmentManager(), "datePicker");
		}
	}

	@Override
	public void onClick(View v) {
		// Data rows are recognised by the id their layouts give them, and handleRowClick then
		// dispatches on their tag.
		switch (v.getId()) {
			case R.id.memberProfileChangePicture:
				handlePictureClick();
				break;
			case R.id.memberProfileCancelButton:
				handleCancelClick();
				break;
			case R.id.memberProfileSaveButton:
				handleSaveClick();
				break;
			case R.id.memberProfileDataChildRow:
				handleRowClick(v);
				break;
		}
	}

	private void handlePictureClick() {
		ImagePickerDialogFragment picker = ImagePickerDialogFragment.newInstance();
		picker.setOnImageChooserSelectedListener(mImageChooserSelectedListener);
		picker.show(getSupportFragmentManager(), ImagePickerDialogFragment.class.getSimpleName());
	}

	public void chooseImageFromGallery() {
		// Each choice replaces the previous picker, and its result arrives through
		// onActivityResult.
		mImagePicker = createImagePicker();
		mImagePicker.chooseFromGallery();
	}

	public void chooseImageTakePicture() {
		mImagePicker = createImagePicker();
		mImagePicker.takePicture();
	}

	private ImagePicker createImagePicker() {
		return new ImagePicker(mIconView, PICTURE_SIZE, PICTURE_SIZE, this, mImageSelectedListener);
	}

	@Override
	public void onRefresh() {
		if (NetworkUtils.isNetworkAvailable(this)) {
			// The forced interval makes the task download regardless of the last update. When
			// offline the task is not run, so the spinner is stopped here.
			new LoadMemberProfileTask(this).execute(Constants.UPDATE_FORCE);
		} else {
			NetworkUtils.showNoNetworkConnectionDialog(this);
			mPullToRefreshLayout.setRefreshing(false);
		}
		LogUtils.onEvent(this, "Member Profile Pull To Refresh");
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// withDate keeps the current time of day and takes the month as 1 to 12, and monthOfYear
		// is passed to it unchanged.
		birthdayDate = new DateTime().withDate(year, monthOfYear, dayOfMonth);
		((TextView) getView().findViewWithTag("birthday").findViewById(R.id.memberProfileDataRowContent)).setText(DateTimeFormat.forPattern(
				"MMMM d, yyyy ").withLocale(Locale.ENGLISH).print(birthdayDate));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result is forwarded to the picker, and the superclass is not called.
		if (mImagePicker != null)
			mImagePicker.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The Integer parameter is the update interval that LastUpdate.shouldUpdate checks.
	 */
	private class LoadMemberProfileTask extends AsyncTask<Integer, Void, MemberFullProfile> {

		private App spl;
		private Context context;

		public LoadMemberProfileTask(Context context) {
			super();
			this.context = context;
			spl = (App) context.getApplicationContext();
		}

		@Override
		protected MemberFullProfile doInBackground(Integer... params) {
			int updateInterval = params[0];
			int user = PrefUtils.getUserId(context);
			String agreement = PrefUtils.getAgreement(context);
			LastUpdate lastUpdate = spl.getDataController().loadLastUpdate(LastUpdate.MEMBER_PROFILE);

			// A download happens only when the network is up and the interval has elapsed.
			// publishProgress shows the spinner only in that case, and the LastUpdate record is
			// then written back. The local profile is returned either way.
			if (NetworkUtils.isNetworkAvailable(context) && lastUpdate.shouldUpdate(updateInterval)) {
				publishProgress();
				SyncUtils.downloadMemberProfile(context, user, agreement);
				spl.getDataController().addOrUpdateLastUpdateToDatabase(lastUpdate);
			}

			return spl.getDataController().loadMemberFullProfileFromDatabase(user);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			mPullToRefreshLayout.setRefreshing(true);
		}

		@Override
		protected void onPostExecute(MemberFullProfile result) {
			super.onPostExecute(result);
			mPullToRefreshLayout.setRefreshing(false);
			// Builds with editMode as it stands when the task finishes, not when it started.
			populateProfileContainer(result, editMode);
		}

	}

	private class SaveProfileTask extends AsyncTask<MemberFullProfile, String, MemberFullProfile> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPullToRefreshLayout.setRefreshing(true);
			// The data controller opened here is released by closeRequest in onPostExecute.
			spl.getDataController().open();
		}

		@Override
		protected MemberFullProfile doInBackground(MemberFullProfile... params) {
			MemberFullProfile profile = params[0];
			spl.getDataController().addOrUpdateMemberProfile(profile);
			if (profile.getAddress() != null) {
				profile.getAddress().setMemberApiId(profile.getMemberApiId());
				spl.getDataController().addOrUpdateAddress(profile.getAddress());
			} else {
				spl.getDataController().deleteAddress(memberApiId);
			}
			// Each saved contact clears the matching remembered id. For example, with stored
			// contacts 7 and 9 and card 2 cleared, only 7 is saved, contactOneId becomes -1, and
			// contact 9 is deleted.
			for (Contact contact : profile.getContacts()) {
				contact.setMemberApiId(profile.getMemberApiId());
				spl.getDataController().addOrUpdateContact(contact, false);
				if (contact.getId() == contactOneId)
					contactOneId = -1;
				if (contact.getId() == contactTwoId)
					contactTwoId = -1;
			}
			if (contactOneId != -1)
				spl.getDataController().deleteContactById(contactOneId);
			if (contactTwoId != -1)
				spl.getDataController().deleteContactById(contactTwoId);
			// Local writes finish before the sync service is started with the member-profile
			// action.
			SyncService.start(MemberProfileActivity.this, "com.pelnenix.android.sync_member_profile");
			return profile;
		}

		@Override
		protected void onPostExecute(MemberFullProfile result) {
			super.onPostExecute(result);
			mPullToRefreshLayout.setRefreshing(false);
			// Rebuilds from the profile object that was just saved, without reading the database
			// again.
			populateProfileContainer(result, editMode);
			spl.getDataController().closeRequest();
		}

	}

}
