package com.pelnenix.android.welcome.ui.main;

/**
 * <p/>
 * WelcomePresenterImpl handles transitions between login and register fragments
 */
public class WelcomePresenterImpl implements WelcomePresenter {

    private WelcomeView mView;

    /**
     * Constructor
     *
     * @param welcomeView parent View
     */
    public WelcomePresenterImpl(WelcomeView welcomeView) {
        // Both show methods only forward navigation to this view.
        mView = welcomeView;
    }

    @Override
    public void showLoginView() {
        mView.openLoginView();

    }

    @Override
    public void showRegisterView() {
        mView.openRegisterView();

    }
}
