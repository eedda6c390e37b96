/*
 * Hosts the welcome screen: a background photo with Log in and Sign up buttons, above a container
 * where the login or register fragment is swapped in. Button clicks go to WelcomePresenterImpl,
 * which calls back openLoginView or openRegisterView. Those replace the fragment through a back
 * stack entry named "welcome". The button layer is shown only while the back stack is empty, so
 * popping the last entry with Back or the home arrow brings the buttons back. Activity results are
 * passed on to every attached fragment.
 */
package com.pelnenix.android.welcome.ui.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pelnenix.android.R;
import com.pelnenix.android.activities.PelnenixBaseActivity;
import com.pelnenix.android.welcome.ui.login.LoginFragment;
import com.pelnenix.android.welcome.ui.register.RegisterFragment;

/**
 * <p/>
 * Main Activity which handles fragment replacing. </br>
 */
public class WelcomeActivity extends PelnenixBaseActivity implements WelcomeView, FragmentManager.OnBackStackChangedListener,
        View.OnClickListener {
    /**
     * Created in onCreate with this activity as its view. Fragments read it through getPresenter
     * to switch between login and register.
     */
    private WelcomePresenter mPresenter;

    /**
     * View on the second level, with background photo and two buttons (login, signup)
     */
    protected View mButtonContainer;
    /**
     * Background picture of the View
     */
    protected ImageView mBackgroundPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        initViews();

        mPresenter = new WelcomePresenterImpl(this);

        // Registered here and applied once at once, so the initial button visibility also matches
        // a back stack restored with the activity.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        onBackStackChanged();

        Glide.with(this)
                .load(R.drawable.login_background_picture)
                .centerCrop()
                .dontAnimate()
                .into(mBackgroundPicture);
    }

    private void initViews() {
        mBackgroundPicture = (ImageView) findViewById(R.id.welcomeBackgroundPicture);
        mButtonContainer = findViewById(R.id.welcomeInitialButtonsLayout);
        findViewById(R.id.welcomeLogInButton).setOnClickListener(this);
        findViewById(R.id.welcomeSignUpButton).setOnClickListener(this);
    }



    //**********************************************************************************************
    //***************************************  Interface METHODS  **********************************
    //**********************************************************************************************

    @Override
    public void openLoginView() {
        replaceFragment(new LoginFragment());
    }

    @Override
    public void openRegisterView() {
        replaceFragment(new RegisterFragment());
    }

    public WelcomePresenter getPresenter() {
        return mPresenter;
    }



    //**********************************************************************************************
    //*****************************************   OTHER METHODS  ***********************************
    //**********************************************************************************************

    @SuppressLint("CommitTransaction")
    private void replaceFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // Every entry named "welcome" is popped first, so switching from register to login
        // replaces the entry instead of stacking a second one. The pop is only queued, so the
        // count below still shows the stack as it was. It is 0 only when no fragment is shown yet,
        // so the first tap on Log in fades the fragment in, while a later switch does not.
        fm.popBackStack("welcome", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        android.support.v4.app.FragmentTransaction transaction = fm.beginTransaction();
        if (fm.getBackStackEntryCount() == 0) {
            transaction.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        transaction.replace(R.id.welcomeFragmentContainer, fragment).addToBackStack("welcome").commit();
    }



    //**********************************************************************************************
    //*******************************   Activity override METHODS  *********************************
    //**********************************************************************************************

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance. Only an unhandled home arrow pops one entry here,
        // and onBackStackChanged brings the buttons back once the stack is empty. Any other
        // unhandled item returns false.
        boolean handled = super.onOptionsItemSelected(item);
        if (!handled) {
            if (item.getItemId() == android.R.id.home) {
                getSupportFragmentManager().popBackStack();
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackStackChanged() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            mButtonContainer.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden buttons take no space and receive no taps
            // behind the fragment.
            mButtonContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Skips null slots in the fragment list. RegisterFragment passes the result on to its
        // presenter's registration handler.
        if (getSupportFragmentManager().getFragments() != null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only delegates to the presenter, which calls back openRegisterView or openLoginView on
        // this activity.
        switch (v.getId()) {
            case R.id.welcomeSignUpButton:
                mPresenter.showRegisterView();
                break;

            case R.id.welcomeLogInButton:
                mPresenter.showLoginView();
                break;
        }
    }
}
