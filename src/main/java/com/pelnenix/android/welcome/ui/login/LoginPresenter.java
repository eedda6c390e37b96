/*
 * Actions the login screen asks for, plus lifecycle events it forwards.
 */
package com.pelnenix.android.welcome.ui.login;

import android.content.Intent;

public interface LoginPresenter {
    void login(String email, String password);
    void loginFacebook();
    void loginGoogle();
    void forgotPassword();
    void openSignup();
    void onDestroyView();
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
