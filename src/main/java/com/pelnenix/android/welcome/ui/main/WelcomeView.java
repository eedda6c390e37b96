package com.pelnenix.android.welcome.ui.main;

/**
 * <p/>
 * WelcomeView handles replacing fragments between login and register fragments
 * </br>
 */
public interface WelcomeView {

    /**
     * Opens LoginFragment
     */
    void openLoginView();

    /**
     * Opens RegisterFragment
     */
    void openRegisterView();

}
