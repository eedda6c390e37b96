/*
 * Drives MemberProfileActivity through its view and edit modes and checks what lands in the local
 * database and what API.get(app).profile() returns. Every test starts with openProfile, which logs
 * in with its own address, downloads the profile and sets the auth field the checks read. The edit
 * helper switches the screen to edit mode, and save taps Save and runs the profile sync. Fields
 * and rows are looked up by the tags the screen gives its views. pickFromGallery and pickPhoto
 * drive the picture chooser and answer the gallery pick with a generated JPEG.
 */
package com.pelnenix.android.profile;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.Screens;
import com.pelnenix.android.TestSupport;
import com.pelnenix.android.activities.MemberProfileActivity;
import com.pelnenix.android.data.Authentication;
import com.pelnenix.android.data.MemberFullProfile;
import com.pelnenix.android.data.MemberProfile;
import com.pelnenix.android.utils.API;
import com.pelnenix.android.utils.SyncUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The member profile and its picture, from the screen the drawer header opens to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MemberProfileTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by openProfile; the database and server checks read its user, so openProfile must run
	 * before any of them.
	 */
	private Authentication auth;

	@Test
	public void editedProfileIsSavedLocallyAndSyncedToTheServer() throws Exception {
		MemberProfileActivity activity = openProfile("profile-edit@example.com");
		// The downloaded profile's first name; the empty-name test expects this same value to be
		// stored still after its refused save.
		assertEquals("Test", field(activity, "firstname").getText().toString());
		assertEquals("profile-edit@example.com", field(activity, "email").getText().toString());

		edit(activity);
		field(activity, "lastname").setText("Runner");
		field(activity, "city").setText("Tartu");
		field(activity, "name1").setText("Coach Carter");
		row(activity, "radio:allergy").findViewById(R.id.memberProfileDataRowYes).performClick();
		field(activity, "allergy").setText("Pollen");
		row(activity, "gender").performClick();
		// Lets the dialog opened by the gender row show before getLatestDialog fetches it; item 1
		// of its list arrives on the server as female.
		ShadowLooper.idleMainLooper();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		row(activity, "birthday").performClick();
		ShadowLooper.idleMainLooper();
		DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 4 is May and the server gets 1990-05-12.
		birthday.getDatePicker().updateDate(1990, 4, 12);
		birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the date dialog's work before Save reads the birthday row.
		ShadowLooper.idleMainLooper();
		save(activity);

		MemberFullProfile local = ((App) app).getDataController().loadMemberFullProfileFromDatabase(auth.getUser());
		assertEquals("Runner", local.getLastName());
		assertEquals("Tartu", local.getAddress().getCity());
		assertEquals("Runner", field(activity, "lastname").getText().toString());
		// After saving, the screen is back in view mode: the field shows the new text but is no
		// longer an EditText.
		assertFalse(field(activity, "lastname") instanceof EditText);

		MemberFullProfile server = API.get(app).profile();
		assertEquals("Runner", server.getLastName());
		assertEquals("Tartu", server.getAddress().getCity());
		assertEquals("Coach Carter", server.getContacts().get(0).getName());
		assertEquals("Pollen", server.getAllergy());
		assertEquals("female", server.getGender());
		assertEquals("1990-05-12", server.getBirthday());
		// A question never answered is sent as an empty string rather than left out.
		assertEquals("", server.getHeartTrouble());
	}

	@Test
	public void profileSavedOfflineGoesUpInTheMainScreensFullSync() throws Exception {
		MemberProfileActivity activity = openProfile("profile-offline@example.com");
		edit(activity);
		field(activity, "school").setText("Night School");
		// Keeps the current network state so it can be restored after the save and its sync have
		// run without a network.
		NetworkInfo network = Screens.cutNetwork();
		activity.findViewById(R.id.memberProfileSaveButton).performClick();
		// This profile sync cannot upload, so the change waits locally until the full sync the
		// main screen runs.
		Screens.sync("sync_member_profile");
		Screens.restoreNetwork(network);
		Screens.mainScreen();
		Screens.sync("sync_all");

		assertEquals("Night School", ((App) app).getDataController().loadMemberFullProfileFromDatabase(auth.getUser()).getSchool());
		assertEquals("Night School", API.get(app).profile().getSchool());
	}

	@Test
	public void emptyRequiredNameIsRefusedAndNothingIsSaved() throws Exception {
		MemberProfileActivity activity = openProfile("profile-empty@example.com");
		edit(activity);
		field(activity, "firstname").setText("");
		activity.findViewById(R.id.memberProfileSaveButton).performClick();
		// Lets the toast post before it is read.
		ShadowLooper.idleMainLooper();

		assertEquals("First and last name fields must be filled!", ShadowToast.getTextOfLatestToast());
		// The save bar still shows, so the screen stays in edit mode with what was typed.
		assertTrue(activity.findViewById(R.id.memberProfileSaveLayout).isShown());
		// No service was started, so no profile sync was requested.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("Test", ((App) app).getDataController().loadMemberFullProfileFromDatabase(auth.getUser()).getFirstName());
	}

	@Test
	public void pictureFromTheGalleryIsShownAndSentWithTheProfile() throws Exception {
		MemberProfileActivity activity = openProfile("profile-picture@example.com");
		ImageView icon = pickPhoto(activity);
		// The 800-pixel-wide photo is shown as a bitmap 440 pixels wide.
		assertEquals(440, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		save(activity);

		// the server keeps the sent picture; the phone keeps its address and id (the sizes are the server's)
		MemberProfile local = ((App) app).getDataController().loadMemberProfileFromDatabase(auth.getUser(), false, false);
		assertEquals(API.get(app).profile().getPicture440(), local.getPicture440());
		// ImageIO.read returns null when no reader can decode the stream, so this checks that the
		// address built from the stored picture id serves a real image.
		assertNotNull(ImageIO.read(new URL(API.image85(local.getPictureId()))));
	}

	@Test
	public void cancelledPickersChangeNothing() throws Exception {
		MemberProfileActivity activity = openProfile("profile-cancel@example.com");
		ShadowActivity.IntentForResult pick = pickFromGallery(activity);
		// A cancelled pick carries no data, and the icon stays hidden.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, activity.findViewById(R.id.memberProfileIcon).getVisibility());
		row(activity, "birthday").performClick();
		ShadowLooper.idleMainLooper();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button closes the date picker without setting a date.
		ShadowLooper.idleMainLooper();
		save(activity);
		MemberFullProfile server = API.get(app).profile();
		// Neither cancelled picker leaves anything to send: no picture and no birthday reach the
		// server.
		assertNull(server.getPicture440());
		assertNull(server.getBirthday());
	}

	@Test
	public void pictureDroppedWithCancelIsNotSentWithALaterSave() throws Exception {
		MemberProfileActivity activity = openProfile("profile-dropped@example.com");
		pickPhoto(activity);
		// Cancel leaves edit mode and drops the picked photo; the later edit and save must not
		// bring it back.
		activity.findViewById(R.id.memberProfileCancelButton).performClick();
		edit(activity);
		save(activity);
		assertNull(API.get(app).profile().getPicture440());
	}

	/** Picks an 800 x 600 photo from the gallery in edit mode; answers the icon once it shows the photo. */
	private ImageView pickPhoto(MemberProfileActivity activity) throws Exception {
		// A real JPEG file in the app's cache directory, so the gallery result can point at
		// something the screen can load.
		File photo = new File(app.getCacheDir(), "photo.jpg");
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		ShadowActivity.IntentForResult pick = pickFromGallery(activity);
		// The file's URI is returned as the gallery would return it; the icon only becomes visible
		// later, hence the wait.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		final ImageView icon = (ImageView) activity.findViewById(R.id.memberProfileIcon);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return icon.getVisibility() == View.VISIBLE;
			}
		});
		return icon;
	}

	/** Logs in and stores the profile as the login does, then opens the screen as the drawer header does. */
	private MemberProfileActivity openProfile(String email) throws Exception {
		auth = TestSupport.logIn(app, email);
		SyncUtils.downloadMemberProfile(app, auth.getUser(), auth.getAgreement());
		// The startFromDrawer extra makes the start match the one the drawer header makes.
		final MemberProfileActivity activity = Robolectric.buildActivity(MemberProfileActivity.class,
				new Intent(app, MemberProfileActivity.class).putExtra("startFromDrawer", true)).setup().get();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The rows are built only after the profile loads; once the first-name field
				// exists, the screen is filled.
				return field(activity, "firstname") != null;
			}
		});
		return activity;
	}

	private void edit(final MemberProfileActivity activity) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menu_member_edit_profile);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The field turns into an EditText once edit mode is on.
				return field(activity, "firstname") instanceof EditText;
			}
		});
		// the yes/no answers are checked 100 ms after the rows are built
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Taps Save (in edit mode), then runs the sync the screen starts. */
	private void save(MemberProfileActivity activity) throws Exception {
		activity.findViewById(R.id.memberProfileSaveButton).performClick();
		Screens.sync("sync_member_profile");
		// Each save also checks that the stored profile's state is 1 once the sync has run.
		assertEquals(1, ((App) app).getDataController().loadMemberProfileFromDatabase(auth.getUser(), false, false).getState());
	}

	private ShadowActivity.IntentForResult pickFromGallery(MemberProfileActivity activity) throws Exception {
		// Reports external storage as mounted before the picture chooser is used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		edit(activity);
		// Edit mode is entered first because the change-picture button is expected to be visible
		// only then.
		assertTrue(activity.findViewById(R.id.memberProfileChangePicture).isShown());
		activity.findViewById(R.id.memberProfileChangePicture).performClick();
		ShadowLooper.idleMainLooper();
		// The chooser is a DialogFragment found by its tag; its gallery item starts the pick.
		DialogFragment chooser = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ImagePickerDialogFragment");
		chooser.getView().findViewById(R.id.imageChooserPickerFromGallery).performClick();
		// Robolectric only records the started pick; callers answer it themselves with
		// receiveResult.
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		return pick;
	}

	private static View row(Activity activity, String tag) {
		// Finds any view under the content root by its tag; the buttons of a row are then found
		// inside it.
		return activity.findViewById(android.R.id.content).findViewWithTag(tag);
	}

	private static TextView field(Activity activity, String tag) {
		// Cast to TextView because a field is a plain TextView in view mode and an EditText in
		// edit mode; it is null until the rows exist.
		return (TextView) activity.findViewById(android.R.id.content).findViewWithTag(tag);
	}
}
