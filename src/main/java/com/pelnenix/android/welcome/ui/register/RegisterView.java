package com.pelnenix.android.welcome.ui.register;

/**
 * <p/>
 * View functionality for RegisterFragment
 * </br>
 */
public interface RegisterView {

    /**
     * Fills names into TextFields
     */
    void initNames(String firstName, String lastName);

    /**
     * Fills email into TextField
     */
    void initEmail(String email);

    /**
     * Shows No Internet dialog
     */
    void showNetworkUnavailableDialog();

    /**
     * Shows progress
     */
    void showProgress();

    /**
     * Hides progress
     */
    void hideProgress();

    /**
     * Show error dialog with message in it
     */
    void showError(String error);

    /**
     * Hides social media buttons (Facebook, Google) when user has just registered with those credentials
     */
    void hideSocialButtons();

    /**
     * Handles 'Sign up' form validation
     */
    boolean validateForm();

    /**
     * Restarts app after successful registration
     */
    void restartApp();
}
