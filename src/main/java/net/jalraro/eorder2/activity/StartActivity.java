package net.jalraro.eorder2.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.Settings;
import net.jalraro.eorder2.fragment.LogInFragment;
import net.jalraro.eorder2.fragment.RegistrationFragment;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.util.Utils;

/**
 * The launcher: goes on to the main menu when a user is logged in, else shows the login screen,
 * which switches to the registration screen and back, and goes on to the main menu on success.
 */
public class StartActivity extends FragmentHostActivity implements LogInFragment.OnLoginStatusListener,
        LogInFragment.onRegistrationButtonClickListener, RegistrationFragment.OnRegistrationSuccessListener,
        RegistrationFragment.OnLoginButtonClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isLoggedIn()) {
            goToMainMenu();
        }
    }

    @Override
    protected Fragment createFragment() {
        return isLoggedIn() ? null : new LogInFragment();
    }

    @Override
    protected boolean isUpButtonShown() {
        return false;
    }

    /**
     * The listeners are set on every attach, so fragments restored after recreation get them too.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof LogInFragment) {
            ((LogInFragment) fragment).setOnLoginStatusListener(this);
            ((LogInFragment) fragment).setOnRegsitrationButtonClickListener(this);
        } else if (fragment instanceof RegistrationFragment) {
            ((RegistrationFragment) fragment).setOnRegistrationSuccessListener(this);
            ((RegistrationFragment) fragment).setOnLoginButtonClickListener(this);
        }
    }

    @Override
    public void onLoginStatusChanged(LogInFragment.LogInStatus loginStatus, User user) {
        if (loginStatus == LogInFragment.LogInStatus.SUCCESS) {
            onLoggedIn();
        }
    }

    @Override
    public void onRegistrationButtonClicked() {
        showFragment(new RegistrationFragment(), true);
    }

    @Override
    public void onRegistrationSuccessed(RegistrationFragment.RegistrationState state) {
        if (state == RegistrationFragment.RegistrationState.SUCCESS) {
            // A new account chooses sample data or an empty start in MenuActivity's welcome dialog.
            getStatePreferences().setDisplayWelcomeDialog(true);
            onLoggedIn();
        } else if (state == RegistrationFragment.RegistrationState.ACCOUNT_ALREADY_EXIST) {
            showLogIn();
        }
    }

    @Override
    public void onLoginButtonClicked() {
        showLogIn();
    }

    private boolean isLoggedIn() {
        return getSettings().getLoginStatus() == Settings.LogInStatus.LOGGED_IN
                && !Utils.isStringEmpty(getLogInPreferences().getUserToken());
    }

    private void onLoggedIn() {
        getSettings().setLoginStatus(Settings.LogInStatus.LOGGED_IN);
        goToMainMenu();
    }

    /**
     * Registration is opened on top of the login screen, so going back to login pops it.
     */
    private void showLogIn() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            showFragment(new LogInFragment(), false);
        }
    }

    private void goToMainMenu() {
        startActivity(new Intent(this, MenuActivity.class));
        // Finishing keeps back in the main menu from returning here.
        finish();
    }
}
