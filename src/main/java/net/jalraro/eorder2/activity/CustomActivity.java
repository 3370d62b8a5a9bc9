/*
 * Provides a base for the app's screens that ties each one to the shared application object, keeps
 * its locale in step with the app's chosen language, and passes sync and document-sending events
 * to the screen and its visible fragments. The lifecycle callbacks drive all of it: onCreate
 * builds the error toast and the broadcast receivers, onStart and onStop subscribe to the event
 * bus, onResume and onPause register and unregister the receivers and refresh the sync UI, and
 * each of these also notifies the registered activity-state listeners. Fragments are tracked
 * through weak references as they attach, and the fan-out helpers call back only those still alive
 * and visible that implement the matching interface. Sync failures are shown in a toast whose
 * state is kept in sync-state preferences, and some failures log the user out or open a payment
 * dialog.
 */
package net.jalraro.eorder2.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.jalraro.eorder2.ApplicationStateHolder;
import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.ServerConnector;
import net.jalraro.eorder2.Settings;
import net.jalraro.eorder2.SettingsPreferences;
import net.jalraro.eorder2.behavior.IOnActivityStateChangedListener;
import net.jalraro.eorder2.behavior.OnBackButtonPressedListener;
import net.jalraro.eorder2.behavior.OnBroadCastMessageReceiveListener;
import net.jalraro.eorder2.behavior.OnDocumentSendingStateListener;
import net.jalraro.eorder2.behavior.OnExitToMenuListener;
import net.jalraro.eorder2.behavior.OnLeavingListener;
import net.jalraro.eorder2.data.DocumentSendingState;
import net.jalraro.eorder2.data.preferences.LogInPreferences;
import net.jalraro.eorder2.data.preferences.StatePreferences;
import net.jalraro.eorder2.dialog.AlertDialogFragment;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.manager.OnActivityStateChangedManager;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.LogOutTask;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.service.DocumentsOutBoxService;
import net.jalraro.eorder2.service.sync.SyncRequester;
import net.jalraro.eorder2.service.sync.SyncServiceEvent;
import net.jalraro.eorder2.service.sync.SyncServiceHelper;
import net.jalraro.eorder2.service.sync.SyncServiceInstructions;
import net.jalraro.eorder2.service.sync.SyncState;
import net.jalraro.eorder2.service.sync.SyncType;
import net.jalraro.eorder2.service.sync.syncjob.SyncAction;
import net.jalraro.eorder2.ui.toast.SyncErrorToast;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedSmoothProgressBar;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.worker.OrdinaryJobManager;

/**
 * Base activity that subclasses extend. It receives the error toast's button clicks and, through
 * the event bus, sync service events.
 */
public abstract class CustomActivity extends AppCompatActivity implements SyncErrorToast.OnSyncErrorToastButtonsClickedListener {

    private static final String LOG_TAG = CustomActivity.class.getSimpleName();


    protected Utils utils;

    /**
     * Filled by onAttachFragment in attach order and never pruned here. Weak references let
     * fragments that have been dropped be collected, and those collected entries are then skipped
     * when the list is read.
     */
    private final List<WeakReference<Fragment>> attachedFragments = new ArrayList<>();
    /**
     * Set to true in onDestroy, after super.onDestroy has run, and never reset, so it only becomes
     * true once this instance is finished.
     */
    private boolean isDestroyed;
    private boolean isPaused;
    protected EditText filter;
    protected InputMethodManager imm;
    /**
     * Optional, and set by subclasses through setSyncProgressBar. While it is null, the sync start
     * and stop animations are skipped both in onResume and on sync events.
     */
    protected AdvancedSmoothProgressBar syncProgressBar;
    /**
     * Host view for the sync error toast. When it is null, refreshSyncToastMessageState does
     * nothing.
     */
    private ViewGroup syncToastErrorMessageContainer;
    private SyncErrorToast syncErrorToast;
    public SyncErrorToast getSyncErrorToast() {
        return syncErrorToast;
    }

    /**
     * Holds listeners that are told about each lifecycle step (start, resume, pause, stop,
     * restart, destroy) as the matching callback below runs.
     */
    private final OnActivityStateChangedManager activityStateChangedManager = new OnActivityStateChangedManager();
    public <T extends IOnActivityStateChangedListener> void registerOnActivityStateChangedListener(T listener){
        activityStateChangedManager.registerListener(listener);
    }
    public <T extends IOnActivityStateChangedListener> void unregisterOnActivityStateChangedListener(T listener){
        activityStateChangedManager.unregisterListener(listener);
    }

    public OrdinaryJobManager getSuspendableJobManager(){
        return getSalesApplication().getOrdinaryJobManager();
    }

    /**
     * Builds a new list on each call. It skips references whose fragment has been collected and
     * fragments that are not visible, and keeps attach order, which sets the priority used by the
     * back-press fan-out.
     */
    public List<Fragment> getActiveFragments() {
        ArrayList<Fragment> activeFragments = new ArrayList<>();
        for(WeakReference<Fragment> ref : attachedFragments) {
            Fragment f = ref.get();
            if(f != null) {
                if(f.isVisible()) {
                    activeFragments.add(f);
                }
            }
        }
        return activeFragments;
    }

    public boolean isActivityDestroyed() {
        return isDestroyed;
    }

    public boolean isPaused(){
        return isPaused;
    }

    /**
     * Shortcut for retrieving shared preferences that contains application settings
     * @see #getSettings()
     */
    public SettingsPreferences getSettingsPreferences(){
        return getSalesApplication().getSettingsPreferences();
    }

    public StatePreferences getStatePreferences(){
        return getSalesApplication().getStatePreferences();
    }

    public LogInPreferences getLogInPreferences(){
        return getSalesApplication().getLogInPreferences();
    }

    public Tracker getTracker(){
        return getSalesApplication().getGoogleAnalyticsTracker();
    }

    protected void setSyncProgressBar(AdvancedSmoothProgressBar syncProgressBar){
        this.syncProgressBar = syncProgressBar;
    }

    private boolean isSyncProgressBarSet(){
        return syncProgressBar != null;
    }

    /**
     * Makes the bar match the service's real state when the screen resumes, because sync events
     * sent while the screen was stopped were not delivered to it. A running service gives the full
     * start state, and anything else gives the full stop state.
     */
    private void setSyncProgressBarStateOnStart(){
        if(!isSyncProgressBarSet()) return;
        if(SyncServiceHelper.isServiceRunning(this))
            syncProgressBar.setFullStartState();
        else
            syncProgressBar.setFullStopState();
    }

    public void setSyncToastErrorMessageContainer(ViewGroup syncToastErrorMessageContainer) {
        this.syncToastErrorMessageContainer = syncToastErrorMessageContainer;
    }

    /**
     * Each attach adds a new entry, so a fragment attached twice appears twice and is notified
     * twice by the fan-out helpers.
     */
    @Override public void onAttachFragment(Fragment fragment) {
        attachedFragments.add(new WeakReference<Fragment>(fragment));
    }

    /**
     * Subclasses may override this but should call super, or fragments implementing
     * OnLeavingListener will not be told. It runs from onBackPressed and from onDestroy when the
     * exit-with-menu flag is set.
     */
    protected void onLeaving(){
        fireOnLeavingListenersForFragments();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so that the base context's resources already carry the
        // app's chosen language while the activity is being created.
        updateCurrentLocale();
        super.onCreate(savedInstanceState);
        updateCrashReporter();
        syncErrorToast = new SyncErrorToast();
        syncErrorToast.setOnSyncErrorToastButtonsClickedListener(this);
        updateGoogleAnalyticsTrackerData();
        // Makes this the application's current activity. onDestroy clears it only if it still
        // points here.
        getSalesApplication().setCurrentActivity(this);
        utils = Utils.getInstance();
        Log.i("Sales", " onCreate " + getClass().getSimpleName());

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // If the broadcast carries a non-empty sending-state extra, the converted state is stored
        // in the application's data holder map so other code can read it. Subscribers are notified
        // whether or not the extra is present.
        sendDocumentReceiver = new BroadcastReceiver() { public void onReceive(Context context, Intent intent) {

                String documentSendingStateJson = intent.getStringExtra("documentSendingState");
                if(!Utils.isStringEmpty(documentSendingStateJson)){
                    DocumentSendingState sendingState = Utils.getObjectMapper().convertValue(documentSendingStateJson, DocumentSendingState.class);
                    getSalesApplication().getDataHolderMap().put("document_sending_state_key", sendingState);
                }

                onDocumentSendingStateChanged(intent);

            }
        };

        // Passes each out-box broadcast to onDocumentOutBoxMessageReceived, which subclasses may
        // override.
        documentOutBoxReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                onDocumentOutBoxMessageReceived(intent);
            }
        };
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        // Replaces the incoming locale with the app's chosen one before the framework applies it.
        // The base context is then updated again, so a device language change does not override
        // the app's language.
        newConfig.locale = getCorrectLocale();
        super.onConfigurationChanged(newConfig);
        updateCurrentLocale();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared after super.onResume and before the listeners fire, so ON_RESUME listeners
        // already see the screen as not paused.
        isPaused = false;
        activityStateChangedManager.fireListeners(IOnActivityStateChangedListener.ActivityState.ON_RESUME);

        Log.i("Sales", " onResume " + getClass().getSimpleName());
        updateCurrentLocale();

        // Resets the exit-with-menu flag each time a screen comes to the front. onDestroy reads
        // it, so it only stays set if something sets it after this point.
        getApplicationStateHolder().putValue("is_exiting_with_menu_btn", false);

        // Both receivers are registered on each resume and unregistered in onPause, so broadcasts
        // reach the screen only while it is in the foreground. They are not exported, so only
        // broadcasts sent within the app reach them.
        ContextCompat.registerReceiver(this, sendDocumentReceiver, new IntentFilter("document_send_service"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, documentOutBoxReceiver, new IntentFilter(DocumentsOutBoxService.SERVICE_NAME), ContextCompat.RECEIVER_NOT_EXPORTED);

        setSyncProgressBarStateOnStart();
        refreshSyncToastMessageStateOnResume();
        // Must run after any payment dialog has been restored, so that the restored dialog gets
        // its click listener back.
        registerListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
        activityStateChangedManager.fireListeners(IOnActivityStateChangedListener.ActivityState.ON_DESTROY);
        Log.i("Sales", " onDestroy " + getClass().getSimpleName());
        // Reads the flag that onResume reset to false. If some other code set it to true before
        // this screen is destroyed, fragments get their leaving callback here.
        boolean isExitingWithMenuBtn = getApplicationStateHolder().getPreferences().getBoolean("is_exiting_with_menu_btn", false);
        if(isExitingWithMenuBtn) {
            onLeaving();
        }
        // Clears the reference set in onCreate, unless a newer activity has set its own since.
        if (getSalesApplication().getCurrentActivity() == this) {
            getSalesApplication().setCurrentActivity(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners fire before isPaused is set, so ON_PAUSE listeners still see the screen as not
        // paused.
        activityStateChangedManager.fireListeners(IOnActivityStateChangedListener.ActivityState.ON_PAUSE);
        isPaused = true;
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and that exception is swallowed here.
        try {
            unregisterReceiver(sendDocumentReceiver);
            unregisterReceiver(documentOutBoxReceiver);
        } catch(IllegalArgumentException e) {
            //We should be nice here.
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityStateChangedManager.fireListeners(IOnActivityStateChangedListener.ActivityState.ON_START);
        // Registered in onStart and unregistered in onStop, so onEventMainThread receives sync
        // events only while the screen is started.
        SmartEventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        activityStateChangedManager.fireListeners(IOnActivityStateChangedListener.ActivityState.ON_STOP);
        SmartEventBus.getDefault().unregister(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        activityStateChangedManager.fireListeners(IOnActivityStateChangedListener.ActivityState.ON_RESTART);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Turns the toolbar's up button into a back key press (a down event, then an up event). Up
        // then follows the same path as back, including the fragment back-press handlers and
        // onLeaving.
        if (item.getItemId() == android.R.id.home) {
            try {
                KeyEvent dwnEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                dispatchKeyEvent(dwnEvent);
                dispatchKeyEvent(upEvent);
            } catch(IllegalStateException e) {
                e.printStackTrace();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A fragment that handles back stops both onLeaving and the default back behaviour.
        // Otherwise fragments are told they are being left before the activity handles back.
        if(!fireOnBackPressedListenersForFragments()) {
            onLeaving();
            super.onBackPressed();
        }
    }

    @Override
    public void onSyncErrorToastButtonsClicked(int clickedButton) {
        // Button 2 removes the stored request exception type that onResume reads to decide whether
        // to show the toast. Button 1 starts a full sync again and records the retry. Any other
        // value is ignored.
        switch (clickedButton){
            case 2:
                getSalesApplication().getSyncStatePreferences().removeRequestExceptionType();
                break;
            case 1: startDataSynchronization();
                IntercomUtils.Event.clickedSyncRetry();
                break;
        }
    }


    //========== Handle network sync results (messages from sync service)

    public void onEventMainThread(SyncServiceEvent event){
        // A FINISHED state stops the bar with an animation, and every other state starts it.
        if(syncProgressBar != null){
            if (event.syncState == SyncState.FINISHED)
                syncProgressBar.progressiveStop();
            else
                syncProgressBar.progressiveStart();
        }

        if (event.exception != null) {
            // Exception type 2 logs the user out and returns early, so the toast is not refreshed.
            // A 402 status opens the payment dialog, then still falls through to the toast
            // refresh.
            if(event.exception.getType() == 2){
                LogOutTask.logOut(CustomActivity.this);
                return;
            }else if(event.exception.getStatusCode() == 402){
                showPaymentRequiredDialog(event);
            }
        }

        refreshSyncToastMessageState(event.exception);
    }

    private static final String DIALOG_TAG_PAYMENT_REQUIRED = "payment_required_dialog";

    private void registerListeners(){
        // The click listener is not kept in the fragment's arguments, so a payment dialog restored
        // by the fragment manager would have none. This gives the shared listener back to it.
        AlertDialogFragment dialog = (AlertDialogFragment) getFragmentManager().findFragmentByTag(DIALOG_TAG_PAYMENT_REQUIRED);
        if(dialog != null)
            dialog.setOnClickListener(onBillingDialogClicked);
    }

    public void showPaymentRequiredDialog(SyncServiceEvent event){
        // The tag lookup keeps only one payment dialog on screen. A repeated 402 while one is
        // showing does nothing.
        AlertDialogFragment dialog = (AlertDialogFragment) getFragmentManager().findFragmentByTag(DIALOG_TAG_PAYMENT_REQUIRED);
        if (dialog == null) {
            Bundle b = new Bundle();
            String errorUserMessage = event.exception.getUserErrorMessage();
            // Only when the server's message exactly matches the fixed trial-expiry text is it
            // replaced with the localized message, and only then is a title added. Any other
            // message is shown as sent, with no title.
            if(!Utils.isStringEmpty(errorUserMessage) && errorUserMessage.equals("Your trial period has expired")){
                errorUserMessage = getString(R.string.trial_expired_message);
                b.putString("title", getString(R.string.trial_expired));
            }
            b.putString("message", errorUserMessage);
            b.putString("btn_negative", getString(R.string.close));
            b.putString("btn_positive", getString(R.string.choose_plan));

            AlertDialogFragment newFragment = new AlertDialogFragment();
            newFragment.setArguments(b);
            newFragment.setOnClickListener(onBillingDialogClicked);
            newFragment.show(getFragmentManager(), DIALOG_TAG_PAYMENT_REQUIRED);
        }
    }

    private final DialogInterface.OnClickListener onBillingDialogClicked = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive (choose plan) button opens the billing page. Closing the dialog
            // does nothing more.
            if (which == DialogInterface.BUTTON_POSITIVE){
                openBillingPage();
                IntercomUtils.Event.openedBillingPage();
            }
        }
    };

    private void openBillingPage(){
        String serverUrl = getSettingsPreferences().getSettings().webAppDirectLoginUrl;
        String webAppBillingPageUrl = "http://billing.example";
        // With a direct-login URL U, the user token abc and the user id 7, the address becomes
        // U?token=abc&userid=7. With no URL set, the fixed default page above is opened instead.
        if(!Utils.isStringEmpty(serverUrl)){
            String token = getSalesApplication().getLogInPreferences().getUserToken();
            String userId = String.valueOf(getSalesApplication().getLogInPreferences().getUserId());
            webAppBillingPageUrl = serverUrl + "?token=" + token + "&userid=" + userId;
        }

        try {
            Intent billingActivityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webAppBillingPageUrl));
            startActivity(billingActivityIntent);
        } catch (ActivityNotFoundException e){
            Toast.makeText(this, getString(R.string.web_browser_not_detected), Toast.LENGTH_LONG).show();
        }
    }

    private void updateGoogleAnalyticsTrackerData(){
        Tracker tracker = getTracker();
        String userName = getSettings().getLogInPrefs().getUserName();
        tracker.set("UserName", userName);
        // Uses the concrete subclass's simple name, so each screen is reported under its own name.
        tracker.setScreenName(getClass().getSimpleName());
    }

    private void updateCrashReporter(){
        CrashReporter.setUserMetaData("server", getSettings().getServerUrl());
        CrashReporter.setUserMetaData("email", getSettings().getLogInPrefs().getUserName());
        CrashReporter.setUserMetaData("activity", getClass().getSimpleName());
        // For user name U and server S, the identifier is U(S).
        CrashReporter.setUserIdentifier(getSettings().getLogInPrefs().getUserName() + "(" + getSettings().getServerUrl() + ")");
    }

    private boolean fireOnBackPressedListenersForFragments() {
        List<Fragment> activeFragments = getActiveFragments();
        boolean consume = false;
        // Fragments are asked in attach order, and the first one that returns true ends the
        // search. Fragments later in the list are not asked.
        if (activeFragments == null || activeFragments.size() == 0) return false;
        for(Fragment fragment : activeFragments) {
            if (fragment instanceof OnBackButtonPressedListener) {
                OnBackButtonPressedListener onBackButtonPressedListener = (OnBackButtonPressedListener) fragment;
                consume = onBackButtonPressedListener.onBackPressed();
                if (consume) return true;
            }
        }
        return false;
    }

    /**
     * Unlike the back-press fan-out, every visible fragment that implements the interface is
     * called, and none can stop the others.
     */
    private void fireOnLeavingListenersForFragments(){
        List<Fragment> activeFragments = getActiveFragments();
        if (activeFragments == null || activeFragments.size() == 0) return;
        for(Fragment fragment : activeFragments) {
            if (fragment instanceof OnLeavingListener) {
                OnLeavingListener listener = (OnLeavingListener) fragment;
                listener.onLeaving();
            }
        }
    }

    private void fireOnExitToMenuListenersForFragments(){
        List<Fragment> activeFragments = getActiveFragments();
        if (activeFragments == null || activeFragments.size() == 0) return;
        for(Fragment fragment : activeFragments) {
            if (fragment instanceof OnExitToMenuListener) {
                OnExitToMenuListener listener = (OnExitToMenuListener) fragment;
                listener.onExitToMenu();
            }
        }
    }

    private void fireOnDocumentSendingStateChangedListenerForFragments(Intent intent) {
        List<Fragment> activeFragments = getActiveFragments();
        if (activeFragments == null || activeFragments.size() == 0) return;
        for(Fragment fragment : activeFragments) {
            if (fragment instanceof OnDocumentSendingStateListener) {
                OnDocumentSendingStateListener onDocumentSendingStateListener = (OnDocumentSendingStateListener) fragment;
                onDocumentSendingStateListener.onDocumentSendingStateChanged(intent);
            }
        }
    }

    private void fireOnBroadCastMessageReceiveListenersForFragments(String receiverName, Intent intent) {
        List<Fragment> activeFragments = getActiveFragments();
        if (activeFragments == null || activeFragments.size() == 0) return;
        for(Fragment fragment : activeFragments) {
            if (fragment instanceof OnBroadCastMessageReceiveListener) {
                OnBroadCastMessageReceiveListener onBroadCastMessageReceiveListener = (OnBroadCastMessageReceiveListener) fragment;
                onBroadCastMessageReceiveListener.onBroadCastMessageReceived(receiverName, intent);
            }
        }
    }

    public ApplicationStateHolder getApplicationStateHolder() {
        return ((SalesApplication)getApplication()).getApplicationStateHolder();
    }

    protected void onExitToMenu(){
        fireOnExitToMenuListenersForFragments();
        // Sets the reset-catalogs flag in the shared state holder after fragments have been told
        // they are exiting to the menu.
        getApplicationStateHolder().putValue("reset_catalogs", true);
    }

    /**
     * Sets both the JVM default locale and the base context's resources, so that default-locale
     * formatting and resource lookups use the same language.
     */
    public void updateCurrentLocale() {
        Locale locale = getCorrectLocale();
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
    }

    private Locale getCorrectLocale(){
        // Builds the locale from a language code alone, with no country, as chosen by Utils for
        // the application.
        return new Locale(Utils.getCorrectLanguage(getSalesApplication()));
    }

    public SalesApplication getSalesApplication() {
        return (SalesApplication)super.getApplication();
    }

    public Settings getSettings() {
        return getSalesApplication().getSettings();
    }

    public ObjectManager getObjectManager() {
        return getSalesApplication().getObjectManager();
    }

    public ServerConnector getServerConnector() {
        return getSalesApplication().getServerConnector();
    }


    private BroadcastReceiver sendDocumentReceiver;
    private BroadcastReceiver documentOutBoxReceiver;


    protected void onDocumentSendingStateChanged(Intent intent) {
        fireOnDocumentSendingStateChangedListenerForFragments(intent);
    }

    protected void onDocumentOutBoxMessageReceived(Intent intent) {
        fireOnBroadCastMessageReceiveListenersForFragments(DocumentsOutBoxService.SERVICE_NAME, intent);
        // Fragments are notified before the extras are checked, so they also see broadcasts that
        // carry no extras.
        if(intent == null || intent.getExtras() == null) return;

        // A missing error_type key reads as 0 and returns early. Type 1 logs the user out, and any
        // other value is ignored.
        int errorType = intent.getExtras().getInt("error_type");
        if(errorType == 0) return;
        else if(errorType == 1) LogOutTask.logOut(CustomActivity.this);
    }

    private void refreshSyncToastMessageStateOnResume() {
        // Restores the toast after a pause from the persisted type. 0 hides it, 5 shows the
        // no-connection text, and any other value shows the server-error text.
        int exceptionType = getSalesApplication().getSyncStatePreferences().getRequestExceptionType();
        if(exceptionType == 0){
            syncErrorToast.hide();
        } else{
            String syncErrorTypeMsg = exceptionType == 5 ? getString(R.string.no_connection) : getString(R.string.server_error);
            syncErrorToast.show(this, syncToastErrorMessageContainer, syncErrorTypeMsg);
        }
    }

    /**
     * Drawn in an animated way on live sync events. Type 5 gives the no-connection text and types
     * 1 or 4 give the server-error text. Any other type leaves the message empty, but the toast is
     * still shown.
     */
    public void refreshSyncToastMessageState(RequestException exception){
        if(exception == null || syncToastErrorMessageContainer == null) return;
        String msg = "";
        if(exception.getType() == 5) msg = getString(R.string.no_connection);
        else if(exception.getType() == 1 || exception.getType() == 4) msg = getString(R.string.server_error);
        syncErrorToast.showAnimated(this, syncToastErrorMessageContainer, msg);
    }

    protected void startDataSynchronization() {
        // Hides the error toast first, so it does not stay on screen during the retry.
        getSyncErrorToast().hideAnimated();
        // A full sync recorded as asked for by the user, as opposed to one started automatically.
        final SyncServiceInstructions instructions = new SyncServiceInstructions(SyncType.FULL, SyncRequester.USER, SyncAction.START);
        new SyncServiceHelper(getSalesApplication()).executeCommand(instructions);
    }
}
