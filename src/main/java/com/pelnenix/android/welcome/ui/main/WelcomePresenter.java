package com.pelnenix.android.welcome.ui.main;

/**
 * <p/>
 * WelcomePresenter handles transitions between login and register fragments
 * </br>
 */
public interface WelcomePresenter {

    /**
     * Opens LoginFragment
     */
    void showLoginView();

    /**
     * Opens RegisterFragment
     */
    void showRegisterView();
}
