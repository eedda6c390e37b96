/*
 * Shows the sign-up form and passes every button tap to a RegisterPresenterImpl built once the
 * view exists. That presenter drives this fragment back through the RegisterView callbacks. The
 * form fields carry validation annotations that FormValidator reads from this object when
 * validateForm runs. Each callback first checks isAlive, so a late result does nothing when that
 * flag is false. Activity results and view destruction are passed on to the presenter, which
 * forwards them to its registration handler.
 */
package com.pelnenix.android.welcome.ui.register;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.android.R;
import com.pelnenix.android.fragments.PelnenixBaseFragment;
import com.pelnenix.android.library.animations.AlphaVisibilityAnimation;
import com.pelnenix.android.library.utils.NetworkUtils;
import com.pelnenix.android.utils.AlertDialogBuilder;
import com.pelnenix.android.utils.ValidationUtils;
import com.pelnenix.android.welcome.ui.main.WelcomeActivity;

import eu.inmite.android.lib.validations.form.FormValidator;
import eu.inmite.android.lib.validations.form.annotations.MinLength;
import eu.inmite.android.lib.validations.form.annotations.NotEmpty;
import eu.inmite.android.lib.validations.form.annotations.RegExp;
import eu.inmite.android.lib.validations.form.callback.SimpleErrorPopupCallback;
import eu.inmite.android.lib.validations.form.validators.ValidatorFactory;

/**
 * <p/>
 * RegisterFragment is responsible for registering new users.
 * </br>
 */
public class RegisterFragment extends PelnenixBaseFragment implements RegisterView, View.OnClickListener {

    /**
     * Swapped by showProgress and hideProgress: the progress view comes in while the fields and
     * secondary buttons go out, and the reverse.
     */
    protected View mProgressView;
    protected View mFieldsLayout;
    protected View mSecondaryButtonsLayout;
    protected View mSocialButtonsLayout;

    /*****  FORM  ****/
    @NotEmpty(messageId = R.string.fragment_signup_form_invalid_first_name, order = 1)
    protected TextView mFirstNameView;
    @NotEmpty(messageId = R.string.fragment_signup_form_invalid_last_name, order = 2)
    protected TextView mLastNameView;
    @RegExp(value = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+", messageId = R.string.fragment_signup_form_invalid_email, order = 3)
    protected TextView mEmailView;
    /**
     * A password of 7 characters is rejected before any network call, since the presenter goes on
     * only when validateForm returns true.
     */
    @MinLength(value = 8, messageId = R.string.fragment_signup_form_invalid_password, order = 4)
    protected TextView mPasswordView;

    private RegisterPresenter mPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the two ValidationUtils validator classes with the library factory here, so
        // they are in place before the sign-up button can trigger validateForm.
        ValidatorFactory.registerValidatorClasses(
                ValidationUtils.NotEmptyTrimmedValidator.class,
                ValidationUtils.LengthTrimmedValidator.class
        );
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the host to be WelcomeActivity. Its presenter is handed on so the
        // already-has-account link can switch to the login fragment. The presenter is built before
        // initViews, so the click listeners set there always find it.
        WelcomeActivity parent = (WelcomeActivity) getActivity();
        mPresenter = new RegisterPresenterImpl(parent, parent.getPresenter(), this);
        initViews();
    }

    private void initViews() {
        mFirstNameView = (TextView) getView().findViewById(R.id.registerFirstName);
        mLastNameView = (TextView) getView().findViewById(R.id.registerLastName);
        mEmailView = (TextView) getView().findViewById(R.id.registerEmail);
        mPasswordView = (TextView) getView().findViewById(R.id.registerPassword);

        mProgressView = getView().findViewById(R.id.registerProgressView);
        mFieldsLayout = getView().findViewById(R.id.registerFieldsContainer);
        mSecondaryButtonsLayout = getView().findViewById(R.id.registerSecondaryButtonsLayout);
        mSocialButtonsLayout = getView().findViewById(R.id.registerSocialButtonsLayout);

//        for TextViews set password Typeface same as email Typeface
        mPasswordView.setTypeface(mEmailView.getTypeface());

        getView().findViewById(R.id.registerFacebookButton).setOnClickListener(this);
        getView().findViewById(R.id.registerGoogleButton).setOnClickListener(this);
        getView().findViewById(R.id.registerSignUpButton).setOnClickListener(this);
        getView().findViewById(R.id.registerAlreadyHasAccount).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.registerFacebookButton:
                mPresenter.registerWithFacebook();
                break;

            case R.id.registerGoogleButton:
                mPresenter.registerWithGoogle();
                break;

            case R.id.registerAlreadyHasAccount:
                mPresenter.showLoginView();
                break;

            case R.id.registerSignUpButton:
                // Passes the raw field text; the presenter validates and trims it.
                mPresenter.registerWithFields(
                        mFirstNameView.getText().toString(),
                        mLastNameView.getText().toString(),
                        mEmailView.getText().toString(),
                        mPasswordView.getText().toString()
                );
                break;

        }
    }



    //**********************************************************************************************
    //***********************************    RegisterView INTERFACE METHODS   **********************
    //**********************************************************************************************

    @Override
    public void initNames(String firstName, String lastName) {
        if (isAlive) {
            // A null or empty name becomes an empty string, which clears the field rather than
            // keeping earlier text.
            mFirstNameView.setText(TextUtils.isEmpty(firstName) ? "" : firstName);
            mLastNameView.setText(TextUtils.isEmpty(lastName) ? "" : lastName);
        }
    }

    @Override
    public void initEmail(String email) {
        if (isAlive) {
            mEmailView.setText(TextUtils.isEmpty(email) ? "" : email);
        }
    }

    @Override
    public void showNetworkUnavailableDialog() {
        if (isAlive) {
            NetworkUtils.showNoNetworkConnectionDialog(getActivity());
        }
    }

    @Override
    public void showProgress() {
        if (isAlive) {
            // The fields turn INVISIBLE, so they keep their space while the progress view fades
            // in. The secondary buttons layout is skipped when it was not found.
            new AlphaVisibilityAnimation(mProgressView, 200, View.VISIBLE).start();
            new AlphaVisibilityAnimation(mFieldsLayout, 200, View.INVISIBLE).start();
            if (mSecondaryButtonsLayout != null) {
                new AlphaVisibilityAnimation(mSecondaryButtonsLayout, 200, View.INVISIBLE).start();
            }
        }
    }

    @Override
    public void hideProgress() {
        if (isAlive) {
            // The reverse of showProgress, except that the progress view becomes GONE.
            new AlphaVisibilityAnimation(mProgressView, 200, View.GONE).start();
            new AlphaVisibilityAnimation(mFieldsLayout, 200, View.VISIBLE).start();
            if (mSecondaryButtonsLayout != null) {
                new AlphaVisibilityAnimation(mSecondaryButtonsLayout, 200, View.VISIBLE).start();
            }
        }
    }

    @Override
    public void showError(String error) {
        if (isAlive) {
            // The Close button has no listener, so it only dismisses the dialog.
            AlertDialogBuilder.create(getContext())
                    .setMessage(error)
                    .setPositiveButton("Close", null)
                    .show();
        }
    }

    @Override
    public void hideSocialButtons() {
        if (isAlive) {
            // INVISIBLE keeps the space of the social buttons, so the layout keeps its size once a
            // profile has filled the form.
            mSocialButtonsLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean validateForm() {
        // When isAlive is false the validator never runs and false is returned, so the presenter
        // starts no registration.
        return isAlive && FormValidator.validate(this, new SimpleErrorPopupCallback(getContext(), true));
    }

    @Override
    public void restartApp() {
        if (isAlive) {
            getApp().restart(getActivity());
        }
    }



    //**********************************************************************************************
    //***********************************    Other METHODS   ****************************************
    //**********************************************************************************************

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets the presenter clean up its registration handler once the view is gone.
        mPresenter.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The presenter sees the result before the base class does.
        mPresenter.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }



}
