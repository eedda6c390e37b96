/*
 * Shows a pair of going and declined buttons for an invitation and sends the user's choice to the
 * web API. setInvitation loads the current status and the note for each choice, and it also marks
 * the matching button selected. A click maps the button to a status and note, and sendStatus makes
 * the request. While the request runs, a progress indicator takes the buttons' place. On success
 * the view adopts the new status and tells the optional listener; on failure it shows a toast and
 * leaves the status as it was.
 */
package com.pelnenix.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelnenix.android.R;
import com.pelnenix.android.core.util.ViewUtils;
import com.pelnenix.android.data.InvitationStatus;
import com.pelnenix.android.library.utils.NetworkUtils;
import com.pelnenix.android.utils.API;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InvitationStatusView extends LinearLayout implements View.OnClickListener {

    Button goingButton;
    Button declinedButton;
    View progressBar;

    /**
     * Optional; null means nobody is notified after a successful change.
     */
    private OnInvitationStatusSelectedListener listener;

    /**
     * Stays null until setInvitation is called.
     */
    private InvitationStatus status;
    private String goingNote, declinedNote;

    public InvitationStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InvitationStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * DEFAULT, or any status other than GOING and DECLINED, leaves both buttons unselected.
     */
    public void setInvitation(final InvitationStatus status, String goingNote, String declinedNote) {
        this.status = status;
        this.goingNote = goingNote;
        this.declinedNote = declinedNote;

        goingButton.setSelected(InvitationStatus.GOING == status);
        declinedButton.setSelected(InvitationStatus.DECLINED == status);
    }

    /**
     * Only the note goes into the request; newStatus is applied locally once the call succeeds.
     */
    private void sendStatus(final InvitationStatus newStatus, String note) {
        // Tapping the already selected choice sends nothing.
        if (newStatus == status) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            NetworkUtils.showNoNetworkConnectionDialog(getContext());
            return;
        }

        // Hiding the buttons during the request also blocks a second tap until the response
        // arrives.
        showProgress();
        API.invitation(getContext(), note).request(new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                hideProgress();
                // Keeps the existing notes and moves the button selection to the new status.
                setInvitation(newStatus, goingNote, declinedNote);
                if (listener != null) {
                    listener.onStatusSelected(newStatus);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Toast.makeText(getContext(), R.string.unknown_error_something_went_wrong_please_try_again,
                        Toast.LENGTH_SHORT).show();
                hideProgress();
            }
        });
    }

    @Override
    public void onClick(View v) {
        InvitationStatus newStatus;
        String noteToSend;
        // Clicks from any other view id are ignored.
        switch(v.getId()) {
            case R.id.invitationStatusDeclined:
                newStatus = InvitationStatus.DECLINED;
                noteToSend = declinedNote;
                break;
            case R.id.invitationStatusGoing:
                newStatus = InvitationStatus.GOING;
                noteToSend = goingNote;
                break;
            default:
                return;
        }
        sendStatus(newStatus, noteToSend);
    }

    public void setOnInvitationStatusSelectedListener(OnInvitationStatusSelectedListener listener) {
        this.listener = listener;
    }

    private void initViews(final Context context) {
        inflate(context, R.layout.invitation_status_view, this);
        setOrientation(LinearLayout.HORIZONTAL);

        goingButton = (Button) findViewById(R.id.invitationStatusGoing);
        declinedButton = (Button) findViewById(R.id.invitationStatusDeclined);
        progressBar = findViewById(R.id.invitationStatusProgressBar);

        goingButton.setOnClickListener(this);
        declinedButton.setOnClickListener(this);
    }

    /**
     * INVISIBLE keeps the buttons' space in the layout, so the row does not resize while the
     * progress bar shows.
     */
    void showProgress() {
        ViewUtils.setVisibility(progressBar, View.VISIBLE);
        ViewUtils.setViewsVisibility(View.INVISIBLE, declinedButton, goingButton);
    }

    void hideProgress() {
        ViewUtils.setVisibility(progressBar, View.GONE);
        ViewUtils.setViewsVisibility(View.VISIBLE, declinedButton, goingButton);
    }

    public static interface OnInvitationStatusSelectedListener {
        void onStatusSelected(InvitationStatus invitationStatus);
    }

}
