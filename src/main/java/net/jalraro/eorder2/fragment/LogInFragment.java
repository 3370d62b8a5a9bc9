/*
 * Shows the login form, checks that an email and password were typed, and runs the login request
 * off the main thread in LogInTask. LogInTask fetches the user, then the account and the settings
 * with the user's token, and clears stored data when the user or agent changed. Back on the main
 * thread it stores the results, starts a full sync and reports SUCCESS to the
 * OnLoginStatusListener. Listeners are attached in onResume and detached in onPause, which also
 * cancels a running task. The progress display is driven by a ProgressViewChangingManager built in
 * onViewCreated, so that must run before any login starts.
 */
package net.jalraro.eorder2.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.MenuActivity;
import net.jalraro.eorder2.activity.ShowCaseActivity;
import net.jalraro.eorder2.dialog.LogInDeveloperDialog;
import net.jalraro.eorder2.entity.data.AccountModel;
import net.jalraro.eorder2.entity.data.Credentials;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.LogInHelper;
import net.jalraro.eorder2.onlinedata.SettingsModel;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.service.sync.SyncRequester;
import net.jalraro.eorder2.service.sync.SyncServiceHelper;
import net.jalraro.eorder2.service.sync.SyncServiceInstructions;
import net.jalraro.eorder2.service.sync.SyncType;
import net.jalraro.eorder2.service.sync.syncjob.SyncAction;
import net.jalraro.eorder2.tool.ProgressViewChangingManager;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;
import net.jalraro.eorder2.util.Utils;

/**
 * Fragment providing application logging into user's account
 */
public class LogInFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener, TextWatcher {

    /**
     * Holds the form views; its fields stay null until onViewCreated calls findViews.
     */
    private final ViewHolder viewHolder = new ViewHolder();

    /**
     * Optional receiver of the login outcome; when null, a successful login still stores its data
     * but tells no one.
     */
    private OnLoginStatusListener onLoginStatusListener;

    /**
     * Optional; when null, a tap on the registration view does nothing.
     */
    private onRegistrationButtonClickListener onRegsitrationButtonClickListener;

    public void setOnRegsitrationButtonClickListener(onRegistrationButtonClickListener onRegsitrationButtonClickListener) {
        this.onRegsitrationButtonClickListener = onRegsitrationButtonClickListener;
    }

    public void setOnLoginStatusListener(OnLoginStatusListener onLoginStatusListener) {
        this.onLoginStatusListener = onLoginStatusListener;
    }

    /**
     * The login currently running, if any; replaced on each new attempt and cancelled in onPause.
     */
    private LogInTask logInTask;

    /**
     * Swaps the form content for the progress bar; created in onViewCreated, and both
     * onBackPressed and LogInTask dereference it, so neither may run before that.
     */
    private ProgressViewChangingManager progressViewChangingManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewHolder.findViews(getView());

        // The last user's email is prefilled only on a fresh start, so a restored state keeps what
        // was typed; with an email known, focus moves straight to the password.
        if(savedInstanceState == null) {
            String lastUser = getSettings().getLastUser();

            if(!Utils.isStringEmpty(lastUser)) {
                viewHolder.emailEditText.setText(lastUser);
                viewHolder.passwordEditText.requestFocus();
            }
        }

        viewHolder.deviceId.setText(getString(R.string.device_id) + ": " + getSettings().getDeviceId());

        // Must follow findViews, since the manager takes the content view and progress bar found
        // there.
        initProgressViewChangingManager();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching while paused keeps clicks and text events from reaching a fragment that is off
        // screen.
        unregisterButtonListeners();

        if(logInTask != null) {
            // Cancelling routes the task to onCancelled, which hides the progress, instead of
            // onPostExecute handling a result.
            logInTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerButtonListeners();
        // The button state is recomputed because the email prefilled in onViewCreated was set
        // before any text watcher was attached.
        refreshLoginButton();
    }

    @Override
    public boolean onBackPressed() {
        // While a login is in progress the back press is consumed, so the screen stays until the
        // task ends or is cancelled.
        if(progressViewChangingManager.isDisplayingProgress()) {
            return true;
        }
        else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by id; any other id is ignored.
        switch(v.getId()) {
            case R.id.btn_login:
                onLoginButtonClicked();
                break;
            case R.id.atv_register:
                onRegistrationButtonClicked();
                break;
            case R.id.atv_forgot_password:
                onForgotPasswordClicked();
                break;
            case R.id.showcase:
                onTakeATourButtonClicked();
                break;
        }
    }

    /**
     * A long press on the device id opens the developer window (server URL, developer view).
     */
    @Override
    public boolean onLongClick(View v) {
        // Returning true marks the long click as handled, so no ordinary click follows it.
        new LogInDeveloperDialog().show(getActivity().getFragmentManager(), "developer_dialog");
        return true;
    }

    /**
     * Enables / disables login button depending on whether email and password fields are filled with text
     */
    @Override
    public void afterTextChanged(Editable editable) {
        refreshLoginButton();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    private void initProgressViewChangingManager() {
        // The manager is built from the content view and progress bar held by the view holder.
        progressViewChangingManager = new ProgressViewChangingManager(viewHolder.contentView, viewHolder.progressBar);
    }

    /**
     * Each listener added here must be removed in unregisterButtonListeners; text watchers are
     * added rather than set, so a missed removal would stack a duplicate watcher on every resume.
     */
    private void registerButtonListeners() {
        viewHolder.logInBtn.setOnClickListener(this);
        viewHolder.registrationBtn.setOnClickListener(this);
        viewHolder.emailEditText.addTextChangedListener(this);
        viewHolder.passwordEditText.addTextChangedListener(this);
        viewHolder.forgotPassword.setOnClickListener(this);
        viewHolder.showcase.setOnClickListener(this);
        viewHolder.deviceId.setOnLongClickListener(this);
    }

    private void unregisterButtonListeners() {
        viewHolder.logInBtn.setOnClickListener(null);
        viewHolder.registrationBtn.setOnClickListener(null);
        viewHolder.emailEditText.removeTextChangedListener(this);
        viewHolder.passwordEditText.removeTextChangedListener(this);
        viewHolder.forgotPassword.setOnClickListener(null);
        viewHolder.showcase.setOnClickListener(null);
        viewHolder.deviceId.setOnLongClickListener(null);
    }

    private void onForgotPasswordClicked() {
        // If no activity can handle the view intent, a toast reports that no browser was found
        // instead of the exception ending the app.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-portal.example/forgotpassword.html"));
            startActivity(i);
        } catch(ActivityNotFoundException e) {
            Toast.makeText(getActivity(), getString(R.string.web_browser_not_detected), Toast.LENGTH_LONG).show();
            return;
        }
    }

    private void onTakeATourButtonClicked() {
        final Intent intent = new Intent(getActivity(), ShowCaseActivity.class);
        startActivity(intent);
    }

    private void onRegistrationButtonClicked() {
        // Registration is handled by whoever set the listener; this fragment does no navigation of
        // its own.
        fireOnRegistrationButtonClickedListener();
    }

    private void onLoginButtonClicked() {
        Credentials credentials = getCredentialsFromFields();
        // Nothing is sent when a required field is empty; the request starts only after local
        // checks pass.
        if(!validateCredentialsLocally(credentials)) return;
        startLogInTask(credentials);
    }

    /**
     * Gathers user's credentials from input fields in the login form
     */
    private Credentials getCredentialsFromFields() {
        final String userName = viewHolder.emailEditText.getText().toString();
        final String password = viewHolder.passwordEditText.getText().toString();
        final String project = viewHolder.projectEditText.getText().toString();
        // The device id comes from the stored settings, not from the form.
        final String deviceId = getSettings().getDeviceId();

        return new Credentials(userName, password, project, deviceId);
    }

    private boolean validateCredentialsLocally(Credentials credentials) {
        // Email is checked before password, so when both are empty only the email field shows the
        // error; the project field is never checked and may be empty.
        if(credentials.userName == null || credentials.userName.isEmpty()) {
            viewHolder.emailEditText.setError(getString(R.string.field_cannot_be_empty));
            return false;
        }

        if(credentials.password == null || credentials.password.isEmpty()) {
            viewHolder.passwordEditText.setError(getString(R.string.field_cannot_be_empty));
            return false;
        }

        return true;
    }

    /**
     * Enables / disables login button depending on whether login and password fields are filled
     */
    private void refreshLoginButton() {
        // Only length is tested, so text made only of spaces counts as filled.
        boolean emailValid = viewHolder.emailEditText.getText().length() != 0;
        boolean passwordValid = viewHolder.passwordEditText.getText().length() != 0;
        viewHolder.logInBtn.setEnabled(emailValid && passwordValid);
    }

    private void startLogInTask(Credentials credentials) {
        // The older attempt is cancelled before its replacement starts, so only the newest one
        // delivers a result; cancel(true) also interrupts its background thread.
        if(logInTask != null) {
            logInTask.cancel(true);
        }

        logInTask = new LogInTask(credentials);
        logInTask.execute();
    }

    private void fireOnRegistrationButtonClickedListener() {
        // Null-safe, so the fragment works without a registration listener.
        if(onRegsitrationButtonClickListener != null) {
            onRegsitrationButtonClickListener.onRegistrationButtonClicked();
        }
    }

    private void fireOnLoginStatusListener(LogInStatus loginStatus, User user) {
        if(onLoginStatusListener != null) {
            onLoginStatusListener.onLoginStatusChanged(loginStatus, user);
        }
    }

    private void gotoMainMenu() {
        Intent intent = new Intent(getActivity(), MenuActivity.class);
        startActivity(intent);

        getActivity().finish();
    }

    private void startDataSync() {
        // Asks the sync service for a FULL sync marked as requested by the user and the START
        // action; it is called only after the new login data are stored.
        new SyncServiceHelper(getSalesApplication()).executeCommand(new SyncServiceInstructions(SyncType.FULL, SyncRequester.USER, SyncAction.START));
    }

    /**
     * Definition of a listener to events related to user's account login
     */
    public interface OnLoginStatusListener {
        void onLoginStatusChanged(LogInStatus loginStatus, User user);
    }

    public interface onRegistrationButtonClickListener {
        void onRegistrationButtonClicked();
    }

    /**
     * Statuses passed to OnLoginStatusListener.
     */
    public enum LogInStatus {
        ADDITIONAL_DATA_REQUERED, SUCCESS
    }

    /**
     * Carries the outcome from doInBackground to onPostExecute: either exception is set and the
     * data fields may be partly filled, or all three data fields are set; loginStatus holds the
     * User returned by the server.
     */
    private class LogInTaskResult {
        private User loginStatus;
        private RequestException exception;
        private AccountModel account;
        private SettingsModel settings;
    }

    private class LogInTask extends AsyncTask<Void, Void, LogInTaskResult> {

        private SalesApplication application;
        private final Credentials credentials;
        private final ObjectManager objectManager;
        private final ProgressViewChangingManager progressViewChangingManager;

        /**
         * Runs on the main thread, so the application, object manager and the fragment's progress
         * manager are captured here for use by the background thread and the callbacks.
         */
        public LogInTask(Credentials credentials) {
            super();
            this.credentials = credentials;
            application = getSalesApplication();
            objectManager = getObjectManager();
            progressViewChangingManager = LogInFragment.this.progressViewChangingManager;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The form is hidden behind the progress bar before the background work begins.
            progressViewChangingManager.startProgress();
        }

        @Override
        protected LogInTaskResult doInBackground(Void... params) {
            LogInTaskResult result = new LogInTaskResult();
            try {
                // Stored user and account data are cleared before the request, so a failed login
                // leaves none of the previous values behind.
                application.getLogInPreferences().setUserData(null);
                application.getLogInPreferences().setAccountData(null);
                result.loginStatus = objectManager.getEorderREST().getUser(credentials.userName, credentials.deviceId, credentials.password, credentials.project);
                // The token from the user response authorises the next two calls; the three calls
                // run in order, and the first RequestException skips the rest and the user check
                // below.
                result.account = objectManager.getEorderREST().getAccount(result.loginStatus.token);
                result.settings = objectManager.getEorderREST().getSettings(result.loginStatus.token);
            } catch(RequestException e) {
                result.exception = e;
                return result;
            }

            // a different user or agent logged in, so the previous user's data is dropped
            String lastUser = application.getSettings().getLastUser();
            String lastAgentCode = application.getSettings().getLastAgentCode();
            // Data are kept only when both the user name and the agent code match the last login;
            // for example, the same email with a different agent code still clears them.
            if(!(Utils.isStringsEqual(lastUser, credentials.userName) && Utils.isStringsEqual(lastAgentCode, result.loginStatus.agentCode))) {
                LogInHelper logInHelper = new LogInHelper(application);
                logInHelper.clearCurrentUserData();
            }

            return result;
        }

        @Override
        protected void onPostExecute(LogInTaskResult result) {
            super.onPostExecute(result);

            // Exception types 2 and 5, and type 1 with status code 412, are shown to the user;
            // every other failure is sent to the crash reporter and a generic server error is
            // shown.
            if(result.exception != null) {
                if(result.exception.getType() == 2) {
                    Toast.makeText(getActivity(), result.exception.getUserErrorMessage(), Toast.LENGTH_LONG).show();
                } else if (result.exception.getType() == 5) {
                    Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                } else if(result.exception.getType() == 1 && result.exception.getStatusCode() == 412) {
                    Toast.makeText(getActivity(), result.exception.getUserErrorMessage(), Toast.LENGTH_LONG).show();
                } else {
                    CrashReporter.sendException(result.exception);
                    Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                }
            } else {
                // Credentials, user and account are stored first, then the settings from the API
                // both as settings and in the settings preferences, all before the sync and the
                // locale update, so these see the new data.
                getSettings().afterLogin(credentials, result.loginStatus, result.account);
                application.getSettings().saveSettingsFromApi(result.settings);
                application.getSettingsPreferences().setSettings(result.settings);
                startDataSync();
                getCustomActivity().updateCurrentLocale();
                fireOnLoginStatusListener(LogInStatus.SUCCESS, result.loginStatus);
            }

            // Reached on both success and failure, so the form always returns once the task
            // finishes.
            progressViewChangingManager.endProgress();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task skips onPostExecute, so the progress must end here or the form
            // would stay hidden.
            progressViewChangingManager.endProgress();
        }
    }

    private class ViewHolder {
        private EditText emailEditText;
        private EditText passwordEditText;
        private EditText projectEditText;
        private Button logInBtn;
        private AdvancedTextView registrationBtn;
        private View contentView;
        private ProgressBar progressBar;
        private AdvancedTextView forgotPassword;
        private TextView deviceId;
        private View showcase;

        /**
         * The casts expect the layout to use these widget types for the ids; any other type throws
         * ClassCastException.
         */
        private void findViews(View containerView) {
            emailEditText = (EditText) containerView.findViewById(R.id.et_email);
            passwordEditText = (EditText) containerView.findViewById(R.id.et_password);
            projectEditText = (EditText) containerView.findViewById(R.id.et_project);
            logInBtn = (Button) containerView.findViewById(R.id.btn_login);
            registrationBtn = (AdvancedTextView) containerView.findViewById(R.id.atv_register);
            contentView = containerView.findViewById(R.id.ll_main);
            progressBar = (ProgressBar) containerView.findViewById(R.id.pb_progress);
            forgotPassword = (AdvancedTextView) containerView.findViewById(R.id.atv_forgot_password);
            deviceId = (TextView) containerView.findViewById(R.id.atv_device_id);
            showcase = containerView.findViewById(R.id.showcase);
        }
    }
}
