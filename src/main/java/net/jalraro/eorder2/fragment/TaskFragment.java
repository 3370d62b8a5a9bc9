/*
 * Shows a screen that either builds a new task from user input or shows a stored task read-only,
 * choosing the mode by whether a task id argument is present. In create mode, the user fills in a
 * title, a description and flags, picks tags from the division's stored tags plus ones typed into
 * an input dialog, captures photos through PhotoTaker and may assign teams and agents on separate
 * screens. Sending builds a TaskDocument from all of this and hands it to a background AsyncTask,
 * which stores it, saves new tags and queues API jobs before the activity finishes. In view mode,
 * DataLoader reads the stored document and model off the UI thread, and onDataLoaded fills the
 * disabled fields, the photo pager and the delete menu item. A LocationTracker started in onCreate
 * keeps the newest fix for the task. Retained-instance state and the saved-state bundle carry
 * photos, created tags and checked tags across recreation.
 */
package net.jalraro.eorder2.fragment;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.ImageViewActivity;
import net.jalraro.eorder2.dialog.InputDialog;
import net.jalraro.eorder2.dialog.ProgressDialogFragment;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.entity.data.Tag;
import net.jalraro.eorder2.entity.data.TaskDocument;
import net.jalraro.eorder2.entity.data.TaskModel;
import net.jalraro.eorder2.entity.data.Team;
import net.jalraro.eorder2.manager.Location.LocationPickInstructions;
import net.jalraro.eorder2.manager.Location.LocationTracker;
import net.jalraro.eorder2.manager.PhotoTaker;
import net.jalraro.eorder2.misc.UUIDGenerator;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.ui.adapter.LayoutToggleButtonsAdapter;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.ImageLocationUtils;
import net.jalraro.eorder2.util.TagUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ViewUtils;
import net.jalraro.eorder2.worker.job.DeleteTaskFromApi;
import net.jalraro.eorder2.worker.job.SendTaskToApiJob;
import net.jalraro.eorder2.worker.job.TaskFlagChangeJob;

/**
 * Receives finished photo captures from PhotoTaker and clicks from the four action buttons that
 * registerListeners wires up.
 */
public class TaskFragment extends BaseFragment implements
        PhotoTaker.OnPhotoActionListener, View.OnClickListener {

    /**
     * The division id is required unless a task id is given. A task id switches the screen to view
     * mode. The sales point id is optional and, when present, becomes the task's only sales point.
     */
    public static final String EXTRA_DIVISION_ID = "divisionid";
    public static final String EXTRA_TASK_ID = "taskid";
    public static final String EXTRA_SALES_POINT_ID = "salespointid";
    /**
     * Keys used in onSaveInstanceState and onCreate/onViewCreated. Checked tag names are written
     * only when at least one tag is checked.
     */
    private static final String SAVED_ARG_TAKEN_PHOTO_LOCATIONS = "photolocations";
    private static final String SAVED_ARG_CREATED_TAG_NAMES = "created_tag_names";
    private static final String SAVED_ARG_CHECKED_TAG_NAMES = "checked_tag_names";
    /**
     * Dialog tags let a dialog that is already showing be found again, so it can be dismissed or
     * given its listener again.
     */
    private static final String DIALOG_TAG_PROGRESS = TaskFragment.class.getSimpleName() + "progressdialog";
    private static final String DIALOG_TAG_INPUT_DIALOG = TaskFragment.class.getSimpleName() + "taginputdialog";
    /**
     * One request id is used both to start the location subscription and to stop it, in the
     * callback and in onDestroy.
     */
    private static final String LOCATION_PICK_REQUEST_ID = TaskFragment.class.getSimpleName() + "taskId";
    private final ViewHolder viewHolder = new ViewHolder();
    /**
     * Local file paths of photos captured in create mode, in pager order. The position the photo
     * button listener receives is an index into this list.
     */
    private final ArrayList<String> takenPhotoLocations = new ArrayList<>();
    /**
     * Starts as an empty result so onCreateOptionsMenu and refreshPhotoAdapter can run before
     * loading ends. DataLoader's result replaces it.
     */
    private DataLoaderResult dataLoaderResult = new DataLoaderResult();
    private PhotoTaker photoTaker;
    private PhotosPagerAdapter photosPagerAdapter;
    private LayoutToggleButtonsAdapter tagButtonsAdapter;
    private LocationTracker locationTracker;
    /**
     * Set once in onCreate. It is true exactly when the task id argument exists.
     */
    private boolean isViewMode = false;
    /**
     * Newest fix from the tracker. If no fix arrived before sending, it stays null and the task
     * gets no location.
     */
    private Location currentLocation;
    /**
     * Tags typed during this session. They are checked for duplicates, merged into the tag
     * buttons, and the checked subset is written to the tags DAO on send.
     */
    private final ArrayList<String> createdTags = new ArrayList<>();
    private List<Team> selectedTeams = new ArrayList<>();
    private List<User> selectedAgents = new ArrayList<>();
    /**
     * Kept after opening the team and agent picker screens, so onResume can read their selections
     * when the back stack returns here.
     */
    private Fragment teamsFragment;
    private Fragment agentsFragment;
    private LocationTracker.OnLocationStateChangedListener onLocationStateChangedListener = new LocationTracker.OnLocationStateChangedListener() {
        @Override
        public void onLocationGot(LocationTracker locationTracker, LocationPickInstructions instructions, Location location) {
            // Every fix replaces the stored one, with no comparison of accuracy between fixes.
            currentLocation = location;
            //Turn off once location is accurate enough
            if (location.getAccuracy() < 15f && instructions.requestId.equals(LOCATION_PICK_REQUEST_ID)) {
                locationTracker.stopListenForLocation(instructions.requestId);
            }
        }
    };
    /**
     * Returning false tells the dialog the input was rejected; validateNewTag has already put the
     * reason on the field as an error.
     */
    private final InputDialog.OnInputDialogConfirmListener onInputDialogConfirmListener = new InputDialog.OnInputDialogConfirmListener() {
        @Override
        public boolean onInputDialogConfirm(EditText editText) {
            if (!validateNewTag(editText)) return false;
            // Normalised the same way as in validateNewTag: runs of whitespace become one space
            // and the ends are trimmed, so "  new   tag " becomes "new tag".
            onNewTagValidated(editText.getText().toString()
                    .replaceAll("\\s+", " ")
                    .trim());
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // A retained instance keeps fields such as dataLoaderResult, createdTags and the
        // selections across configuration changes. onCreate is then not called again, so the
        // saved-state branch below runs only when the fragment is built from scratch with a saved
        // bundle.
        setRetainInstance(true);

        // Must run before getArguments() is dereferenced below. It throws IllegalArgumentException
        // when the arguments or the required division id are missing.
        validateArguments();
        isViewMode = getArguments().containsKey(EXTRA_TASK_ID);
        // Listening starts at creation in both modes, so a fix may already be available when the
        // user sends.
        locationTracker = new LocationTracker(getSalesApplication());
        LocationPickInstructions instructions = new LocationPickInstructions(LOCATION_PICK_REQUEST_ID);
        locationTracker.listenForLocations(instructions, onLocationStateChangedListener);
        photoTaker = new PhotoTaker(this);
        photoTaker.setOnPhotoTakenListener(this);
        photoTaker.setLocalImageFolder("pictures/tasksScope");
        // Lets PhotoTaker restore its own pending capture state. It is called on first creation
        // too, when the bundle is null.
        photoTaker.restoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Appends to the list, which is empty in a newly created instance.
            takenPhotoLocations.addAll(savedInstanceState.getStringArrayList(SAVED_ARG_TAKEN_PHOTO_LOCATIONS));
            List<String> createdTags = savedInstanceState.getStringArrayList(SAVED_ARG_CREATED_TAG_NAMES);
            // Restored created tags replace the current list only when the saved list is
            // non-empty.
            if (!Utils.isCollectionEmpty(createdTags)) {
                this.createdTags.clear();
                this.createdTags.addAll(createdTags);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is the create-task string in both modes.
        getCustomActivity().setTitle(R.string.create_task);
        // Listeners are attached on every resume and removed in onPause, so button clicks are
        // handled only while the fragment is resumed.
        registerListeners();
        // Every text input is disabled in view mode, so the soft keyboard is hidden and its state
        // is set to stay hidden.
        if (isViewMode) {
            Utils.hideSoftKeyboard(getActivity());
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        // Coming back from the agent or team screen through the back stack resumes this fragment.
        // The selections are pulled from those screens here and then shown.
        if (agentsFragment != null)
            selectedAgents = ((AgentsFragment) agentsFragment).getSelectedAgents();
        if (teamsFragment != null)
            selectedTeams = ((TeamsFragment) teamsFragment).getSelectedTeams();
        fillAgentsAndTeamsTextViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterListeners();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.task_menu, menu);

        MenuItem sendButton = menu.findItem(R.id.menu_item_send);
        MenuItem deleteButton = menu.findItem(R.id.menu_item_delete);

        sendButton.setVisible(!isViewMode);

        // Delete is shown only in view mode, only once the model is loaded, and only to the task's
        // author or an admin. Before loading finishes, taskModel is null and delete stays hidden
        // until onDataLoaded calls invalidateOptionsMenu.
        if (isViewMode) {
            if (dataLoaderResult.taskModel == null) {
                deleteButton.setVisible(false);
            } else {
                if (dataLoaderResult.taskModel.userId == getLogInPreferences().getUserId() ||
                        getLogInPreferences().getUser().isAdmin) {
                    deleteButton.setVisible(true);
                } else {
                    deleteButton.setVisible(false);
                }
            }
        } else {
            deleteButton.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be bound before the adapters are built, because they take the tags container
        // and the pager from the holder.
        viewHolder.prepare(view);
        photosPagerAdapter = new PhotosPagerAdapter(getChildFragmentManager());
        tagButtonsAdapter = new LayoutToggleButtonsAdapter(viewHolder.tagsContainer);
        // Assignment controls are hidden when the personal tasks window setting is off or the user
        // is a manufacturer user. The selections then stay as they were, empty unless chosen
        // earlier.
        if (!getSettingsPreferences().getSettings().isShowPersonalTasksWindow
                || getSettingsPreferences().getSettings().isManufacturerUser) {
            viewHolder.oncePerAgentCb.setVisibility(View.GONE);
            viewHolder.teamsBtn.setVisibility(View.GONE);
            viewHolder.agentsBtn.setVisibility(View.GONE);
            viewHolder.teamsTextView.setVisibility(View.GONE);
            viewHolder.agentsTextView.setVisibility(View.GONE);
        }
        // In view mode the inputs are disabled and the tag buttons use view type 1. The photos and
        // field values arrive later, through startDataLoading and onDataLoaded.
        if (isViewMode) {
            viewHolder.addPhotoButton.setVisibility(View.GONE);
            viewHolder.text.setEnabled(false);
            viewHolder.photo.setEnabled(false);
            viewHolder.description.setEnabled(false);
            viewHolder.name.setEnabled(false);
            viewHolder.privateCb.setEnabled(false);
            viewHolder.oncePerAgentCb.setEnabled(false);
            tagButtonsAdapter.setViewType(1);

            startDataLoading();
        } else {
            // Stored task tags for the division and tags created in this session are merged in a
            // HashSet, so a name present in both appears once. Matching is case-sensitive and the
            // set does not keep any order.
            Collection<String> allTags = new HashSet<>(getObjectManager().getHelper().getTagsDao()
                    .readTags("task", getArguments().getString(EXTRA_DIVISION_ID)));
            allTags.addAll(
                    createdTags
            );

            tagButtonsAdapter.addButtonNames(new ArrayList<>(allTags));

            tagButtonsAdapter.setViewType(0);

            // Checked state is applied after the button names exist. The key is absent when
            // nothing was checked at save time.
            if (savedInstanceState != null) {
                List<String> stringArray = savedInstanceState.getStringArrayList(SAVED_ARG_CHECKED_TAG_NAMES);
                tagButtonsAdapter.addEnabledToggleButtonNames(stringArray);
            }

            // In create mode the pager shows takenPhotoLocations, including photos restored from
            // the bundle.
            refreshPhotoAdapter();
        }

        tagButtonsAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_task, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded first, so PhotoTaker can handle its capture result and call onPhotoAction.
        photoTaker.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        photoTaker.saveInstanceState(outState);
        outState.putStringArrayList(SAVED_ARG_TAKEN_PHOTO_LOCATIONS, takenPhotoLocations);
        outState.putStringArrayList(SAVED_ARG_CREATED_TAG_NAMES, createdTags);
        // The adapter is null if onViewCreated never ran for this instance.
        if (tagButtonsAdapter != null) {
            List<String> checkedTagNames = tagButtonsAdapter.getEnabledToggleButtonNames();
            if (!Utils.isCollectionEmpty(checkedTagNames)) {
                outState.putStringArrayList(SAVED_ARG_CHECKED_TAG_NAMES, new ArrayList<>(checkedTagNames));
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_send:
                onSendButtonClicked();
                return true;
            case R.id.menu_item_delete:
                onDeleteButtonClicked();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each list is built by appending "name; " per entry, so two agents give "first; second; "
     * with the trailing separator kept. An empty list shows a placeholder in dark gray instead.
     */
    private void fillAgentsAndTeamsTextViews() {

        if (selectedAgents.isEmpty()) {
            viewHolder.agentsTextView.setText(R.string.no_agents);
            viewHolder.agentsTextView.setTextColor(getResources().getColor(R.color.dark_gray));
        } else {
            // Cleared before appending, because the view keeps its old text and this method runs
            // on every resume.
            viewHolder.agentsTextView.setText("");
            viewHolder.agentsTextView.setTextColor(getResources().getColor(R.color.black));
            for (User u : selectedAgents) {
                viewHolder.agentsTextView.append(u.getFullName() + "; ");
            }
        }

        if (selectedTeams.isEmpty()) {
            viewHolder.teamsTextView.setText(R.string.no_teams);
            viewHolder.teamsTextView.setTextColor(getResources().getColor(R.color.dark_gray));
        } else {
            viewHolder.teamsTextView.setText("");
            viewHolder.teamsTextView.setTextColor(getResources().getColor(R.color.black));
            for (Team t : selectedTeams) {
                viewHolder.teamsTextView.append(t.getName() + "; ");
            }
        }
    }

    @Override
    public void onPhotoAction(boolean photoTaken, String photoLocalLocation) {
        // Cancelled or failed captures are ignored. A taken photo is appended, so it becomes the
        // last pager page.
        if (photoTaken) {
            takenPhotoLocations.add(photoLocalLocation);
            refreshPhotoAdapter();
        }
    }

    @Override
    public void onClick(View v) {
        // The photo button returns early. The other three checks are plain ifs, and each calls its
        // handler only when the clicked view is that button.
        if (v.equals(viewHolder.addPhotoButton)) {
            onAddPhotoButtonClicked();
            return;
        }
        if (v.equals(viewHolder.addTagBtn)) {
            onAddTagButtonClicked();
        }
        if (v.equals(viewHolder.teamsBtn)) {
            onAssignToTeamsButtonClicked();
        }
        if (v.equals(viewHolder.agentsBtn)) {
            onAssignToAgentsButtonClicked();
        }
    }

    @Override
    public void onLeaving() {
        super.onLeaving();
        // Deletes the files at every path still listed in takenPhotoLocations.
        FileUtils.removeFiles(takenPhotoLocations);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the subscription started in onCreate. The location callback ends it earlier only
        // once a fix is accurate enough.
        if (locationTracker != null) {
            locationTracker.stopListenForLocation(LOCATION_PICK_REQUEST_ID);
        }
    }

    private void registerListeners() {
        viewHolder.addPhotoButton.setOnClickListener(this);
        viewHolder.addTagBtn.setOnClickListener(this);
        viewHolder.teamsBtn.setOnClickListener(this);
        viewHolder.agentsBtn.setOnClickListener(this);
        // Gives the confirm listener back to a tag dialog that is still showing, such as one
        // restored after recreation. It uses the activity's platform FragmentManager, the same
        // manager onAddTagButtonClicked shows the dialog with.
        InputDialog dialogFragment = (InputDialog) getActivity().getFragmentManager()
                .findFragmentByTag(DIALOG_TAG_INPUT_DIALOG);
        if (dialogFragment != null)
            dialogFragment.setOnInputDialogConfirmListener(onInputDialogConfirmListener);
    }

    /**
     * Only click listeners are cleared. A showing tag dialog keeps its confirm listener.
     */
    private void unregisterListeners() {
        viewHolder.addPhotoButton.setOnClickListener(null);
        viewHolder.addTagBtn.setOnClickListener(null);
        viewHolder.teamsBtn.setOnClickListener(null);
        viewHolder.agentsBtn.setOnClickListener(null);
    }

    /**
     * A task id alone is enough for view mode. Without one, a division id is required for
     * creating.
     */
    private void validateArguments() {
        if (getArguments() == null) throw new IllegalArgumentException("No arguments was given");
        if (getArguments().containsKey(EXTRA_TASK_ID)) return;
        if (!getArguments().containsKey(EXTRA_DIVISION_ID))
            throw new IllegalArgumentException(EXTRA_DIVISION_ID + " must be given as argument");
    }

    /**
     * Checks run on the normalised name: it must not be empty, must not contain a comma, and must
     * not already be in createdTags. Tags loaded from the DAO are not part of this duplicate
     * check.
     */
    private boolean validateNewTag(EditText editText) {
        String editTextNewTagName = editText.getText().toString()
                .replaceAll("\\s+", " ")
                .trim();
        // Whitespace-only input normalises to an empty string and is rejected here.
        if (Utils.isStringEmpty(editTextNewTagName)) {
            editText.setError(getString(R.string.field_cannot_be_empty));
            return false;
        }
        // For example, "red,blue" is rejected with an error on the field.
        if (editTextNewTagName.contains(",")) {
            editText.setError(getString(R.string.tag_cant_contain_character));
            return false;
        }
        if (isTagAlreadyExists(editTextNewTagName)) {
            editText.setError(getString(R.string.already_exists));
            return false;
        }
        return true;
    }

    private boolean isTagAlreadyExists(String textNewTagName) {
        return CollectionUtils.isListContainsIgnoreCase(createdTags, textNewTagName);
    }

    /**
     * The new tag is remembered, shown as a button and checked at once, so it becomes part of the
     * task's tags unless the user unchecks it.
     */
    private void onNewTagValidated(String newTag) {
        createdTags.add(newTag);
        tagButtonsAdapter.addButtonNames(newTag);
        tagButtonsAdapter.addEnabledToggleButtonNames(newTag);
        tagButtonsAdapter.notifyDataSetChanged();
        Utils.hideSoftKeyboard(getActivity());
    }


    /**
     * A task needs at least one of a title, a description or a photo. Whitespace-only text counts
     * as empty after trim, so empty text with one photo passes.
     */
    private boolean validateFilledData() {
        String name = viewHolder.name.getText().toString().trim();
        String description = viewHolder.description.getText().toString().trim();

        if (name.isEmpty() && description.isEmpty() && takenPhotoLocations.isEmpty()) {
            Toast.makeText(getActivity(), R.string.cant_create_empty_task, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Any tag dialog already showing is dismissed before a new one is shown under the same tag.
     */
    private void onAddTagButtonClicked() {
        InputDialog dialogFragment = (InputDialog) getActivity().getFragmentManager()
                .findFragmentByTag(DIALOG_TAG_INPUT_DIALOG);

        if (dialogFragment != null)
            dialogFragment.dismissAllowingStateLoss();

        dialogFragment = new InputDialog();

        Bundle args = new Bundle();
        // Argument keys read by InputDialog for the field hint and the confirm button label.
        args.putString("hint", getString(R.string.new_tag));
        args.putString("pos_btn_name", getString(R.string.ok));

        dialogFragment.setArguments(args);
        dialogFragment.setOnInputDialogConfirmListener(onInputDialogConfirmListener);
        dialogFragment.show(getActivity().getFragmentManager(), DIALOG_TAG_INPUT_DIALOG);
    }

    /**
     * Replaces this screen with TeamsFragment, seeded with the current selection, and adds a
     * back-stack entry. onResume reads the updated selection on return.
     */
    private void onAssignToTeamsButtonClicked() {
        teamsFragment = new TeamsFragment();
        ((TeamsFragment) teamsFragment).setSelectedTeams(selectedTeams);
        getActivity().
                getSupportFragmentManager().
                beginTransaction().
                addToBackStack("TaskFragment").
                replace(R.id.fragment_container, teamsFragment, null).
                commit();
    }

    /**
     * Works like the team picker, but for agents. On return, onResume reads getSelectedAgents.
     */
    private void onAssignToAgentsButtonClicked() {
        agentsFragment = new AgentsFragment();
        ((AgentsFragment) agentsFragment).setSelectedAgents(selectedAgents);
        getActivity().
                getSupportFragmentManager().
                beginTransaction().
                addToBackStack("TaskFragment").
                replace(R.id.fragment_container, agentsFragment, null).
                commit();
    }

    /**
     * Builds the task from the current form state, the newest location, the arguments and the
     * captured photo paths.
     */
    private TaskDocument generateTaskDocument() {
        TaskModel task = new TaskModel();

        task.imageUrls = new ArrayList<>();
        task.mandatoryResults = new ArrayList<>();
        task.salesPointIds = new ArrayList<>();

        // The author is the logged-in user. Created and updated each come from their own call to
        // DateUtils.getUtcDate.
        task.userId = getLogInPreferences().getUserId();
        task.created = DateUtils.getUtcDate();
        task.updated = DateUtils.getUtcDate();
        task.user = getLogInPreferences().getUser();
        task.tags = tagButtonsAdapter.getEnabledToggleButtonNames();
        // A fresh id is generated from the user id as a string, so sending always creates a new
        // task rather than updating one.
        task.taskId = UUIDGenerator.generateTaskId(getLogInPreferences().getUserId() + "");
        task.divisionId = getArguments().getString(EXTRA_DIVISION_ID);
        task.title = viewHolder.name.getText().toString().trim();
        task.description = viewHolder.description.getText().toString().trim();
        task.isPrivate = viewHolder.privateCb.isChecked();

        //Sets mandatory results
        if (viewHolder.photo.isChecked())
            task.mandatoryResults.add("image");
        if (viewHolder.text.isChecked())
            task.mandatoryResults.add("value");

        // salesPointIds gets at most one entry, taken from the optional sales point argument.
        if (currentLocation != null) task.location = new SmartLocation(currentLocation);
        if (getArguments().getString(EXTRA_SALES_POINT_ID) != null)
            task.salesPointIds.add(getArguments().getString(EXTRA_SALES_POINT_ID));

        TaskDocument taskDocument = new TaskDocument(task);
        // The document starts in the SENDING state with a local modification time. Each photo
        // becomes an ImageLocation built from its local path and null.
        taskDocument.setState(Order.State.SENDING);
        taskDocument.setLastModifiedDate(new Date());
        taskDocument.setSalesPointId(getArguments().getString(EXTRA_SALES_POINT_ID));
        for (String photoLocation : takenPhotoLocations) {
            ImageLocation imageLocation = new ImageLocation(photoLocation, null);
            taskDocument.getImageLocations().add(imageLocation);
        }

        // A private task gets empty agent and team id lists and leaves isOncePerAgent unset. A
        // public task takes the selected agents' user ids, the selected team ids and the
        // once-per-agent checkbox.
        List<String> oldAgentIds = new ArrayList<>();
        List<String> oldTeamIds = new ArrayList<>();
        if (!task.isPrivate) {
            for (User u : selectedAgents)
                oldAgentIds.add(String.valueOf(u.getUserId()));

            for (Team t : selectedTeams)
                oldTeamIds.add(t.getTeamid());
            task.isOncePerAgent = this.viewHolder.oncePerAgentCb.isChecked();
        }
        task.userIds = oldAgentIds;
        task.teamIds = oldTeamIds;

        return taskDocument;
    }

    /**
     * Reads the task given by the task id argument on the thread-pool executor. The result comes
     * back through onDataLoaded.
     */
    private void startDataLoading() {
        new DataLoader(getArguments().getString(EXTRA_TASK_ID))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onSendButtonClicked() {
        if (!validateFilledData()) return;

        // The document is built before the progress dialog opens, so the form values are read
        // while the screen is unchanged.
        TaskDocument taskDocument = generateTaskDocument();
        showProgressDialog(getString(R.string.order_progress));

        List<String> tagsToCreate;
        // Only tags that were both created in this session and are checked get stored. For
        // example, created [a, b] and checked [a, c] gives [a].
        if (!Utils.isCollectionEmpty(taskDocument.getTask().tags)) {
            tagsToCreate = new ArrayList<>(createdTags);
            tagsToCreate.retainAll(taskDocument.getTask().tags);
        } else {
            tagsToCreate = new ArrayList<>(0);
        }

        new TaskSendTask(taskDocument, tagsToCreate)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reachable only in view mode, because the delete item is hidden otherwise. It removes the
     * task given by the task id argument in the background.
     */
    private void onDeleteButtonClicked() {
        showProgressDialog(getString(R.string.deleting));

        new TaskDeleteTask(getArguments().getString(EXTRA_TASK_ID))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Capture starts only when external storage is available; otherwise a toast explains why
     * nothing happened.
     */
    private void onAddPhotoButtonClicked() {
        if (photoTaker.isExternalStorageAvailable()) {
            photoTaker.startTakingPhoto();
        } else {
            Toast.makeText(getActivity(), getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Picks the image list. View mode uses the stored document's absolute image locations, falling
     * back to the model's imageUrls when no document is stored. Create mode uses
     * takenPhotoLocations. The placeholder image is shown when the chosen list is empty.
     */
    private void refreshPhotoAdapter() {
        photosPagerAdapter.setEditable(!isViewMode);
        if (isViewMode) {
            if (dataLoaderResult.taskDocument != null) {
                List<String> imgUrls = ImageLocationUtils.extractAbsoluteLocations(dataLoaderResult.taskDocument.getImageLocations());
                photosPagerAdapter.setImageLocations(imgUrls);
                ViewUtils.setVisibility(viewHolder.noPhotoImg, imgUrls.isEmpty());
            } else {
                photosPagerAdapter.setImageLocations(dataLoaderResult.taskModel.imageUrls);
                ViewUtils.setVisibility(viewHolder.noPhotoImg, dataLoaderResult.taskModel.imageUrls.isEmpty());
            }
        } else {
            photosPagerAdapter.setImageLocations(takenPhotoLocations);
            ViewUtils.setVisibility(viewHolder.noPhotoImg, takenPhotoLocations.isEmpty());
        }
        photosPagerAdapter.setEditable(!isViewMode);
        photosPagerAdapter.setOnPhotoImageButtonClickListener(onPhotoImageButtonClickListener);
        // Page fragments that the child FragmentManager already holds are reused by tag rather
        // than created through getItem, so their button listeners are set again here.
        photosPagerAdapter.refreshFragmentListeners(viewHolder.photoPagerView.getId(), getChildFragmentManager());
        viewHolder.photoPagerView.setAdapter(photosPagerAdapter);
        photosPagerAdapter.notifyDataSetChanged();
    }

    /**
     * The dialog cannot be cancelled and is tagged so dismissProgressDialog can find it when the
     * background work ends.
     */
    private void showProgressDialog(String message) {
        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        Bundle progressDialogArgs = new Bundle();
        progressDialogArgs.putString("message", message);
        progressDialogFragment.setArguments(progressDialogArgs);
        progressDialogFragment.setCancelable(false);
        progressDialogFragment.show(getFragmentManager(), DIALOG_TAG_PROGRESS);
    }

    private void dismissProgressDialog() {
        ProgressDialogFragment progressDialog = (ProgressDialogFragment) getFragmentManager()
                .findFragmentByTag(DIALOG_TAG_PROGRESS);

        // Nothing to do if the dialog is gone, for example after recreation without it.
        if (progressDialog == null) return;

        progressDialog.dismissAllowingStateLoss();
    }

    /**
     * Only view mode is filled from the loaded model. The two checkboxes reflect the mandatory
     * result codes written by generateTaskDocument.
     */
    private void refreshViewsData() {
        if (isViewMode) {
            TaskModel taskModel = dataLoaderResult.taskModel;
            viewHolder.name.setText(taskModel.title);
            viewHolder.description.setText(taskModel.description);
            viewHolder.privateCb.setChecked(taskModel.isPrivate);
            viewHolder.oncePerAgentCb.setChecked(taskModel.isOncePerAgent);
            viewHolder.photo.setChecked(taskModel.mandatoryResults.contains("image"));
            viewHolder.text.setChecked(taskModel.mandatoryResults.contains("value"));
        }
    }

    private void onTaskSendTaskFinished(TaskSendTaskResult result) {
        // If the fragment has no activity by the time the work finishes, nothing more is done.
        // Otherwise the dialog closes and the activity finishes.
        if (getActivity() == null) return;

        dismissProgressDialog();
        getActivity().finish();
    }

    private void onDataLoaded(DataLoaderResult result) {

        // Stored even when the fragment is detached, so later calls to onCreateOptionsMenu and
        // refreshPhotoAdapter see the loaded data.
        dataLoaderResult = result;

        if (getActivity() == null) return;

        // A null model means the task is not stored locally any more, so a message is shown and
        // the screen closes.
        if (result.taskModel == null) {
            Toast.makeText(getActivity(), getString(R.string.task_no_longer_exists), Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }

        refreshPhotoAdapter();
        refreshViewsData();
        // Re-runs onCreateOptionsMenu, so delete visibility reflects the loaded author.
        getActivity().invalidateOptionsMenu();
    }

    private void onTaskDeleted(TaskDeleteTaskResult result) {
        if (getActivity() == null) return;

        dismissProgressDialog();
        getActivity().finish();
    }


    // button 1 opens the image, button 2 removes it
    OnPhotoImageButtonClickListener onPhotoImageButtonClickListener = new OnPhotoImageButtonClickListener() {
        @Override
        public void onPhotoImageButtonClicked(int adapterPosition, int button) {
            // In view mode only the open action is handled. The position indexes the same list
            // refreshPhotoAdapter chose: the document's image locations if a document is stored,
            // otherwise the model's URLs.
            if (isViewMode) {
                switch (button) {
                    case 1:
                        String absoluteLocation = dataLoaderResult.taskDocument != null
                                ? dataLoaderResult.taskDocument.getImageLocations().get(adapterPosition).absoluteLocation
                                : dataLoaderResult.taskModel.imageUrls.get(adapterPosition);

                        Intent openImageIntent = new Intent(getActivity(), ImageViewActivity.class);
                        openImageIntent.putExtra("img_location", absoluteLocation);
                        getActivity().startActivity(openImageIntent);
                        break;
                }
            } else {
                switch (button) {
                    case 1:
                        Intent openImageIntent = new Intent(getActivity(), ImageViewActivity.class);
                        openImageIntent.putExtra("img_location", takenPhotoLocations.get(adapterPosition));
                        getActivity().startActivity(openImageIntent);
                        break;
                    case 2:
                        // The file is deleted before its entry is removed, and later photos shift
                        // down one place. Deleting position 1 of three moves the old position 2 to
                        // 1, and the refresh re-binds listeners to the new positions.
                        FileUtils.removeFile(takenPhotoLocations.get(adapterPosition));
                        takenPhotoLocations.remove(adapterPosition);
                        refreshPhotoAdapter();
                        break;
                }
            }
        }
    };

    /**
     * getItemPosition returns POSITION_NONE, so every notifyDataSetChanged makes the pager rebuild
     * its pages from imageLocations.
     */
    private static class PhotosPagerAdapter extends FragmentPagerAdapter {
        private final List<String> imageLocations = new ArrayList<>();
        private OnPhotoImageButtonClickListener onPhotoImageButtonClickListener;
        private boolean editable;
        /**
         * Every page created by getItem is appended here. notifyDataSetChanged updates the entries
         * by index.
         */
        private List<PhotoFragment> fragments = new ArrayList<>();

        public PhotosPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // The page reads its image path and whether to show a delete button from these
            // arguments. The delete button follows the editable flag.
            Bundle args = new Bundle();
            args.putString("img_location", imageLocations.get(position));
            args.putBoolean("del_btn", editable);

            final PhotoFragment pageFragment = new SmallPhotoFragment();
            pageFragment.setArguments(args);
            pageFragment.setOnPhotoFragmentButtonClickListener(
                    new PhotoFragment.OnPhotoFragmentButtonClickListener() {
                        // Fixed at the position the page was created for. refreshFragmentListeners
                        // replaces this listener for pages it finds by tag.
                        int adapterPosition = position;

                        @Override
                        public void onPhotoFragmentButtonClicked(int button) {
                            // The outer listener may not be set yet when a page button is pressed.
                            if (onPhotoImageButtonClickListener != null) {
                                onPhotoImageButtonClickListener.onPhotoImageButtonClicked(adapterPosition, button);
                            }
                        }
                    }
            );
            fragments.add(pageFragment);
            return pageFragment;
        }

        @Override
        public int getCount() {
            return imageLocations.size();
        }

        @Override
        public void notifyDataSetChanged() {
            // Pushes the current paths to the recorded page fragments by index, bounded by both
            // sizes. Three paths and five recorded fragments update indices 0 to 2.
            for (int i = 0; i < imageLocations.size() && fragments.size() > i; i++) {
                fragments.get(i).setImageLocation(imageLocations.get(i));
            }
            super.notifyDataSetChanged();
        }


        @Override
        public int getItemPosition(Object object) {
            // Treats every page as changed, so the pager re-instantiates all pages on each data
            // change instead of keeping their old positions.
            return POSITION_NONE;
        }

        /**
         * Looks up existing pages for positions 0 to getCount()-1 by the pager's fragment tag and
         * installs listeners that report that position. Pages not found are skipped; getItem gives
         * them listeners when they are created.
         */
        public void refreshFragmentListeners(int viewPagerId, FragmentManager fm) {

            for (int i = 0; i < getCount(); i++) {
                PhotoFragment fragment = (PhotoFragment) fm.
                        findFragmentByTag(ViewUtils.getPagerAdapterPageFragmentTag(viewPagerId, i));
                if (fragment != null) {
                    final int position = i;
                    fragment.setOnPhotoFragmentButtonClickListener(
                            new PhotoFragment.OnPhotoFragmentButtonClickListener() {
                                int adapterPosition = position;

                                @Override
                                public void onPhotoFragmentButtonClicked(int button) {
                                    if (onPhotoImageButtonClickListener != null) {
                                        onPhotoImageButtonClickListener.onPhotoImageButtonClicked(adapterPosition, button);
                                    }
                                }
                            }
                    );

                }
            }
        }

        public void setOnPhotoImageButtonClickListener(OnPhotoImageButtonClickListener onPhotoImageButtonClickListener) {
            this.onPhotoImageButtonClickListener = onPhotoImageButtonClickListener;
        }

        /**
         * Copies the given list, so later changes to the caller's list show only after the next
         * call.
         */
        public void setImageLocations(List<String> imageUrls) {
            imageLocations.clear();
            imageLocations.addAll(imageUrls);
        }

        public void setEditable(boolean editable) {
            this.editable = editable;
        }
    }

    /**
     * Fields stay null until prepare runs in onViewCreated.
     */
    private static class ViewHolder {
        EditText name;
        EditText description;
        CheckBox privateCb;
        CheckBox oncePerAgentCb;
        CheckBox text;
        CheckBox photo;
        TextView teamsTextView;
        TextView agentsTextView;
        ViewPager photoPagerView;
        View addPhotoButton;
        View noPhotoImg;
        View addTagBtn;
        ViewGroup tagsContainer;
        View teamsBtn;
        View agentsBtn;

        void prepare(View rootView) {
            name = (EditText) rootView.findViewById(R.id.title);
            description = (EditText) rootView.findViewById(R.id.description);
            privateCb = (CheckBox) rootView.findViewById(R.id.make_private);
            oncePerAgentCb = (CheckBox) rootView.findViewById(R.id.make_once_per_agent);
            text = (CheckBox) rootView.findViewById(R.id.cb_text);
            photo = (CheckBox) rootView.findViewById(R.id.cb_image);
            teamsTextView = (TextView) rootView.findViewById(R.id.teams_text_view);
            agentsTextView = (TextView) rootView.findViewById(R.id.agents_text_view);
            photoPagerView = (ViewPager) rootView.findViewById(R.id.pager);
            addPhotoButton = rootView.findViewById(R.id.add_photo);
            noPhotoImg = rootView.findViewById(R.id.no_image);
            addTagBtn = rootView.findViewById(R.id.abtn_add_tag);
            teamsBtn = rootView.findViewById(R.id.abtn_teams);
            agentsBtn = rootView.findViewById(R.id.abtn_agents);
            tagsContainer = (ViewGroup) rootView.findViewById(R.id.fl_tags_container);
        }
    }

    /**
     * Carries no data. It only signals to onTaskSendTaskFinished that the background work
     * completed.
     */
    private static class TaskSendTaskResult {

    }

    private static class TaskDeleteTaskResult {

    }

    /**
     * adapterPosition indexes the list last passed to setImageLocations.
     */
    public interface OnPhotoImageButtonClickListener {
        void onPhotoImageButtonClicked(int adapterPosition, int button);
    }

    /**
     * Either field may be null. The document is null when only the model is stored, and a null
     * model closes the screen in onDataLoaded.
     */
    private static class DataLoaderResult {
        TaskModel taskModel;
        TaskDocument taskDocument;
    }

    private class DataLoader extends AsyncTask<Void, Void, DataLoaderResult> {
        final String taskId;
        final SalesApplication application;

        /**
         * The application is read in the constructor, on the calling thread; doInBackground uses
         * only it and taskId.
         */
        public DataLoader(String taskId) {
            this.taskId = taskId;
            this.application = getSalesApplication();
        }

        @Override
        protected DataLoaderResult doInBackground(Void... voids) {
            DataLoaderResult result = new DataLoaderResult();
            // Two separate reads by the same id: the full document first, then the model.
            result.taskDocument = application.getObjectManager().getHelper().getTaskDocumentDao().readTaskDocument(taskId);
            result.taskModel = application.getObjectManager().getHelper().getTaskDao().readTaskModel(taskId);
            return result;
        }

        @Override
        protected void onPostExecute(DataLoaderResult dataLoaderResult) {
            onDataLoaded(dataLoaderResult);
        }
    }

    private class TaskSendTask extends AsyncTask<Void, Void, TaskSendTaskResult> {

        final TaskDocument taskDocument;
        final SalesApplication application;
        final List<String> tagsToCreateLocally;

        final String divisionId;

        public TaskSendTask(TaskDocument taskDocument, List<String> tagsToCreateLocally) {
            this.taskDocument = taskDocument;
            this.application = getSalesApplication();
            this.tagsToCreateLocally = tagsToCreateLocally;

            // The division id is read from the arguments now, on the calling thread, for tag
            // generation later.
            this.divisionId = getArguments().getString(EXTRA_DIVISION_ID);
        }

        @Override
        protected TaskSendTaskResult doInBackground(Void... voids) {
            TaskSendTaskResult result = new TaskSendTaskResult();

            // The document is stored locally before any job is queued.
            application.getObjectManager().getHelper().getTaskDocumentDao().createOrReplaceFullTaskDocument(taskDocument);

            if (!Utils.isCollectionEmpty(tagsToCreateLocally)) {
                // Tags are generated with type "task" and the division id, the same scope
                // onViewCreated reads stored tags from.
                List<Tag> tagsToCreate = TagUtils.generateTags(tagsToCreateLocally, "task", divisionId);

                application.getObjectManager().getHelper().getTagsDao().insertOrReplace(tagsToCreate, true);
            }
            // Two jobs are queued: one sends the task, the other handles a flag change for the
            // task's sales points, given the user's manufacturer and admin flags, the user id and
            // false.
            application.getOrdinaryJobManager().addJob(new SendTaskToApiJob(taskDocument));
            boolean isManuf = getSettingsPreferences().getSettings().isManufacturerUser;
            boolean isAdmin = getLogInPreferences().getUser().isAdmin;
            int userId = getLogInPreferences().getUser().userId;
            application.getOrdinaryJobManager().addJob(new TaskFlagChangeJob(taskDocument.getTask().salesPointIds, isManuf, isAdmin, userId, false));
            return result;
        }

        @Override
        protected void onPostExecute(TaskSendTaskResult taskSendTaskResult) {
            onTaskSendTaskFinished(taskSendTaskResult);
        }
    }

    /**
     * Deletes the full document locally, then queues a job that deletes the task through the API.
     */
    @Deprecated
    private class TaskDeleteTask extends AsyncTask<Void, Void, TaskDeleteTaskResult> {
        final String taskId;
        final SalesApplication application;

        public TaskDeleteTask(String taskId) {
            this.taskId = taskId;
            this.application = getSalesApplication();
        }

        @Override
        protected TaskDeleteTaskResult doInBackground(Void... voids) {
            TaskDeleteTaskResult result = new TaskDeleteTaskResult();
            application.getObjectManager().getHelper().getTaskDocumentDao().deleteFullTaskDocument(taskId);
            application.getOrdinaryJobManager().addJob(new DeleteTaskFromApi(taskId));
            return result;
        }

        @Override
        protected void onPostExecute(TaskDeleteTaskResult taskDeleteTaskResult) {
            onTaskDeleted(taskDeleteTaskResult);
        }
    }

}
