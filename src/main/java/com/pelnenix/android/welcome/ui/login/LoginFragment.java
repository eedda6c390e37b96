/*
 * Screen for email and password login, social sign-in, password recovery and switching to sign-up,
 * acting as the LoginView for a LoginPresenterImpl. Clicks and the keyboard's done action become
 * presenter calls. The presenter calls back to show or hide progress, report errors, open a
 * browser intent or restart the app. Most of those callbacks return early unless the inherited
 * isAlive flag is set. The fragment also forwards destroy-view and activity-result events so the
 * presenter can clean up and finish sign-in flows.
 */
package com.pelnenix.android.welcome.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.pelnenix.android.R;
import com.pelnenix.android.fragments.PelnenixBaseFragment;
import com.pelnenix.android.library.animations.AlphaVisibilityAnimation;
import com.pelnenix.android.library.utils.NetworkUtils;
import com.pelnenix.android.utils.AlertDialogBuilder;
import com.pelnenix.android.welcome.ui.main.WelcomeActivity;

public class LoginFragment extends PelnenixBaseFragment
        implements LoginView, TextView.OnEditorActionListener, View.OnClickListener {
    private LoginPresenter mPresenter;
    protected TextView mPasswordView;
    protected TextView mEmailView;
    protected View mProgressView;
    protected View mFieldsLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the host activity to be a WelcomeActivity. Its presenter is passed in
        // so the login presenter can switch to the register screen.
        WelcomeActivity parent = (WelcomeActivity)getActivity();
        mPresenter = new LoginPresenterImpl(parent, parent.getPresenter(), this);
        // Runs after the view is created because initViews looks its widgets up through getView(),
        // which would have nothing to search earlier.
        initViews();
    }

    private void initViews() {
        mPasswordView = (TextView)getView().findViewById(R.id.loginPasswordEditText);

        mEmailView = (TextView)getView().findViewById(R.id.loginEmailEditText);
        mFieldsLayout = getView().findViewById(R.id.loginFieldsContainer);
        mProgressView = getView().findViewById(R.id.loginProgressView);

        // Gives the password field the same typeface as the email field.
        mPasswordView.setTypeface(mEmailView.getTypeface());
        mPasswordView.setOnEditorActionListener(this);

        (getView().findViewById(R.id.loginLogInButton)).setOnClickListener(this);
        (getView().findViewById(R.id.loginLogInFacebookButton)).setOnClickListener(this);
        (getView().findViewById(R.id.loginLogInGoogleButton)).setOnClickListener(this);
        (getView().findViewById(R.id.loginForgotPassword)).setOnClickListener(this);
        (getView().findViewById(R.id.loginNoAccount)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A single listener serves all five buttons, so the clicked view's id chooses the
        // presenter action.
        switch (v.getId()) {
            case R.id.loginLogInButton:
                handleLoginClick();
                break;

            case R.id.loginLogInFacebookButton:
                mPresenter.loginFacebook();
                break;

            case R.id.loginLogInGoogleButton:
                mPresenter.loginGoogle();
                break;

            case R.id.loginForgotPassword:
                mPresenter.forgotPassword();
                break;

            case R.id.loginNoAccount:
                mPresenter.openSignup();
                break;
        }
    }

    /**
     * Reads both fields at the moment of the click. Validation of blank input is left to the
     * presenter.
     */
    public void handleLoginClick() {
        mPresenter.login(mEmailView.getText().toString(), mPasswordView.getText().toString());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the done action on the password field submits. Returning true consumes it, while
        // other fields and actions fall through to default handling.
        if (v.getId() == R.id.loginPasswordEditText && actionId == EditorInfo.IME_ACTION_DONE) {
            handleLoginClick();
            return true;
        }
        return false;
    }

    @Override
    public void showNetworkUnavailableDialog() {
        if (!isAlive) return;
        NetworkUtils.showNoNetworkConnectionDialog(getActivity());
    }

    @Override
    public void showProgress() {
        if (!isAlive) return;

        // Shows the spinner and fades the input fields to INVISIBLE, not GONE, so the layout keeps
        // its size while login runs.
        mProgressView.setVisibility(View.VISIBLE);
        AlphaVisibilityAnimation showAnimation = new AlphaVisibilityAnimation(mFieldsLayout, 200, View.INVISIBLE);
        showAnimation.start();
    }

    @Override
    public void hideProgress() {
        if (!isAlive) return;

        // Reverses showProgress: it removes the spinner and fades the fields back to visible.
        mProgressView.setVisibility(View.GONE);
        AlphaVisibilityAnimation showAnimation = new AlphaVisibilityAnimation(mFieldsLayout, 200, View.VISIBLE);
        showAnimation.start();
    }

    @Override
    public void showError(String error) {
        if (!isAlive) return;

        // The dialog closes on "Close" with no extra action. The password is cleared after any
        // error, so the user must retype it.
        AlertDialogBuilder.create(getContext()).setMessage(error)
                .setPositiveButton("Close", null).show();
        mPasswordView.setText("");
    }

    @Override
    public void startForgotPasswordIntent(Intent intent) {
        // Unlike the other callbacks, this one has no isAlive guard.
        startActivity(intent);
    }

    @Override
    public void restartApp() {
        if (!isAlive) return;
        getApp().restart(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets the presenter release its login handler once the view is gone.
        mPresenter.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the presenter first, so sign-in flows started through the login handler
        // can complete.
        mPresenter.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
