/*
 * Runs three sign-up paths. Facebook and Google ask RegisterHandler for a profile, while the form
 * path validates the fields, builds a User and asks the handler to register it. RegisterHandler
 * answers through the RegisterListener methods: these hide progress and show errors, prefill the
 * form from a received profile, or restart the app on success. A received profile is kept, so a
 * later form sign-up updates that User rather than a new one.
 */
package com.pelnenix.android.welcome.ui.register;

import android.app.Activity;
import android.content.Intent;

import com.pelnenix.android.R;
import com.pelnenix.android.api.authentication.RegisterHandler;
import com.pelnenix.android.data.Authentication;
import com.pelnenix.android.data.User;
import com.pelnenix.android.welcome.ui.main.WelcomePresenter;

/**
 * <p/>
 * RegisterPresenterImpl handles registration with three methods (Pelnenix fields, Facebook credentials,
 * Google credentials).
 * </br>
 */
public class RegisterPresenterImpl implements RegisterPresenter, RegisterHandler.RegisterListener {

    /**
     * Loaded once here and appended below the error message when the user already exists.
     */
    private String mUserExistsError;
    private RegisterHandler mRegisterHandler;
    /**
     * Null until a profile arrives or the form is first submitted. A null profile resets it, so
     * the next submit starts a fresh User.
     */
    private User mUser;
    private RegisterView mView;
    private WelcomePresenter mWelcomePresenter;

    /**
     * Constructor
     *
     * @param context  Activity's Context
     * @param presenter WelcomePresenter to navigate between (Login, Register) views
     * @param registerView RegisterView to manage the View and its events
     */
    public RegisterPresenterImpl(Activity context, WelcomePresenter presenter, RegisterView registerView) {
        mRegisterHandler = new RegisterHandler(this, context);
        mUserExistsError = context.getString(R.string.register_back_to_login);
        mView = registerView;
        mWelcomePresenter = presenter;
    }

    @Override
    public void registerWithFacebook() {
        // Progress is shown before the handler starts. Every listener callback except
        // onRegisterSuccess hides it again.
        getView().showProgress();
        mRegisterHandler.registerWithFacebook();
    }

    @Override
    public void registerWithGoogle() {
        getView().showProgress();
        mRegisterHandler.registerWithGoogle();
    }

    @Override
    public void registerWithFields(String firstName, String lastName, String email, String password) {
        // An invalid form stops here with no progress shown; the view's validation popup reports
        // the failing field.
        boolean valid = getView().validateForm();
        if (valid) {
            getView().showProgress();
            // Reuses the stored User, such as a social profile, and overwrites only the four form
            // values.
            mUser = populateUserWithData(mUser, firstName, lastName, email, password);
            mRegisterHandler.registerUser(mUser);
        }
    }

    private User populateUserWithData(User user, String firstName, String lastName, String email, String password) {
        if (user == null) {
            user = new User();
        }

        // All four values are trimmed, password included; for example, " secret12 " is sent as
        // "secret12".
        user.setFirstName(firstName.trim());
        user.setLastName(lastName.trim());
        user.setEmail(email.trim());
        user.setPassword(password.trim());

        return user;
    }

    @Override
    public void showLoginView() {
        mWelcomePresenter.showLoginView();
    }


    //**********************************************************************************************
    //**************************************  RegisterHandler LISTENER  ****************************
    //**********************************************************************************************

    @Override
    public void onProfileReceived(User user) {
        getView().hideProgress();
        if (user != null) {
            getView().hideSocialButtons();
            getView().initNames(user.getFirstName(), user.getLastName());
            getView().initEmail(user.getEmail());
        }
        // Stored even when null, which drops any earlier profile.
        mUser = user;
    }

    @Override
    public void onRegisterError(String error) {
        getView().hideProgress();
        getView().showError(error);
    }

    @Override
    public void onRegisterNetworkUnavailable() {
        getView().hideProgress();
        getView().showNetworkUnavailableDialog();
    }

    @Override
    public void onRegisterSuccess(Authentication authentication) {
        // Progress is left showing, since the app restarts.
        getView().restartApp();
    }

    @Override
    public void onRegisterUserExists(User user, String error) {
        getView().hideProgress();
        // For example, the error "Email taken" is shown with the login hint string on the line
        // below it.
        String message = error + "\n" + mUserExistsError;
        getView().showError(message);
    }

    //**********************************************************************************************
    //**************************************   OTHER METHODS  **************************************
    //**********************************************************************************************

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mRegisterHandler != null) {
            mRegisterHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        if (mRegisterHandler != null) {
            mRegisterHandler.cleanUp();
        }
    }

    private RegisterView getView() {
        return mView;
    }
}
