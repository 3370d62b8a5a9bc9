/*
 * Shows either the user's tasks or the list of task results, chosen by the SHOW_RESULTS argument.
 * Each onResume runs a DataLoader, which reads the tasks or result documents plus the division
 * names off the main thread; onDataLoaded then stores them in loadedData and rebuilds the matching
 * adapter. Between onStart and onStop the fragment listens on the event bus: send-state events
 * update single rows, and a finished sync reloads everything. A result opens at once when the
 * result and its task are stored locally. Otherwise it is first downloaded behind a non-cancelable
 * progress dialog, which taskResultDownloader and DOWNLOAD_DIALOG_TAG tie together.
 */
package net.jalraro.eorder2.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.TaskActivity;
import net.jalraro.eorder2.activity.TaskResultActivity;
import net.jalraro.eorder2.dialog.ProgressDialogFragment;
import net.jalraro.eorder2.dialog.StringListSimpleDialogFragment;
import net.jalraro.eorder2.entity.data.DocumentDetails;
import net.jalraro.eorder2.entity.data.IDocumentDetails;
import net.jalraro.eorder2.entity.data.TaskHead;
import net.jalraro.eorder2.eventitem.DocumentSendingStateEvent;
import net.jalraro.eorder2.eventitem.TaskSentEvent;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.misc.TaskResultDownloader;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.service.sync.SyncServiceEvent;
import net.jalraro.eorder2.service.sync.SyncState;
import net.jalraro.eorder2.ui.adapter.DocumentAdapter;
import net.jalraro.eorder2.ui.adapter.TasksAdapter;
import net.jalraro.eorder2.util.Utils;

public class PersonalTasksFragment extends BaseFragment implements TasksAdapter.OnTaskClickedListener,
        TaskResultDownloader.OnTaskResultDownloadedListener {

    private static final String LOG_TAG = PersonalTasksFragment.class.getSimpleName();

    /**
     * Argument key choosing results mode; onViewCreated uses it for layout visibility, and
     * onResume copies it into showTaskResults.
     */
    public static final String SHOW_RESULTS = "show_results_fragment";
    /**
     * Fixed tag so showDownloadDialog and dismissDownloadDialog find the same dialog through the
     * fragment manager.
     */
    private static final String DOWNLOAD_DIALOG_TAG = "download_dialog_tag_1452";

    /**
     * Kept so onPause can dismiss a division picker that is still open.
     */
    private StringListSimpleDialogFragment activitiesPickingDialog;

    /**
     * DataLoader reads this on its background thread, and onDataLoaded reads it again to pick the
     * adapter.
     */
    private boolean showTaskResults;

    private TasksAdapter tasksAdapter;
    private DocumentAdapter taskResultsAdapter;

    /**
     * Null until the first DataLoader finishes; pickDivisionId does nothing while it is null.
     */
    private LoadedData loadedData;
    /**
     * Inflated once and returned again on later onCreateView calls.
     */
    private View mainView;
    /**
     * Set while a download runs, and set back to null when its result reaches an attached
     * fragment.
     */
    private TaskResultDownloader taskResultDownloader;

    private ViewHolder viewHolder = new ViewHolder();

    private class ViewHolder {

        private LinearLayout tasksList;
        private ProgressBar progressBar;
        private ScrollView tasksScrollView;
        private View waterMarkContainer;
        private ListView taskResultsList;

        /**
         * Called from onViewCreated, so the fields point into the current view hierarchy.
         */
        private void findViews(View view) {
            tasksList = (LinearLayout)view.findViewById(R.id.task_list);
            progressBar = (ProgressBar)view.findViewById(R.id.pb_progress);
            tasksScrollView = (ScrollView) view.findViewById(R.id.tasks_scroll_view);
            waterMarkContainer = view.findViewById(R.id.ll_watermark_container);
            taskResultsList = (ListView) view.findViewById(R.id.task_results_list);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Event handlers below only receive events while the fragment is started.
        SmartEventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        SmartEventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (activitiesPickingDialog != null) {
            activitiesPickingDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates; later calls return the cached view.
        if(mainView == null) {
            mainView = inflater.inflate(R.layout.fragment_personal_tasks, container, false);
        }
        return mainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewHolder.findViews(getView());

        // This toggles only the tasks scroll view; the results list is shown or hidden by
        // refreshTaskResultsAdapter.
        if(getArguments().getBoolean(SHOW_RESULTS)) {
            viewHolder.tasksScrollView.setVisibility(View.GONE);
        } else {
            viewHolder.tasksScrollView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Data is reloaded on every resume, not only on creation.
        showTaskResults = getArguments().getBoolean(SHOW_RESULTS);
        startDataLoading();
        // A download dialog restored after recreation has no download left to close it.
        if (taskResultDownloader == null) {
            dismissDownloadDialog();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.personal_tasks, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.add:
                // Nothing happens until a completed DataLoader has set loadedData.
                pickDivisionId(new StringListSimpleDialogFragment.OnDialogItemClickListener() {
                    @Override
                    public void onDialogItemClicked(String value, int position) {
                        // The dialog returns a division name, which is mapped back to its key in
                        // loadedData.divisions.
                        String divisionId = Utils.getKeyByValue(loadedData.divisions, value);
                        startCreatingTask(divisionId);
                    }
                });
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTaskClicked(String taskId) {
        final Intent intent = new Intent(getActivity(), TaskResultActivity.class);
        // Passes the task id under "taskid", while openTaskResultActivity uses "taskresultid" for
        // a result id.
        intent.putExtra("taskid", taskId);
        startActivity(intent);
    }

    @Override
    public void onTaskResultDownloaded(TaskResultDownloader.TaskResultDownloaderResult result) {
        // A download can finish after the fragment has left; the result is then only stored.
        if(getActivity() == null) {
            return;
        }
        // Cleared before the dialog closes, so a later onResume sees no download running.
        taskResultDownloader = null;
        dismissDownloadDialog();
        if (result.exception != null) {
            notifyOnRequestErrorHappen(result.exception);
            return;
        }
        // Goes back through openTaskResultActivity, which checks local storage again before
        // opening.
        openTaskResultActivity(result.taskResult.taskResultId);
    }

    public void onEventMainThread(TaskSentEvent event){
        if(getActivity() == null) {
            return;
        }

        // Events arriving before the tasks adapter exists, for example in results mode, are
        // dropped.
        if(tasksAdapter == null) {
            return;
        }

        tasksAdapter.changeDocumentState(event.taskId, event.state);
        tasksAdapter.notifyDataSetChanged();
    }

    public void onEventMainThread(DocumentSendingStateEvent event){
        if(getActivity() == null) {
            return;
        }

        // Same guard for result documents; in tasks mode this adapter stays null.
        if(taskResultsAdapter == null) {
            return;
        }

        taskResultsAdapter.changeDocumentState(event.id, event.state, event.documentDetails);
        taskResultsAdapter.notifyDataSetChanged();
    }

    public void onEventMainThread(SyncServiceEvent event) {
        // Only FINISHED triggers a reload; its onPostExecute drops the result if the fragment has
        // been detached by then.
        if(SyncState.FINISHED.equals(event.syncState)) {
            new DataLoader().execute();
        }
    }

    private void pickDivisionId(StringListSimpleDialogFragment.OnDialogItemClickListener onItemClickListener) {
        if (loadedData == null) {
            return;
        }
        // With two or more divisions a picker is shown; with exactly one, the listener is called
        // directly with that name and position 0; with none, a toast is shown.
        if (loadedData.divisions.size() > 1) {
            ArrayList<String> divisionsList = new ArrayList<>(loadedData.divisions.values());
            Bundle bundle = new Bundle();
            bundle.putString("title", getString(R.string.activities));
            bundle.putStringArrayList("values_array_list", divisionsList);
            activitiesPickingDialog = new StringListSimpleDialogFragment();
            activitiesPickingDialog.setArguments(bundle);
            activitiesPickingDialog.setOnItemClickListener(onItemClickListener);
            // commitAllowingStateLoss lets the dialog be added even after the activity has saved
            // its state.
            getActivity().getFragmentManager().beginTransaction().add(activitiesPickingDialog, "activityPickingDialog").commitAllowingStateLoss();
        } else if (loadedData.divisions.size() == 1) {
            ArrayList<String> divisionsList = new ArrayList<>(loadedData.divisions.values());
            onItemClickListener.onDialogItemClicked(divisionsList.get(0), 0);
        } else {
            Toast.makeText(getActivity(), getString(R.string.toast_no_divisions), Toast.LENGTH_LONG).show();
        }
    }

    private void startCreatingTask(String divisionId) {
        final Intent intent = new Intent(getActivity(), TaskActivity.class);
        intent.putExtra("divisionid", divisionId);
        startActivity(intent);
    }

    private void startDataLoading() {
        new PersonalTasksFragment.DataLoader().execute();
    }

    private void onDataLoaded(LoadedData loadedData) {
        this.loadedData = loadedData;

        if (showTaskResults) {
            refreshTaskResultsAdapter();
        } else {
            refreshTasksAdapter();
        }
    }

    /**
     * Without a custom activity nothing changes, and the previous adapter stays.
     */
    private void refreshTaskResultsAdapter() {
        if (getCustomActivity() == null) {
            return;
        }
        // Task rows in the LinearLayout are cleared and the watermark is reset before the results
        // list is rebuilt.
        viewHolder.tasksList.removeAllViews();
        viewHolder.waterMarkContainer.setVisibility(View.GONE);

        taskResultsAdapter = new DocumentAdapter(getCustomActivity());
        taskResultsAdapter.setData(loadedData.documentDetails);
        viewHolder.taskResultsList.setAdapter(taskResultsAdapter);
        viewHolder.taskResultsList.setVisibility(View.VISIBLE);

        setTaskResultsAdapterClickListener();

        taskResultsAdapter.notifyDataSetChanged();

        // When the loaded results are empty, the watermark replaces the list.
        if (Utils.isCollectionEmpty(loadedData.documentDetails)) {
            viewHolder.waterMarkContainer.setVisibility(View.VISIBLE);
            viewHolder.taskResultsList.setVisibility(View.GONE);
        }
    }

    private void setTaskResultsAdapterClickListener() {
        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (taskResultsAdapter == null) {
                    return;
                }
                // The tapped row's position is turned into a document id, which is then opened as
                // a task result id.
                IDocumentDetails documentDetails = taskResultsAdapter.getItem(position);
                openTaskResultActivity(documentDetails.getDocumentId());
            }
        };
        viewHolder.taskResultsList.setOnItemClickListener(clickListener);
    }

    private void openTaskResultActivity(String taskResultId) {
        // Both the result and a task linked to it must exist locally; if either is missing, the
        // result is downloaded first.
        boolean isTaskDataExists = getCustomActivity().getObjectManager().getHelper().getTaskResultDao().isTaskResultExists(taskResultId) &&
                getCustomActivity().getObjectManager().getHelper().getTaskDao().isTaskExistsByTaskResultId(taskResultId);

        if (isTaskDataExists) {
            Intent intent = new Intent(getActivity(), TaskResultActivity.class);
            intent.putExtra("taskresultid", taskResultId);
            startActivity(intent);
        } else {
            showDownloadDialog();
            taskResultDownloader = new TaskResultDownloader(taskResultId, getSalesApplication());
            taskResultDownloader.setOnTaskResultDownloadedListener(this);
            // The pool executor lets the download run alongside a DataLoader started with
            // execute().
            taskResultDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void showDownloadDialog() {
        // Any earlier dialog with this tag is dismissed first, so at most one is shown. It is not
        // cancelable, so it stays until onTaskResultDownloaded or an error path dismisses it, or
        // onResume does when the screen was recreated meanwhile.
        ProgressDialogFragment dialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(DOWNLOAD_DIALOG_TAG);
        // An earlier dialog with this tag is dismissed first, so at most one download dialog is
        // shown.
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }

        Bundle args = new Bundle();
        args.putString("message", getString(R.string.downloading));
        dialog = new ProgressDialogFragment();
        dialog.setArguments(args);
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), DOWNLOAD_DIALOG_TAG);
    }

    private void dismissDownloadDialog() {
        ProgressDialogFragment dialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(DOWNLOAD_DIALOG_TAG);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    private void refreshTasksAdapter() {
        viewHolder.tasksList.removeAllViews();
        viewHolder.waterMarkContainer.setVisibility(View.GONE);

        // The adapter fills the LinearLayout directly and shows assignees; a new one is built on
        // each load.
        tasksAdapter = new TasksAdapter(viewHolder.tasksList);
        tasksAdapter.setOnTaskClickedListener(this);
        tasksAdapter.setTasks(loadedData.taskHeads);
        tasksAdapter.setShowAssignees(true);
        tasksAdapter.notifyDataSetChanged();
        
        // The watermark shows when the loaded task list is empty.
        if (Utils.isCollectionEmpty(loadedData.taskHeads)) {
            viewHolder.waterMarkContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each load fills either taskHeads or documentDetails, depending on showTaskResults, while
     * divisions is filled every time.
     */
    private class LoadedData {
        private List<TaskHead> taskHeads;
        private List<DocumentDetails> documentDetails;
        private Map<String, String> divisions;
    }

    private class DataLoader extends AsyncTask<Void, Void, LoadedData> {

        /**
         * Captured when the loader is constructed, so doInBackground does not call the fragment's
         * getters.
         */
        private final ObjectManager objectManager = getObjectManager();
        private final SalesApplication application = getSalesApplication();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The bar is hidden again in onPostExecute when the fragment is attached, or in
            // onCancelled.
            viewHolder.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected LoadedData doInBackground(Void... arg) {
            LoadedData data = new LoadedData();
            User user = application.getLogInPreferences().getUser();
            if (showTaskResults) {
                data.documentDetails = objectManager.getHelper().getDocumentDetailsDao().getTaskResultDocuments(user.getUserId(), user.isAdmin());
            } else {
                // Tasks are queried with the user id turned into a string, while results use
                // getUserId().
                String username = "" + user.userId;
                data.taskHeads = objectManager.getHelper().getTaskDao().readTaskHeads(username, user.isAdmin());
            }
            data.divisions = objectManager.getHelper().getDivisionDao().readDivisionNames();
            return data;
        }

        @Override
        protected void onPostExecute(LoadedData result) {
            super.onPostExecute(result);
            // A result arriving after the fragment has detached is discarded.
            if (getActivity() == null) {
                return;
            }
            onDataLoaded(result);
            viewHolder.progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            viewHolder.progressBar.setVisibility(View.GONE);
        }
    }

    private void notifyOnRequestErrorHappen(RequestException exception) {
        dismissDownloadDialog();

        // Type 5 shows only the no-connection toast and is neither logged nor reported. Any other
        // type is logged and sent to CrashReporter; the toast says not found only for type 1 with
        // status 404, and server error otherwise.
        if (exception.getType() == 5) {
            Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
        } else {
            String errorMessage = getString(R.string.server_error);
            if (exception.getType() == 1 && exception.getStatusCode() == 404) {
                errorMessage = getString(R.string.not_found);
            }
            Log.e(LOG_TAG, exception.getType() + " " + exception.getMessage() + " " + exception.getStatusCode() + " " + exception.getUrl());
            CrashReporter.sendException(exception);
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }
}
