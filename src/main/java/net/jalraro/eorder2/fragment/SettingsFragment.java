/*
 * Builds the settings screen. It shows the user, server, app version, device id and last sync
 * time, and has buttons for manual sync, clearing downloaded data, a full resync (clear, then
 * sync), log out and a logo link. Its options menu opens configurations, teams and a privacy page.
 * The fragment is on the SmartEventBus from onStart to onStop, and each SyncServiceEvent refreshes
 * the last sync text and the button states. Click listeners are attached in onResume and removed
 * in onPause, where a running log out task is also cancelled. Clearing runs in ClearDataTask
 * behind a progress dialog that cannot be cancelled, and for a full resync the sync is started
 * from the background thread after the data is cleared.
 */
package net.jalraro.eorder2.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.ConfigurationsActivity;
import net.jalraro.eorder2.activity.TeamDetailsActivity;
import net.jalraro.eorder2.dialog.CustomProgressDialogFragment;
import net.jalraro.eorder2.dialog.UpdateEorderDialog;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.LogOutTask;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.service.sync.SyncRequester;
import net.jalraro.eorder2.service.sync.SyncServiceEvent;
import net.jalraro.eorder2.service.sync.SyncServiceHelper;
import net.jalraro.eorder2.service.sync.SyncServiceInstructions;
import net.jalraro.eorder2.service.sync.SyncType;
import net.jalraro.eorder2.service.sync.syncjob.SyncAction;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.Utils;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    private static final String LOG_TAG = SettingsFragment.class.getSimpleName();

    /**
     * Request code passed when ConfigurationsActivity is opened.
     */
    private static final int REQUEST_CODE_CONFIGURATIONS_WINDOW = 1493;

    /**
     * Fragment manager tag under which the mandatory update dialog is shown.
     */
    private static final String UPDATE_MANDATORY_DIALOG_TAG = "update_mandatory_dialog_tag";

    /* Variables */

    private final ViewHolder viewHolder = new ViewHolder();
    /**
     * Replaced by a new task on each clear or full resync request; an earlier task is not
     * cancelled.
     */
    private ClearDataTask clearDataTask;
    /**
     * Kept so that a later log out request, or onPause, can cancel the task that is still running.
     */
    private LogOutTask logOutTask;

    /* Overridden methods */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps these task fields across configuration changes instead of
        // losing them when the fragment is recreated.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because registration lasts only from onStart to onStop, sync events refresh the views
        // only while the fragment is started.
        SmartEventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        SmartEventBus.getDefault().unregister(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getCustomActivity().setTitle(R.string.settings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Chooses the layout by screen height in dp; both layouts must contain every id that
        // ViewHolder.findViews looks up.
        if (isScreenHeightValidForDifferentLayout() == true)
            return inflater.inflate(R.layout.fragment_settings, container, false);
        else
            return inflater.inflate(R.layout.fragment_settings_small,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViewHolder();
        setUpViewValues();

        // Only the clear data container depends on developer view; the full resync button is not
        // affected.
        if (getSettings().isDeveloperView()) {
            this.viewHolder.clearDataContainer.setVisibility(View.VISIBLE);
        } else {
            this.viewHolder.clearDataContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.settings_menu, menu);
    }

    /* Processing */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSelectionHandled;

        switch (item.getItemId()) {
            case R.id.open_advanced_configurations:
                openConfigurationsWindow();
                isSelectionHandled = true;
                break;

            case R.id.open_teams:
                openTeamsWindow();
                isSelectionHandled = true;
                break;

            case R.id.privacy_policy:
                openPrivacyPolicyPage();
                isSelectionHandled = true;
                break;

            default:
                isSelectionHandled = super.onOptionsItemSelected(item);
        }
        return isSelectionHandled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The views are refreshed before the listeners are attached, so the buttons already have
        // their enabled state when clicks become possible.
        refreshViews();
        registerListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterListeners();

        // A running log out task is cancelled when the screen is left, with interruption allowed.
        if (logOutTask != null) {
            logOutTask.cancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.abtn_resync:
                /* Check minimal required version */
                if (isEorderNeedsToBeUpdated()) {
                    showMandatoryEorderUpdateAvailableDialog();
                } else {
                    startDataSynchronization();
                    /* hide the sync error notification */
                    getCustomActivity().getSyncErrorToast().hideAnimated();
                }
                IntercomUtils.Event.syncedDataManually();

                break;
            case R.id.full_resync:
                // Full resync clears the data and then syncs; the clear data button below clears
                // the data without syncing.
                startDeleteDataTask(true);
                IntercomUtils.Event.startedFullResync();
                break;
            case R.id.abtn_clear_data:
                startDeleteDataTask(false);
                IntercomUtils.Event.clearedData();
                break;

            case R.id.abtn_logout:
                callLogOutDialog();
                break;

            case R.id.iv_logo:
                openHomePage();
                break;

        }
    }

    /**
     * Runs for every sync service event, whatever its content, to update the last sync date and
     * the button states.
     */
    public void onEventMainThread(SyncServiceEvent event) {
        refreshViews();
    }

    /* Private methods */

    private void openPrivacyPolicyPage() {
        Uri uri = Uri.parse("http://salesapp.example/privacy-policy.html");
        // With no app able to handle the view intent, ActivityNotFoundException is caught and a
        // toast is shown instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }catch(ActivityNotFoundException exp) {
            Toast.makeText(getActivity(), getString(R.string.web_browser_not_detected), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With a mandatory version of 120 and an installed version code of 118 this returns true; if
     * the two are equal it returns false.
     */
    private boolean isEorderNeedsToBeUpdated() {
        /* Check minimal required version */
        return getSettingsPreferences().getSettings().mandatoryAndroidAppVersion > Utils
                .getAppVersionCode(getSalesApplication());
    }

    private void showMandatoryEorderUpdateAvailableDialog() {
        UpdateEorderDialog updateEorderDialog = new UpdateEorderDialog();

        Bundle args = new Bundle();
        args.putString("title", getString(R.string.update_eorder) + "?");
        args.putString("message", getString(R.string.mandatory_update_released));
        args.putString("btn_negative", getString(R.string.cancel));
        args.putString("btn_positive", getString(R.string.update));

        updateEorderDialog.setArguments(args);
        // Shown through the activity's fragment manager under a fixed tag.
        updateEorderDialog.show(getActivity().getFragmentManager(), UPDATE_MANDATORY_DIALOG_TAG);
    }

    private boolean isScreenHeightValidForDifferentLayout()
    {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        float density  = getResources().getDisplayMetrics().density;
        // Height in dp is pixels divided by density. For example, 1280 px at density 2.0 is 640 dp
        // and gets the full layout, while 720 px at 2.0 is 360 dp and gets the small one.
        float dpHeight = dm.heightPixels / density;

        if(dpHeight > 400)
        {
            return true;
        } else {
            return false;
        }
    }

    private void initViewHolder() {
        // getView() is non-null here because this runs from onViewCreated.
        this.viewHolder.findViews(getView());
    }

    private void setUpViewValues() {
        // These texts are set once when the view is created; later refreshes change only the sync
        // date and the button states.
        this.viewHolder.userNameTv.setText(getString(R.string.user_name, getSettings().getLastUser()));
        this.viewHolder.serverNameTv.setText(getString(R.string.server_name, getSettings().getServerUrl
                ()));
        this.viewHolder.versionTv.setText(getString(R.string.version) + " " + Utils
                .getAppVersionName(getActivity()));
        this.viewHolder.deviceId.setText(getString(R.string.device_id) + ": " + getSettings().getDeviceId
                ());

    }

    private void startDataSynchronization() {
        getTracker().getDataSyncCat().setAction("Sync button pressed").send();
        // Starts a FULL sync marked as requested by the USER, the same instructions that
        // ClearDataTask uses after a full resync clear.
        final SyncServiceInstructions instructions = new SyncServiceInstructions(SyncType.FULL,
                SyncRequester.USER, SyncAction.START);
        new SyncServiceHelper(getSalesApplication()).executeCommand(instructions);
    }

    private void startDeleteDataTask(boolean syncDataAfterDelete) {
        getTracker().getDataSyncCat().setAction("Clear data button pressed").send();
        // The visits flag is reset before clearing starts, whether or not a sync follows.
        getStatePreferences().setIsAnySalesPointContainsVisits(false);
        this.clearDataTask = new ClearDataTask(syncDataAfterDelete);
        this.clearDataTask.execute();
    }

    private void registerListeners() {
        this.viewHolder.syncDataBtn.setOnClickListener(this);
        this.viewHolder.clearDataBtn.setOnClickListener(this);
        this.viewHolder.logOutBtn.setOnClickListener(this);
        this.viewHolder.logo.setOnClickListener(this);
        this.viewHolder.fullResyncBtn.setOnClickListener(this);
    }

    private void unregisterListeners() {
        this.viewHolder.syncDataBtn.setOnClickListener(null);
        this.viewHolder.clearDataBtn.setOnClickListener(null);
        this.viewHolder.logOutBtn.setOnClickListener(null);
        this.viewHolder.logo.setOnClickListener(null);
        this.viewHolder.fullResyncBtn.setOnClickListener(null);
    }

    private void refreshViews() {
        // Shows "-" when no sync has happened yet; otherwise the date is formatted with the date
        // time pattern from settings.
        Date lastSyncDate = getSettings().getLastSync();
        String lastSyncDateStr = "-";
        if (lastSyncDate != null) {
            lastSyncDateStr = (new SimpleDateFormat(getSettings().getDateTimeFormat())).format
                    (lastSyncDate);
        }
        this.viewHolder.lastSyncDateTV.setText(lastSyncDateStr);

        boolean serviceRunning = SyncServiceHelper.isServiceRunning(getSalesApplication());
        // Sync, clear and full resync are disabled while the sync service runs; the log out button
        // is never disabled here.
        boolean buttonsEnabled = !serviceRunning;
        this.viewHolder.syncDataBtn.setEnabled(buttonsEnabled);
        this.viewHolder.clearDataBtn.setEnabled(buttonsEnabled);
        this.viewHolder.fullResyncBtn.setEnabled(buttonsEnabled);
    }

    private void callLogOutDialog() {
        DialogInterface.OnClickListener onDialogClickListener = new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button starts a log out; the negative button is passed the
                // same listener but falls through the switch.
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        startLogOuting();
                        dialog.cancel();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.logout_text)).setPositiveButton(getString(R.string
                .yes), onDialogClickListener).setNegativeButton(getString(R.string.no),
                onDialogClickListener).show();
    }

    private void startLogOuting() {
        // A previous log out task is cancelled before a new one starts, so only one runs at a
        // time.
        if (logOutTask != null) {
            logOutTask.cancel(true);
        }
        logOutTask = new LogOutTask(getActivity());
        logOutTask.execute();

    }

    private void openHomePage() {
        Uri uri = Uri.parse("http://www.salesapp.example/");
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }catch(ActivityNotFoundException exp) {
            Toast.makeText(getActivity(), getString(R.string.web_browser_not_detected),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void openTeamsWindow() {
        Intent nextWindowsIntent = new Intent(getActivity(), TeamDetailsActivity.class);
        startActivity(nextWindowsIntent);
    }

    private void openConfigurationsWindow() {
        Intent nextWindowsIntent = new Intent(getActivity(), ConfigurationsActivity.class);
        startActivityForResult(nextWindowsIntent, REQUEST_CODE_CONFIGURATIONS_WINDOW);
    }

    /* Embedded classes */

    private class ViewHolder {

        private TextView lastSyncDateTV;
        private TextView userNameTv;
        private TextView serverNameTv;
        private TextView versionTv;
        private TextView deviceId;
        private View syncDataBtn;
        private View clearDataBtn;
        private View logOutBtn;
        private View clearDataContainer;
        private View fullResyncBtn;
        private ImageView logo;

        /**
         * Each field is null if the inflated layout lacks its id.
         */
        private void findViews(View view) {
            this.lastSyncDateTV = (TextView) view.findViewById(R.id
                    .atv_last_sync_date);
            this.userNameTv = (TextView) view.findViewById(R.id.atv_user_name);
            this.serverNameTv = (TextView) view.findViewById(R.id.atv_server_name);
            this.versionTv = (TextView) view.findViewById(R.id.atv_app_version);
            this.deviceId = (TextView) view.findViewById(R.id.atv_device_id);

            this.syncDataBtn = view.findViewById(R.id.abtn_resync);
            this.clearDataBtn = view.findViewById(R.id.abtn_clear_data);
            this.logOutBtn = view.findViewById(R.id.abtn_logout);
            this.fullResyncBtn = view.findViewById(R.id.full_resync);

            this.clearDataContainer = view.findViewById(R.id.clear_btn_container);

            logo = (ImageView) view.findViewById(R.id.iv_logo);
        }
    }

    /**
     * Clears downloaded data off the main thread and, when asked, then requests a full sync.
     */
    private class ClearDataTask extends AsyncTask<Void, Void, Void> {

        private static final String DIALOG_TAG = "progres_dialog";

        private final CustomProgressDialogFragment progressDialog = new
                CustomProgressDialogFragment();
        /**
         * Field initializers run before the constructor body, so the application and object
         * manager are taken from the fragment on the thread that creates the task.
         */
        private final SalesApplication application = getSalesApplication();
        private final ObjectManager objectManager;
        private final boolean startSyncAfterDelete;

        public ClearDataTask(boolean syncDataAfterDelete) {
            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
            this.progressDialog.setCancelable(false);
            this.objectManager = getObjectManager();
            this.startSyncAfterDelete = syncDataAfterDelete;
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog.show(getFragmentManager(), DIALOG_TAG);
        }

        /* Overridden methods */

        @Override
        protected Void doInBackground(Void... params) {
            // Both the clear and the sync request run on the background thread.
            this.objectManager.clearDownloadedData();
            if (startSyncAfterDelete) {
                final SyncServiceInstructions instructions = new SyncServiceInstructions(SyncType
                        .FULL, SyncRequester.USER, SyncAction.START);
                new SyncServiceHelper(application).executeCommand(instructions);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Skips all UI work if the fragment is no longer attached when the task ends.
            if (getActivity() != null) {
                // The dialog is looked up by tag rather than through the field, which finds
                // whichever instance the fragment manager currently holds.
                CustomProgressDialogFragment progressDialog = (CustomProgressDialogFragment)
                        getFragmentManager()
                                .findFragmentByTag(DIALOG_TAG);

                if (progressDialog != null) {
                    // dismissAllowingStateLoss avoids the exception a normal dismiss throws after
                    // the state has been saved.
                    progressDialog.dismissAllowingStateLoss();
                }

                // The toast shows only for a plain clear; a full resync is followed by the sync
                // instead.
                if(!startSyncAfterDelete) {
                    Toast.makeText(getActivity(), R.string.data_cleared, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
