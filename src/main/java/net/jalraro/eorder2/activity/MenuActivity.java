/*
 * Runs the app's main navigation screen. A drawer of numbered menu buttons picks which fragment
 * fills the fragment container, and the drawer also shows today's turnover, task and revaluation
 * badges, the last sync time, and buttons for sync, settings, tour and deleting sample data.
 * onCreate binds the views and the drawer adapter, then shows the checked fragment. onPause parks
 * the two background tasks (sample-data creation and deletion) in an ObjectsInstanceRestorer, and
 * onResume reattaches them and delivers any result that arrived while no activity was attached.
 * Dialog fragments are looked up by tag so that duplicates are not shown and their callbacks can
 * be rewired after recreation.
 */
package net.jalraro.eorder2.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.dialog.AlertDialogFragment;
import net.jalraro.eorder2.dialog.PasswordRequestDialogFragment;
import net.jalraro.eorder2.dialog.ProgressDialogFragment;
import net.jalraro.eorder2.dialog.UpdateEorderDialog;
import net.jalraro.eorder2.dialog.WelcomeDialogFragment;
import net.jalraro.eorder2.entity.data.AccountModel;
import net.jalraro.eorder2.eventitem.SettingsSynced;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.fragment.AgentCreditFragment;
import net.jalraro.eorder2.fragment.CategoryAndProductListsFragment;
import net.jalraro.eorder2.fragment.CustomersListFragment;
import net.jalraro.eorder2.fragment.DashboardFragment;
import net.jalraro.eorder2.fragment.DocumentListFragment;
import net.jalraro.eorder2.fragment.PersonalTasksBaseFragment;
import net.jalraro.eorder2.fragment.PromotionsFragment;
import net.jalraro.eorder2.fragment.SettingsFragment;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.service.DocumentsOutBoxService;
import net.jalraro.eorder2.service.sync.SyncRequester;
import net.jalraro.eorder2.service.sync.SyncServiceEvent;
import net.jalraro.eorder2.service.sync.SyncServiceHelper;
import net.jalraro.eorder2.service.sync.SyncServiceInstructions;
import net.jalraro.eorder2.service.sync.SyncState;
import net.jalraro.eorder2.service.sync.SyncType;
import net.jalraro.eorder2.service.sync.syncjob.AccountSyncJob;
import net.jalraro.eorder2.service.sync.syncjob.SyncAction;
import net.jalraro.eorder2.ui.adapter.MenuDrawerAdapter;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedSmoothProgressBar;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.ObjectsInstanceRestorer;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;

/**
 * Implements the listener interfaces of the drawer adapter, views, password dialog, welcome dialog
 * and agent-credit fragment, so every callback from them arrives at this instance.
 */
public class MenuActivity extends CustomActivity implements MenuDrawerAdapter.OnDrawerMenuItemClickListener,
        View.OnClickListener, PasswordRequestDialogFragment.OnPasswordDialogClickListener,
        WelcomeDialogFragment.OnWelcomeDialogClickedListener, AgentCreditFragment.OnWebViewLoadedListener {

    private static final String LOG_TAG = MenuActivity.class.getSimpleName();

    public static final String
            RESPONSE_ARG_RESTART = "restart_window";

    /**
     * Intent extra holding a drawer button id. onCreate reads it on the EXIT path and onNewIntent
     * reads it to switch tabs; 0 means no tab was requested.
     */
    public static final String
            ARG_TAB = "tab";

    /**
     * Matches case 2 in showFragment, which opens the revaluation document list.
     */
    public static final int
            TAB_REVALUATION = 2;

    /**
     * Tags used with findFragmentByTag. The password, exit, GPS, sample-data and update dialogs go
     * through the framework getFragmentManager(), while the welcome and progress dialogs go
     * through getSupportFragmentManager(), so each lookup must use the same manager the dialog was
     * shown with. The two KEY_ values name the task objects stored in the restorer.
     */
    private final static String
            SAMPLE_DATA_CREATED_DIALOG_TAG = "sample_data_created",
            WELCOME_DIALOG_TAG = "welcome_dialog",
            PASSWORD_DIALOG_TAG = "password_dialog_tag",
            PROGRESS_DIALOG_TAG = "menu_progress_dialog",
            EXIT_DIALOG_TAG = "exit_dialog",
            OBJECT_INSTANCE_RESTORER = "menu_obj_instance_rest",
            KEY_CREATE_SAMPLE_DATA_TASK = "sample_data_task",
            KEY_DELETE_ALL_DATA_TASK = "del_all_data_task",
            GPS_MANDATORY_DIALOG_TAG = "gps_mandatory_tag";
    private static final String UPDATE_MANDATORY_DIALOG_TAG = "update_mandatory_dialog_tag";
    /**
     * Request code for the settings screen. onActivityResult does not check it; it compares the
     * language code for any returned result.
     */
    private static final int REQUEST_CODE_SETTINGS = 1494;

    /**
     * Keys under which onSaveInstanceState stores the checked drawer button, the selected price
     * list and the language code.
     */
    private static final String
            SAVED_ARG_ACTIVE_BUTTON_ID = "active_btn_id",
            SAVED_SELECTED_PRICE_LIST_ID = "selected_pri_list_id",
            SAVED_CURRENT_LANGUAGE = "current_language";

    /**
     * Static, so it outlives the finish-and-restart through StartActivity. onCreate sets it on the
     * EXIT path, and selectClientListFragmentInAdapterIfFirstTimeLaunch consumes it and resets it
     * to 0.
     */
    public static int SHOW_TAB_AFTER_START = 0;

    private ViewHolder viewHolder = new ViewHolder();
    private MenuDrawerAdapter drawerMenuAdapter;

    private LocalPreferences localPrefs;
    /**
     * Kept so that prepareDrawerMenu, which runs after the views are bound, can read the saved
     * checked button.
     */
    private Bundle savedInstanceState;
    /**
     * Set by the agent-credit fragment once its page loads, so back presses can navigate inside
     * it. showFragment clears it so a replaced fragment's web view is never driven.
     */
    private WebView webView;

    private CreateSampleDataTask createSampleDataTask;
    private DeleteAllDataTask deleteAllDataTask;
    private UpdateDataLoader updateDataLoader;

    /**
     * Holds the latest values copied from UpdateDataLoader; the refresh methods read from it.
     */
    private LoadedData loadedData = new LoadedData();
    /**
     * Price list last chosen in the category fragment. It is carried across fragment switches and
     * recreation and passed back as sel_price_list_id.
     */
    private String selectedPriceListIdInCategoryFragment;
    /**
     * Language in effect when the activity was last paused. onActivityResult compares it with the
     * current language to decide whether to restart.
     */
    private String currentLanguageCode;

    /**
     * Keeps the task objects across recreation under the OBJECT_INSTANCE_RESTORER key, backed by
     * the support fragment manager.
     */
    private ObjectsInstanceRestorer objectsInstanceRestorer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;

        if (savedInstanceState != null) {
            selectedPriceListIdInCategoryFragment = savedInstanceState.getString(SAVED_SELECTED_PRICE_LIST_ID);
            currentLanguageCode = savedInstanceState.getString(SAVED_CURRENT_LANGUAGE);
        }

        localPrefs = new LocalPreferences(this);

        // Sets the reset_catalogs application state flag on every creation, before the EXIT check,
        // so it is set even when this instance forwards straight to StartActivity.
        getApplicationStateHolder().putValue("reset_catalogs", true);
        // EXIT path: forward to StartActivity and finish without building any views. A nonzero tab
        // is remembered in SHOW_TAB_AFTER_START for the next MenuActivity instance. The return is
        // required because everything below touches views and the adapter.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            if (getIntent().getIntExtra(ARG_TAB, 0) != 0) {
                SHOW_TAB_AFTER_START = getIntent().getIntExtra(ARG_TAB, 0);
            }
            startActivity(new Intent(MenuActivity.this, StartActivity.class));
            finish();
            return;
        }

        objectsInstanceRestorer = new ObjectsInstanceRestorer(getSupportFragmentManager(), OBJECT_INSTANCE_RESTORER);

        setContentView(R.layout.activity_main_menu);

        // Must run before any call that uses viewHolder.
        findViews();
        refreshSupportButton();
        setSupportActionBar(viewHolder.toolbar);

        restoreExitDialogCallbacks();
        restoreMandatoryGpsDialogCallbacks();
        setUpDeleteAllDataButton();
        setCorrectDrawerKpiVisibility();
        prepareDrawerButton();

        // Hands the sync progress bar and the error-toast container to the parent class for sync
        // feedback.
        setSyncProgressBar(viewHolder.syncProgressBar);
        setSyncToastErrorMessageContainer(viewHolder.syncErrorToastContainer);
        // The order matters. prepareDrawerMenu checks the saved button or button 1; the
        // first-launch step may override that with button 4 or a pending tab; showFragment then
        // displays whichever button is checked. Example: on the very first launch, the customer
        // list opens.
        prepareDrawerMenu();
        selectClientListFragmentInAdapterIfFirstTimeLaunch();
        showFragment(drawerMenuAdapter.getCheckedButtonId());
        // Requests a full sync when the installed version code is newer than the stored one.
        syncIfVersionChanged();
        startOutBoxServiceIfNotRunning();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles a tab request when this existing instance receives a new intent. The extra is
        // present and nonzero here, so the default of 4 is not reached.
        if (intent.getIntExtra(ARG_TAB, 0) != 0) {
            drawerMenuAdapter.setCheckedButton(intent.getIntExtra(ARG_TAB, 4));
            drawerMenuAdapter.notifyDataSetChanged();
            showFragment(drawerMenuAdapter.getCheckedButtonId());
            if (viewHolder.drawer != null) {
                viewHolder.drawer.closeDrawers();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // restore() must run before getObject() so that tasks parked in onPause are available.
        // Each reattached task gets this instance through setActivity, so a later onPostExecute
        // reaches it.
        objectsInstanceRestorer.restore();
        deleteAllDataTask = (DeleteAllDataTask) objectsInstanceRestorer.getObject(KEY_DELETE_ALL_DATA_TASK);
        createSampleDataTask = (CreateSampleDataTask) objectsInstanceRestorer.getObject(KEY_CREATE_SAMPLE_DATA_TASK);
        objectsInstanceRestorer.onResume();

        if (deleteAllDataTask != null) {
            deleteAllDataTask.setActivity(this);
            // A task that finished while detached has run onPostExecute with a null activity and
            // kept its result, so the result is delivered here instead. Example: rotation during
            // deletion, with the task finishing between onPause and onResume.
            if (deleteAllDataTask.getStatus() == AsyncTask.Status.FINISHED) {
                onDataDeleted(deleteAllDataTask.getResult());
            }
        }

        if (createSampleDataTask != null) {
            createSampleDataTask.setActivity(this);
            if (createSampleDataTask.getStatus() == AsyncTask.Status.FINISHED) {
                onSampleDataCreated(createSampleDataTask.getResult());
            }
        }

        // Listeners are added here and removed in onPause, so clicks are handled only while the
        // activity is resumed.
        registerAllListeners();
        displayWelcomeDialogIfNeeded();
        refreshLastSyncDateView();
        // Turnover and badge data are reloaded on every resume.
        startUpdateDataLoader();
        showDialogIfGpsMandatory();
        showEorderUpdateNotification();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterAllListeners();
        // Captured before SettingsActivity opens, so onActivityResult can tell whether the
        // language changed.
        currentLanguageCode = Utils.getCorrectLanguage(getSalesApplication());
        // cancel(true) stops a pending loader from posting results to a paused activity.
        if (updateDataLoader != null) {
            updateDataLoader.cancel(true);
        }

        // Detaching means onPostExecute only stores the result; onResume delivers it later.
        if (deleteAllDataTask != null) {
            deleteAllDataTask.setActivity(null);
        }

        if (createSampleDataTask != null) {
            createSampleDataTask.setActivity(null);
        }

        // The task fields may be null here, for example after a result has been delivered.
        objectsInstanceRestorer.putObject(KEY_DELETE_ALL_DATA_TASK, deleteAllDataTask);
        objectsInstanceRestorer.putObject(KEY_CREATE_SAMPLE_DATA_TASK, createSampleDataTask);
        objectsInstanceRestorer.save();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // drawerMenuAdapter is null when onCreate took the EXIT path and returned early.
        if (drawerMenuAdapter != null) {
            outState.putInt(SAVED_ARG_ACTIVE_BUTTON_ID, drawerMenuAdapter.getCheckedButtonId());
        }
        outState.putString(SAVED_SELECTED_PRICE_LIST_ID, selectedPriceListIdInCategoryFragment);
        outState.putString(SAVED_CURRENT_LANGUAGE, currentLanguageCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Restarts when the language changed while this activity was paused. Example: "en" was
        // captured at onPause and the settings returned with "de", so the activity restarts. With
        // a null code, such as no pause yet and no saved state, nothing happens.
        if (currentLanguageCode != null && !currentLanguageCode.equals(Utils.getCorrectLanguage(getSalesApplication()))) {
            restartActivity();
        }
    }

    private void onSettingButtonClicked() {
        // Started for a result so that onActivityResult sees a language changed in the settings.
        startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_CODE_SETTINGS);
    }

    private void restartActivity() {
        // Relaunches with the same intent so that the screen is rebuilt under the new language.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Shows the delete-sample-data entry only to an admin whose account has sample data. Otherwise
     * it hides the entry and clears both listeners. It runs at creation, after a deletion result
     * and on account-sync events.
     */
    private void setUpDeleteAllDataButton() {
        AccountModel accountModel = getLogInPreferences().getAccount();
        if (getLogInPreferences().getUser().isAdmin && accountModel.withSampleData) {
            viewHolder.deleteAllDataContainer.setVisibility(View.VISIBLE);
            viewHolder.deleteAllDataBtn.setOnClickListener(this);
            viewHolder.deleteAllDataContainer.setOnClickListener(this);
        } else {
            viewHolder.deleteAllDataContainer.setVisibility(View.GONE);
            viewHolder.deleteAllDataBtn.setOnClickListener(null);
            viewHolder.deleteAllDataContainer.setOnClickListener(null);
        }
    }

    private void onDeleteAllDataButtonClicked() {
        // Returns if a password dialog is already showing, so taps cannot stack dialogs.
        PasswordRequestDialogFragment passwordDialog = (PasswordRequestDialogFragment) getFragmentManager()
                .findFragmentByTag(PASSWORD_DIALOG_TAG);
        if (passwordDialog != null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.delete_sample_data) + "?");
        bundle.putString("message", getString(R.string.enter_password_for_confirmation));
        bundle.putString("btn_pnegative", getString(R.string.no));
        bundle.putString("btn_positive", getString(R.string.yes));
        // Keeps the dialog open after Yes. On failure the user can retry, and onDataDeleted
        // dismisses it only on success.
        bundle.putBoolean("not_close_on_submit", true);

        passwordDialog = new PasswordRequestDialogFragment();
        passwordDialog.setOnPasswordDialogClickListener(this);
        passwordDialog.setArguments(bundle);
        passwordDialog.show(getFragmentManager(), PASSWORD_DIALOG_TAG);
    }

    private void selectClientListFragmentInAdapterIfFirstTimeLaunch() {
        // The first launch checks button 4, the customer list, and records that a launch has
        // happened. Later launches apply a pending tab from the EXIT path, if there is one.
        if (!localPrefs.isAppWasLaunched()) {//after first start app should display client fragment
            drawerMenuAdapter.setCheckedButton(4);
            drawerMenuAdapter.notifyDataSetChanged();
            localPrefs.setAppWasLaunched(true);
        } else {
            if (SHOW_TAB_AFTER_START != 0) {
                drawerMenuAdapter.setCheckedButton(SHOW_TAB_AFTER_START);
                drawerMenuAdapter.notifyDataSetChanged();
            }
        }
        // Reset in every case, so a pending tab is applied only once.
        SHOW_TAB_AFTER_START = 0;
    }

    private void showEorderUpdateNotification() {
        if (isEorderNeedsToBeUpdated()) {
            viewHolder.updateEorderAppNotification.setVisibility(View.VISIBLE);
        } else {
            viewHolder.updateEorderAppNotification.setVisibility(View.GONE);
        }
    }

    private boolean isEorderNeedsToBeUpdated() {
        // The mandatory version from the server settings is compared with the installed version
        // code. Example: mandatory 120 and installed 118 gives true; equal values give false.
        return getSettingsPreferences().getSettings().mandatoryAndroidAppVersion > Utils.getAppVersionCode(this);
    }

    /**
     * The update and cancel buttons are handled inside UpdateEorderDialog itself; no listener is
     * set here.
     */
    private void showMandatoryEorderUpdateAvailableDialog() {
        UpdateEorderDialog updateEorderDialog = new UpdateEorderDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.update_eorder) + "?");
        bundle.putString("message", getString(R.string.mandatory_update_released));
        bundle.putString("btn_negative", getString(R.string.cancel));
        bundle.putString("btn_positive", getString(R.string.update));
        updateEorderDialog.setArguments(bundle);
        updateEorderDialog.show(getFragmentManager(), UPDATE_MANDATORY_DIALOG_TAG);
    }

    private void openEorderGooglePlayStorePage() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://play.google.com/store/apps/details?id=net.jalraro.eorder2"));
        // Checks that some activity can handle the view intent before starting it; otherwise a
        // toast reports that no browser was found.
        if (Utils.isIntentAvailable(getApplicationContext(), i)) {
            startActivity(i);
        } else {
            Toast.makeText(this, getString(R.string.web_browser_not_detected), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Points an exit dialog that survived recreation at this instance's listener, so Yes finishes
     * the current activity.
     */
    private void restoreExitDialogCallbacks() {
        AlertDialogFragment alertDialogFragment = (AlertDialogFragment) getFragmentManager().findFragmentByTag(EXIT_DIALOG_TAG);
        if (alertDialogFragment == null) {
            return;
        }

        alertDialogFragment.setOnClickListener(onExitDialogClickListener);
    }

    /**
     * Same rewiring for a GPS dialog that survived recreation.
     */
    private void restoreMandatoryGpsDialogCallbacks() {
        AlertDialogFragment gpsDialog = (AlertDialogFragment) getFragmentManager().findFragmentByTag(GPS_MANDATORY_DIALOG_TAG);
        if (gpsDialog == null) {
            return;
        }

        gpsDialog.setOnClickListener(onGpsDialogClickListener);
    }

    /**
     * Called from registerAllListeners on each resume, so a restored password dialog reports to
     * the current instance.
     */
    private void restorePasswordDialogCallbacks() {
        PasswordRequestDialogFragment passwordDialog = (PasswordRequestDialogFragment) getFragmentManager()
                .findFragmentByTag(PASSWORD_DIALOG_TAG);
        if (passwordDialog != null) {
            passwordDialog.setOnPasswordDialogClickListener(this);
        }
    }

    private void findViews() {
        // Searches under the content view, so the ids must be present in activity_main_menu.
        viewHolder.findViews(findViewById(android.R.id.content));
    }

    private void registerAllListeners() {
        // settingButton is registered here, but unregisterAllListeners does not clear it.
        viewHolder.resyncBtn.setOnClickListener(this);
        viewHolder.updateEorderAppNotification.setOnClickListener(this);
        viewHolder.supportButton.setOnClickListener(this);
        viewHolder.tourButton.setOnClickListener(this);
        viewHolder.settingButton.setOnClickListener(this);

        restorePasswordDialogCallbacks();
        restoreWelcomeDialogCallbacks();
    }

    private void restoreWelcomeDialogCallbacks() {
        WelcomeDialogFragment welcomeDialog = (WelcomeDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(WELCOME_DIALOG_TAG);
        if (welcomeDialog != null) {
            welcomeDialog.setOnWelcomeDialogClickedListener(this);
        }
    }

    private void unregisterAllListeners() {
        viewHolder.resyncBtn.setOnClickListener(null);
        viewHolder.updateEorderAppNotification.setOnClickListener(null);
        viewHolder.supportButton.setOnClickListener(null);
        viewHolder.tourButton.setOnClickListener(null);
    }

    private void setCorrectDrawerKpiVisibility() {
        // The logo starts hidden. It is shown only when the KPI area is explicitly turned off and
        // the screen is in portrait.
        viewHolder.eorderLogo.setVisibility(View.GONE);
        Boolean isShowDashboardWindow = getSettingsPreferences().getSettings().isShowDashboardWindow;
        // Only an explicit false hides the KPI area; a null setting is treated like true. When the
        // setting allows it, the KPI area also needs a screen taller than 400 dp.
        if (isShowDashboardWindow != null && !isShowDashboardWindow) {
            viewHolder.drawerKpiContainer.setVisibility(View.GONE);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                viewHolder.eorderLogo.setVisibility(View.VISIBLE);
            }
        } else if (isScreenHigher(400)) {
            viewHolder.drawerKpiContainer.setVisibility(View.VISIBLE);
        } else {
            viewHolder.drawerKpiContainer.setVisibility(View.GONE);
        }
    }

    private boolean isScreenHigher(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts pixels to dp. Example: 1920 px at density 3.0 is 640 dp, which is above 400, so
        // the KPI area is shown.
        float screenHeightDp = metrics.heightPixels / metrics.density;
        if (screenHeightDp > dp) {
            return true;
        } else {
            return false;
        }
    }

    private void refreshLastSyncDateView() {
        // Returns early when the layout has no last-sync view. An empty text means no sync has
        // been recorded.
        if (viewHolder.lastSyncDate == null) {
            return;
        }

        Date lastSyncDate = getSettings().getLastSync();
        if (lastSyncDate == null) {
            viewHolder.lastSyncDate.setText("");
            return;
        }
        viewHolder.lastSyncDate.setText(lastSyncDateFormat.format(lastSyncDate));
    }

    private void prepareDrawerMenu() {
        // The adapter draws its buttons into the drawer's button container. Button 1, the
        // dashboard, is the default when no state was saved.
        drawerMenuAdapter = new MenuDrawerAdapter(viewHolder.menuDrawerButtonsContainer);

        if (savedInstanceState != null) {
            drawerMenuAdapter.setCheckedButton(savedInstanceState.getInt(SAVED_ARG_ACTIVE_BUTTON_ID));
        } else {
            drawerMenuAdapter.setCheckedButton(1);
        }

        drawerMenuAdapter.setOnDrawerMenuItemClickListener(this);
        drawerMenuAdapter.notifyDataSetChanged();
    }

    private void prepareDrawerButton() {
        // The drawer may be absent from the current layout. The toggle links the toolbar's home
        // icon to the drawer, and syncState is called after setup so the icon matches the drawer
        // state.
        if (viewHolder.drawer != null) {

            ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, viewHolder.drawer, viewHolder.toolbar,
                    0, 0);
            viewHolder.drawer.setDrawerListener(drawerToggle);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            drawerToggle.syncState();
        }
    }

    /**
     * Maps a drawer button id to a new fragment and title; an unknown id shows nothing. The tag is
     * the fragment's class name plus a suffix.
     */
    private void showFragment(int buttonId) {
        Fragment toShow = null;
        String add = "";
        switch (buttonId) {
            case 1:
                setTitle(R.string.dashboard);
                toShow = new DashboardFragment();
                break;
            case 6:
                setTitle(R.string.product_list);
                toShow = new CategoryAndProductListsFragment();
                Bundle args = new Bundle();
                args.putString("sel_price_list_id", selectedPriceListIdInCategoryFragment);
                toShow.setArguments(args);
                break;
            case 3:
                setTitle(R.string.personal_tasks);
                toShow = new PersonalTasksBaseFragment();
                break;
            case 4:
                setTitle(R.string.customer_list);
                toShow = new CustomersListFragment();
                break;
            case 5:
                setTitle(R.string.history);
                toShow = new DocumentListFragment();
                break;
            case 7:
                setTitle(R.string.promotions_list);
                toShow = new PromotionsFragment();
                break;
            case 8:
                setTitle(R.string.agent_credit);
                toShow = new AgentCreditFragment();
                break;
            // Reuses the history fragment class with revaluation-only arguments. The
            // "revaluations" suffix gives it its own tag: id 2 gets
            // DocumentListFragmentrevaluations while id 5 gets DocumentListFragment, so switching
            // between them is not blocked.
            case 2:
                setTitle(R.string.revaluations);
                toShow = new DocumentListFragment();
                // Appending an empty string turns the numeric user id into a string argument.
                String userId = getLogInPreferences().getUserId() + "";
                String email = getLogInPreferences().getUser().email;
                Bundle revalArgs = new Bundle();
                revalArgs.putString("userid", userId);
                revalArgs.putString("email", email);
                revalArgs.putBoolean("importantrevaluationdocs", true);
                toShow.setArguments(revalArgs);
                add = "revaluations";
                break;
            case 9:
                setTitle(R.string.settings);
                toShow = new SettingsFragment();
                break;
        }

        if (toShow == null) {
            return;
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment toHide;
        String tag = toShow.getClass().getSimpleName() + add;

        // If the target fragment is already showing, the switch is skipped, so reselecting the
        // current tab keeps its state.
        if (fragmentManager.findFragmentByTag(tag) != null) {
            return;
        }

        // Before the category fragment is replaced, its selected price list is saved so it can be
        // restored the next time the product list opens.
        toHide = fragmentManager.findFragmentByTag(CategoryAndProductListsFragment.class.getSimpleName());

        if (toHide != null) {
            // save its last selected price list before it is replaced
            CategoryAndProductListsFragment fragment = (CategoryAndProductListsFragment) toHide;
            selectedPriceListIdInCategoryFragment = fragment.getSelectedPriceListId();
        }

        webView = null;
        // commitAllowingStateLoss allows the switch even when it happens after state has been
        // saved, for example from onNewIntent.
        fragmentManager.beginTransaction().replace(R.id.fragment_container, toShow, tag).commitAllowingStateLoss();
    }

    @Override
    public void onDrawerMenuItemClicked(int buttonId) {
        // Shows the chosen fragment, then closes the drawer if this layout has one.
        showFragment(buttonId);
        if (viewHolder.drawer != null) {
            viewHolder.drawer.closeDrawers();
        }
    }

    private void syncIfVersionChanged() {
        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            int actualVersion = info.versionCode;
            // Example: stored version 117 and installed 118 triggers a full user sync and stores
            // 118, so the sync is requested only once per upgrade.
            if (getSettings().getLastVersion() < actualVersion) {
                SyncServiceHelper helper = new SyncServiceHelper(getSalesApplication());
                helper.executeCommand(new SyncServiceInstructions(SyncType.FULL, SyncRequester.USER, SyncAction.START));
                getSettings().setLastVersion(actualVersion);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private boolean isLandscapeOrientation() {
        return Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation;
    }

    private void displayWelcomeDialogIfNeeded() {
        // The flag is cleared when the user starts empty, or when sample data has been created in
        // the background task.
        boolean displayDialog = getStatePreferences().isDisplayWelcomeDialog();
        if (displayDialog) {
            displayWelcomeDialog();
        }
    }

    private void displayWelcomeDialog() {
        FragmentManager fm = getSupportFragmentManager();
        // Skips showing if a welcome dialog already exists. The dialog is not cancelable, so the
        // user must choose one of its options.
        WelcomeDialogFragment dialog = (WelcomeDialogFragment) fm.findFragmentByTag(WELCOME_DIALOG_TAG);
        if (dialog != null) {
            return;
        }
        dialog = new WelcomeDialogFragment();
        dialog.setOnWelcomeDialogClickedListener(this);
        dialog.setCancelable(false);

        dialog.show(fm, WELCOME_DIALOG_TAG);
    }

    private void displaySampleDataCreatedDialog() {
        android.app.FragmentManager fm = getFragmentManager();
        // Only an OK button is offered, and no listener is set.
        AlertDialogFragment dialog = (AlertDialogFragment) fm.findFragmentByTag(SAMPLE_DATA_CREATED_DIALOG_TAG);
        if (dialog != null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.sample_data_created) + "!");
        bundle.putString("message", getString(R.string.sample_data_created_message));
        bundle.putString("btn_positive", getString(R.string.ok));

        dialog = new AlertDialogFragment();
        dialog.setArguments(bundle);

        dialog.show(fm, SAMPLE_DATA_CREATED_DIALOG_TAG);
    }

    private void startOutBoxServiceIfNotRunning() {
        // Starts the outbox service only when the application reports that it is not running.
        if (!getSalesApplication().isOutBoxServiceRunning()) {
            Intent intent = new Intent(this, DocumentsOutBoxService.class);
            try {
                startService(intent);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void startUpdateDataLoader() {
        // A still-running loader is cancelled, so only the newest one posts its values; AsyncTask
        // skips onPostExecute for a cancelled task. The thread-pool executor runs it alongside the
        // other tasks instead of waiting behind them.
        if (updateDataLoader != null && updateDataLoader.getStatus() != AsyncTask.Status.FINISHED) {
            updateDataLoader.cancel(true);
        }
        updateDataLoader = new UpdateDataLoader();
        updateDataLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Copies the values into the activity's own LoadedData, then redraws the KPI text and both
     * badges.
     */
    private void notifyUpdateDataLoaded(LoadedData loadedData) {
        this.loadedData.turnoverToday = loadedData.turnoverToday;
        this.loadedData.importantRevaluationDocumentsCount = loadedData.importantRevaluationDocumentsCount;
        this.loadedData.personalTasksCount = loadedData.personalTasksCount;
        refreshKpiValues();
        refreshRevaluationBadge();
        refreshPersonalTasksBadge();
    }

    private void refreshKpiValues() {
        // A null turnover, meaning none was read, shows "0".
        if (loadedData.turnoverToday == null) {
            viewHolder.drawerKpiToday.setText("0");
        } else {
            viewHolder.drawerKpiToday.setText(Utils.getInstance().formatPrice(loadedData.turnoverToday));
        }
    }

    private void refreshRevaluationBadge() {
        String text;
        // Badge for button 2, revaluations. Zero gives an empty badge; for example, 3 shows "3".
        if (loadedData.importantRevaluationDocumentsCount != 0) {
            text = loadedData.importantRevaluationDocumentsCount + "";
        } else {
            text = "";
        }
        drawerMenuAdapter.setButtonBadge(2, text);
        drawerMenuAdapter.notifyDataSetChanged();
    }

    private void refreshPersonalTasksBadge() {
        String text;
        // Badge for button 3, personal tasks, with the same zero-means-empty rule.
        if (loadedData.personalTasksCount != 0) {
            text = loadedData.personalTasksCount + "";
        } else {
            text = "";
        }
        drawerMenuAdapter.setButtonBadge(3, text);
        drawerMenuAdapter.notifyDataSetChanged();
    }

    private void showExitDialog() {
        AlertDialogFragment exitDialog = new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.exit) + "?");
        bundle.putString("message", getString(R.string.sure_exit));
        bundle.putString("btn_negative", getString(R.string.no));
        bundle.putString("btn_positive", getString(R.string.yes));
        exitDialog.setArguments(bundle);
        exitDialog.setOnClickListener(onExitDialogClickListener);
        // Avoids showing a dialog on an activity that is already finishing.
        if (!isFinishing()) {
            exitDialog.show(getFragmentManager(), EXIT_DIALOG_TAG);
        }
    }

    private final DialogInterface.OnClickListener onExitDialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only Yes acts, by finishing the activity; any other button does nothing here.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    onExitButtonClicked();
                    break;
            }
        }
    };

    private final DialogInterface.OnClickListener onGpsDialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Yes opens the system location settings and the other button finishes the activity,
            // so the screen cannot stay open while mandatory GPS is off.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    openGpsSettings();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    finish();
                    break;
            }
        }
    };

    private void onExitButtonClicked() {
        finish();
    }

    private void showDialogIfGpsMandatory() {
        // Any existing GPS dialog is dismissed first, so the decision is remade from the current
        // state on each resume and after each finished sync. Example: the user returns from
        // settings with GPS on, so the old dialog is dismissed and no new one is shown.
        AlertDialogFragment gpsDialog = (AlertDialogFragment) getFragmentManager().findFragmentByTag(GPS_MANDATORY_DIALOG_TAG);
        if (gpsDialog != null) {
            gpsDialog.dismissAllowingStateLoss();
        }

        // A dialog is shown only when the settings require GPS, the device has GPS and it is
        // currently off.
        if (!getSettingsPreferences().getSettings().isGpsMandatory) {
            return;
        }

        if (!Utils.isGpsAvailable(getApplicationContext())) {
            return;
        }

        if (Utils.isGpsEnabled(getApplicationContext())) {
            return;
        }

        gpsDialog = new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.gps_is_disabled) + "!");
        bundle.putString("btn_negative", getString(R.string.exit));
        bundle.putString("btn_positive", getString(R.string.enable_gps));
        bundle.putString("message", getString(R.string.mandatory_gps_message));
        gpsDialog.setArguments(bundle);
        gpsDialog.setOnClickListener(onGpsDialogClickListener);
        // Not cancelable, so the user must either enable GPS or exit.
        gpsDialog.setCancelable(false);
        gpsDialog.show(getFragmentManager(), GPS_MANDATORY_DIALOG_TAG);
    }

    private void openGpsSettings() {
        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private void refreshSupportButton() {
        boolean isPublic = getSettingsPreferences().getSettings().isPublic;
        // The support button is hidden in every case.
        viewHolder.supportButton.setVisibility(View.GONE);
    }

    private void startDataDeleteTask(String password) {
        // The typed password goes to the task, which passes it to the server's delete call.
        deleteAllDataTask = new DeleteAllDataTask(this, password);
        deleteAllDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showProgressDialog(final String message) {
        FragmentManager fm = getSupportFragmentManager();
        ProgressDialogFragment dialog = (ProgressDialogFragment) fm.findFragmentByTag(PROGRESS_DIALOG_TAG);
        // Only one progress dialog exists at a time; a second call with another message does
        // nothing.
        if (dialog != null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("message", message);

        dialog = new ProgressDialogFragment();
        dialog.setArguments(bundle);
        dialog.show(fm, PROGRESS_DIALOG_TAG);
    }

    private void dismissProgressDialog() {
        FragmentManager fm = getSupportFragmentManager();
        ProgressDialogFragment dialog = (ProgressDialogFragment) fm.findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (dialog != null) {
            // Dismissing with state loss allowed lets this run from task callbacks delivered in
            // onResume.
            dialog.dismissAllowingStateLoss();
        }
    }

    private void dismissPasswordDialog() {
        PasswordRequestDialogFragment dialog = (PasswordRequestDialogFragment) getFragmentManager()
                .findFragmentByTag(PASSWORD_DIALOG_TAG);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    private void dismissWelcomeDialog() {
        WelcomeDialogFragment dialog = (WelcomeDialogFragment) getSupportFragmentManager().findFragmentByTag(WELCOME_DIALOG_TAG);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    private void onDataDeleted(DeleteAllDataTaskResult result) {
        // The field is cleared first, so onPause does not park a finished task again and onResume
        // does not deliver the same result twice.
        deleteAllDataTask = null;
        dismissProgressDialog();
        if (result.exception != null) {
            String errorMessage;
            // Exception type 5 shows the no-connection message. Other failures show the server's
            // user message, or a generic server error when that message is empty. On failure the
            // password dialog stays open for a retry.
            if (result.exception.getType() == 5) {
                errorMessage = getString(R.string.no_connection);
            } else {
                errorMessage = result.exception.getUserErrorMessage();
                if (Utils.isStringEmpty(errorMessage)) {
                    errorMessage = getString(R.string.server_error);
                }
            }
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        } else {
            dismissPasswordDialog();
            Toast.makeText(this, getString(R.string.deleted), Toast.LENGTH_SHORT).show();
        }
        // Re-evaluated after every result. After a successful deletion the stored account no
        // longer has sample data, so the entry is hidden.
        setUpDeleteAllDataButton();
    }

    private void onSampleDataCreated(CreateSampleDataTaskResult result) {
        createSampleDataTask = null;
        dismissProgressDialog();
        // The error text follows the same rules as in onDataDeleted. On failure the welcome dialog
        // stays open, so the user can retry or start empty.
        if (result.exception != null) {
            String errorMessage;
            if (result.exception.getType() == 5) {
                errorMessage = getString(R.string.no_connection);
            } else {
                errorMessage = result.exception.getUserErrorMessage();
                if (Utils.isStringEmpty(errorMessage)) {
                    errorMessage = getString(R.string.server_error);
                }
            }
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        } else {
            // On success the welcome dialog is replaced by the sample-data-created notice.
            dismissWelcomeDialog();
            displaySampleDataCreatedDialog();
        }
    }

    @Override
    public void onPasswordDialogClicked(String value, int which, String tag) {
        // Yes shows a progress dialog, starts deletion with the typed password and logs an event;
        // other buttons do nothing here.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                showProgressDialog(getString(R.string.deleting) + "...");
                startDataDeleteTask(value);
                IntercomUtils.Event.deletedSampleData();
                break;
        }
    }

    @Override
    public void onWelcomeDialogClicked(int which) {
        switch (which) {
            // Option 1 creates sample data in the background behind a progress dialog. Option 2
            // closes the dialog and clears the flag, so it does not return on the next resume.
            case 1:
                showProgressDialog(getString(R.string.creating_sample_data));
                createSampleDataTask = new CreateSampleDataTask(this);
                createSampleDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                IntercomUtils.Event.startedWithSampleData();
                break;
            case 2:
                dismissWelcomeDialog();
                getStatePreferences().setDisplayWelcomeDialog(false);
                IntercomUtils.Event.startedEmpty();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.aiv_sync_btn:
                // While a mandatory update is outstanding, the sync button offers the update
                // instead of syncing. The manual-sync event is logged either way.
                if (isEorderNeedsToBeUpdated()) {
                    showMandatoryEorderUpdateAvailableDialog();
                } else {
                    if (viewHolder.drawer != null) {
                        viewHolder.drawer.closeDrawers();
                    }
                    startDataSynchronization();
                }
                IntercomUtils.Event.syncedDataManually();
                break;
            case R.id.support:
                IntercomUtils.displayConversationList();
                break;
            case R.id.showcase:
                startActivity(new Intent(this, ShowCaseActivity.class));
                break;
            case R.id.settings:
                onSettingButtonClicked();
                break;
            // The delete container and its button share one handler.
            case R.id.delete_all_data_container:
            case R.id.delete_all_data:
                onDeleteAllDataButtonClicked();
                break;
            case R.id.ll_update_notification_container:
                openEorderGooglePlayStorePage();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The order matters. An open drawer is closed first; then the agent-credit web view goes
        // back through its history; only when nothing remains is the exit dialog shown.
        if (viewHolder.drawer != null && viewHolder.drawer.isDrawerOpen(Gravity.START)) {
            viewHolder.drawer.closeDrawers();
            return;
        }

        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            if (webView != null) {
                // The web view's history is cleared before the exit dialog appears.
                webView.clearHistory();
            }
            showExitDialog();
        }
    }

    @Override
    public void webViewLoadedListener(WebView webView) {
        this.webView = webView;
    }

    /**
     * Called with synced settings. It returns if the update notification view is not bound;
     * otherwise it redraws the update notice and the support button from the new settings.
     */
    public void onEventMainThread(SettingsSynced event) {
        if (viewHolder.updateEorderAppNotification == null) {
            return;
        }
        showEorderUpdateNotification();
        refreshSupportButton();
    }

    /**
     * An account sync can change the admin or sample-data flags, so the delete entry is
     * re-evaluated.
     */
    public void onEventMainThread(AccountSyncJob.AccountSynced event) {
        setUpDeleteAllDataButton();
    }

    @Override
    public void onEventMainThread(SyncServiceEvent event) {
        // The parent handles the sync state first. When a sync finishes, the KPI and badge values
        // are reloaded from local data, the GPS rule is checked again and the drawer buttons are
        // redrawn.
        super.onEventMainThread(event);
        refreshLastSyncDateView();
        if (event.syncState == SyncState.FINISHED) {
            startUpdateDataLoader();
            showDialogIfGpsMandatory();
            drawerMenuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A null exception means the deletion succeeded.
     */
    private static class DeleteAllDataTaskResult {
        RequestException exception;
    }

    private static class CreateSampleDataTaskResult {
        RequestException exception;
    }

    /**
     * Uses its own private preferences file with a single flag that records whether the app has
     * been launched before.
     */
    private static class LocalPreferences {
        private static final String PREF_FILE_NAME = "menu_activity_local_prefs";
        private static final String PREF_IS_APP_WAS_LAUNCHED = "is_first_time_lounched";

        private SharedPreferences prefs;

        public LocalPreferences(Context context) {
            prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        }

        public boolean isAppWasLaunched() {
            return prefs.getBoolean(PREF_IS_APP_WAS_LAUNCHED, false);
        }

        public void setAppWasLaunched(boolean isAppWasLaunched) {
            // commit() writes synchronously, so the flag is stored before the first-launch logic
            // continues.
            prefs.edit().putBoolean(PREF_IS_APP_WAS_LAUNCHED, isAppWasLaunched).commit();
        }
    }

    /**
     * Static so it holds no hidden reference to an activity; the activity is swapped through
     * setActivity around pause and resume. The application is captured at construction, so
     * doInBackground never touches the activity.
     */
    private static class DeleteAllDataTask extends AsyncTask<Void, Void, DeleteAllDataTaskResult> {

        private SalesApplication application;

        private MenuActivity activity;
        private DeleteAllDataTaskResult result;
        private final String password;

        public DeleteAllDataTask(MenuActivity activity, String password) {
            this.password = password;
            this.activity = activity;
            this.application = activity.getSalesApplication();
        }

        public void setActivity(MenuActivity activity) {
            this.activity = activity;
        }

        public DeleteAllDataTaskResult getResult() {
            return result;
        }

        @Override
        protected DeleteAllDataTaskResult doInBackground(Void... voids) {
            DeleteAllDataTaskResult result = new DeleteAllDataTaskResult();

            try {
                // The account is fetched fresh from the server and stored. The server delete runs
                // only when that account still has sample data. The local account is then marked
                // as having none.
                AccountModel account = application.getObjectManager().getEorderREST().getAccount();
                application.getLogInPreferences().setAccountData(account);
                if (account.withSampleData) {
                    application.getObjectManager().getEorderREST().deleteSampleData(password);
                }
                application.getObjectManager().prepareNewServer();
                account.withSampleData = false;
                application.getLogInPreferences().setAccountData(account);
            } catch (RequestException exception) {
                // Type 5 failures are not sent to the crash reporter; other failures are. In both
                // cases the result carries the exception and no sync is requested.
                if (exception.getType() != 5) {
                    CrashReporter.sendException(exception);
                }
                result.exception = exception;
                return result;
            }
            SyncServiceInstructions instructions = new SyncServiceInstructions(SyncType.FULL, SyncRequester.USER,
                    SyncAction.START);
            // On success a full user sync is requested from the background thread.
            new SyncServiceHelper(application).executeCommand(instructions);

            return result;
        }

        @Override
        protected void onPostExecute(DeleteAllDataTaskResult result) {
            // The result is kept so onResume can deliver it when no activity was attached at this
            // moment.
            this.result = result;
            if (activity != null) {
                activity.onDataDeleted(result);
            }
        }
    }

    /**
     * Works like the deletion task: it is static, takes the application at construction and is
     * reattached through setActivity.
     */
    private static class CreateSampleDataTask extends AsyncTask<Void, Void, CreateSampleDataTaskResult> {
        private MenuActivity activity;
        private SalesApplication application;
        private CreateSampleDataTaskResult result;

        public CreateSampleDataTask(MenuActivity activity) {
            this.activity = activity;
            this.application = activity.getSalesApplication();
        }

        public void setActivity(MenuActivity activity) {
            this.activity = activity;
        }

        public CreateSampleDataTaskResult getResult() {
            return result;
        }

        @Override
        protected CreateSampleDataTaskResult doInBackground(Void... params) {
            CreateSampleDataTaskResult result = new CreateSampleDataTaskResult();

            try {
                application.getObjectManager().getEorderREST().postSampleData();
            } catch (RequestException exception) {
                // If posting the sample data fails, no local flag changes and no sync is
                // requested.
                result.exception = exception;
                return result;
            }

            // On success the account is marked as having sample data and the welcome flag is
            // cleared, so the welcome dialog does not come back.
            AccountModel account = application.getLogInPreferences().getAccount();
            account.withSampleData = true;
            application.getLogInPreferences().setAccountData(account);
            application.getStatePreferences().setDisplayWelcomeDialog(false);

            try {
                // wait before requesting the full sync
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                // If the 5000 ms wait is interrupted, the interrupt flag is restored and the sync
                // is requested at once.
                e.printStackTrace();
                // Restore interrupted state
                Thread.currentThread().interrupt();
            }

            SyncServiceInstructions instructions = new SyncServiceInstructions(SyncType.FULL, SyncRequester.USER,
                    SyncAction.START);
            new SyncServiceHelper(application).executeCommand(instructions);
            return result;
        }

        @Override
        protected void onPostExecute(CreateSampleDataTaskResult result) {
            this.result = result;
            if (activity != null) {
                activity.onSampleDataCreated(result);
            }
        }
    }

    /**
     * Holds the bound views. A view missing from the current layout stays null, which is why
     * drawer and lastSyncDate are null-checked elsewhere.
     */
    private static class ViewHolder {
        private LinearLayout menuDrawerButtonsContainer;

        private View drawerKpiContainer;
        private TextView drawerKpiToday;

        private AdvancedSmoothProgressBar syncProgressBar;
        private ViewGroup syncErrorToastContainer;
        private Toolbar toolbar;
        private DrawerLayout drawer;
        private TextView lastSyncDate;
        private ImageView resyncBtn;
        private View supportButton, tourButton, settingButton;
        private View updateEorderAppNotification;
        private View deleteAllDataContainer;
        private View deleteAllDataBtn;
        private View eorderLogo;

        private void findViews(View view) {
            menuDrawerButtonsContainer = view.findViewById(R.id.ll_drawer_buttons_container);

            drawerKpiContainer = view.findViewById(R.id.ll_kpi_container);
            drawerKpiToday = view.findViewById(R.id.tv_drawer_turnover_today);

            syncProgressBar = view.findViewById(R.id.aspb_sync_progress_bar);
            syncErrorToastContainer = view.findViewById(R.id.container_sync_error_toast);
            toolbar = view.findViewById(R.id.toolbar);
            drawer = view.findViewById(R.id.drawer_layout);
            lastSyncDate = view.findViewById(R.id.atv_last_sync_date);
            resyncBtn = view.findViewById(R.id.aiv_sync_btn);
            updateEorderAppNotification = view.findViewById(R.id.ll_update_notification_container);
            supportButton = view.findViewById(R.id.support);
            tourButton = view.findViewById(R.id.showcase);
            settingButton = view.findViewById(R.id.settings);
            deleteAllDataContainer = view.findViewById(R.id.delete_all_data_container);
            deleteAllDataBtn = view.findViewById(R.id.delete_all_data);
            eorderLogo = view.findViewById(R.id.eorder_logo);
        }
    }

    /**
     * An inner, not static, class because onPostExecute calls notifyUpdateDataLoaded on the
     * enclosing activity. It runs on each resume and after each finished sync.
     */
    private class UpdateDataLoader extends AsyncTask<Void, Void, LoadedData> {

        private final SalesApplication app;

        public UpdateDataLoader() {
            app = MenuActivity.this.getSalesApplication();
        }

        @Override
        protected LoadedData doInBackground(Void... params) {
            LoadedData result = new LoadedData();

            // The user's own VAT choice wins. Only when it is null does the server setting decide
            // whether turnover includes VAT.
            Boolean isShowVat = app.getConfigurationPreferences().isShowUserTurnoverWithVat();
            if (isShowVat == null) {
                isShowVat = app.getSettingsPreferences().getSettings().isShowTurnoverWithVat;
            }
            result.turnoverToday = app.getObjectManager().getHelper().getUserTurnoverDao().readTurnover(new Date(), isShowVat);
            boolean needToLoadRevaluationDocuments;

            int userId = app.getLogInPreferences().getUserId();
            boolean isAdmin = app.getLogInPreferences().getUser().isAdmin();
            String email = app.getLogInPreferences().getUser().email;
            needToLoadRevaluationDocuments = app.getSettingsPreferences().getSettings().isShowRevaluationWindow;
            // Revaluations are counted only when the setting enables them, the user id is nonzero
            // and the email is not empty; otherwise the count stays 0 and the badge is empty.
            if (needToLoadRevaluationDocuments && userId != 0 && !StringUtils.isEmpty(email)) {
                result.importantRevaluationDocumentsCount = app.getObjectManager().getHelper().getDocumentDetailsDao()
                        .getImportantRevaluationDocumentsCount(userId + "", email);
            }

            // The unfinished-task count is read in every case, using the user id and the admin
            // flag.
            result.personalTasksCount = app.getObjectManager().getHelper().getTaskDao()
                    .getUnfinishedTasksCount(userId, isAdmin);


            return result;
        }

        @Override
        protected void onPostExecute(LoadedData loadedData) {
            notifyUpdateDataLoaded(loadedData);
        }
    }

    /**
     * Counts default to 0, which means an empty badge; a null turnover is shown as "0".
     */
    private static class LoadedData {
        BigDecimal turnoverToday;
        int personalTasksCount;
        int importantRevaluationDocumentsCount;
    }

    /**
     * Formats the last sync time as day, abbreviated month and 24-hour time, using the default
     * locale at the time this instance is created.
     */
    final SimpleDateFormat lastSyncDateFormat = new SimpleDateFormat("d MMM HH:mm");

}
