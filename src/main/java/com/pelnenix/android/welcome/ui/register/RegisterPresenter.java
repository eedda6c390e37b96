package com.pelnenix.android.welcome.ui.register;

import android.content.Intent;

/**
 * <p/>
 * RegisterPresenter handles registration with three methods (Pelnenix fields, Facebook credentials,
 * Google credentials).
 * </br>
 */
public interface RegisterPresenter {

    /**
     * Starts registration via network service with data from Google service (name and email)
     */
    void registerWithGoogle();

    /**
     * Starts registration via network service with data from Facebook service (name and email)
     */
    void registerWithFacebook();

    /**
     * Starts registration via network service with data from field TextViews (name, email and password)
     */
    void registerWithFields(String firstName, String lastName, String email, String password);

    /**
     * Opens Login fragment
     */
    void showLoginView();

    /**
     * Handles onActivityResult from Google or Facebook service
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Performs cleanup
     */
    void onDestroyView();
}
