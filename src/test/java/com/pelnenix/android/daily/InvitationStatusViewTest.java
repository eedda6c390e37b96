package com.pelnenix.android.daily;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.android.R;
import com.pelnenix.android.TestSupport;
import com.pelnenix.android.data.InvitationStatus;
import com.pelnenix.android.views.InvitationStatusView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J27: the going / not going answer is sent through API.d and selected once the server takes it; offline nothing is sent. */
@RunWith(RobolectricTestRunner.class)
public class InvitationStatusViewTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void anAnswerIsSelectedAfterTheServerTakesIt() throws Exception {
		TestSupport.logIn(app, "invitation@example.com");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		InvitationStatusView view = new InvitationStatusView(activity, null);
		final List<InvitationStatus> answers = new ArrayList<InvitationStatus>();
		view.setOnInvitationStatusSelectedListener(new InvitationStatusView.OnInvitationStatusSelectedListener() {
			@Override
			public void onStatusSelected(InvitationStatus invitationStatus) {
				answers.add(invitationStatus);
			}
		});
		view.setInvitation(InvitationStatus.DEFAULT, "going: camp", "declined: camp");
		final View going = view.findViewById(R.id.invitationStatusGoing);
		going.performClick();
		assertEquals(View.VISIBLE, view.findViewById(R.id.invitationStatusProgressBar).getVisibility());
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return going.isSelected();
			}
		});
		assertEquals(1, answers.size());
		assertEquals(InvitationStatus.GOING, answers.get(0));
		assertEquals(View.GONE, view.findViewById(R.id.invitationStatusProgressBar).getVisibility());

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		view.findViewById(R.id.invitationStatusDeclined).performClick();
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("internet connection"));
		assertFalse(view.findViewById(R.id.invitationStatusDeclined).isSelected());
		assertEquals(1, answers.size());
	}
}
