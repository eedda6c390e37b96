/*
 * Callbacks the login presenter uses to drive the login screen's progress, errors, navigation and
 * restart.
 */
package com.pelnenix.android.welcome.ui.login;

import android.content.Intent;

public interface LoginView {
    void showProgress();
    void hideProgress();
    void showError(String error);
    void showNetworkUnavailableDialog();
    void startForgotPasswordIntent(Intent intent);
    void restartApp();
}
