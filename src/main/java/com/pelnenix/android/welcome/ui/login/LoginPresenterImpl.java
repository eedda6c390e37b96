/*
 * Implements the login flow between LoginView and LoginHandler. A login request shows progress and
 * starts an email/password or social login on the handler, which reports back through the
 * LoginListener methods. On success, a background task downloads the member profile and then asks
 * the view to restart the app. On error or no network, the view shows a message and hides
 * progress. Password recovery opens a web page, and sign-up is handed to the WelcomePresenter.
 */
package com.pelnenix.android.welcome.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.android.R;
import com.pelnenix.android.api.authentication.LoginHandler;
import com.pelnenix.android.data.Authentication;
import com.pelnenix.android.library.utils.Utils;
import com.pelnenix.android.utils.SyncUtils;
import com.pelnenix.android.welcome.ui.main.WelcomePresenter;

public class LoginPresenterImpl implements LoginPresenter, LoginHandler.LoginListener {
    private Activity mContext;
    private LoginView mView;
    private WelcomePresenter mWelcomePresenter;
    private LoginHandler mLoginHandler;

    public LoginPresenterImpl(Activity context, WelcomePresenter welcomePresenter, LoginView loginView) {
        mContext = context;
        mView = loginView;
        mWelcomePresenter = welcomePresenter;
        // This presenter registers itself as the handler's listener, so the onLogin callbacks
        // below are how results arrive.
        mLoginHandler = new LoginHandler(context, this);
    }

    private LoginView getView() {
        return mView;
    }

    @Override
    public void login(String email, String password) {
        // Blank input is rejected before any request, so no progress is shown in that case.
        boolean valid = validateCredentials(email, password);
        if (valid) {
            getView().showProgress();
            mLoginHandler.logInWithEmailPassword(email, password);

        } else {
            getView().showError(mContext.getString(R.string.activity_login_credentials_empty));
        }
    }

    private boolean validateCredentials(String email, String password) {
        // Both values must be non-null. Whitespace-only input such as "  " trims to empty and
        // fails.
        return !TextUtils.isEmpty(email.trim()) &&
                !TextUtils.isEmpty(password.trim());
    }

    @Override
    public void loginGoogle() {
        getView().showProgress();
        mLoginHandler.logInWithGoogle();
    }

    @Override
    public void loginFacebook() {
        getView().showProgress();
        mLoginHandler.logInWithFacebook();
    }

    @Override
    public void forgotPassword() {
        // Delegates to the view, which starts an ACTION_VIEW intent so a browser opens the
        // recovery page.
        getView().startForgotPasswordIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.trainingsite.example/forgotpassword")));
    }

    @Override
    public void openSignup() {
        mWelcomePresenter.showRegisterView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mLoginHandler != null) {
            mLoginHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        if (mLoginHandler != null) {
            mLoginHandler.cleanUp();
        }
    }

    @Override
    public void onLoginSuccess(Authentication authentication) {
        // The profile download runs in the background. Progress is left showing because the app
        // restarts once the download is done.
        Utils.execute(new DownloadUserTask(authentication));
    }

    @Override
    public void onLoginError(String error) {
        // The error is shown before the progress is hidden, so the fields reappear behind the
        // dialog.
        getView().showError(error);
        getView().hideProgress();
    }

    @Override
    public void onLoginNetworkUnavailable() {
        getView().showNetworkUnavailableDialog();
        getView().hideProgress();
    }

    private class DownloadUserTask extends AsyncTask<Void, Void, Void> {
        private Authentication mAuthentication;

        public DownloadUserTask(Authentication authentication) {
            mAuthentication = authentication;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Needs both the user and the agreement from the successful authentication.
            SyncUtils.downloadMemberProfile(mContext, mAuthentication.getUser(), mAuthentication.getAgreement());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after the download and hands the view the app restart.
            getView().restartApp();
        }
    }
}
