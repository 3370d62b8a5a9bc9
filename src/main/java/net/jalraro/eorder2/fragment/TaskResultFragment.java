/*
 * Runs the screen for filling in a result for a task, or for viewing a result that already exists.
 * The mode depends only on whether a task result id argument is present. A background DataLoader
 * reads the task, the optional result, the local documents and the known tags into one
 * DataLoaderResult, and onDataLoaded then fills every view from it in a fixed order. In edit mode
 * the user answers through free text, radio buttons, checkboxes or per-field inputs, takes photos
 * and adds tags. Send validates these inputs, builds a TaskResultDocument and stores it in one
 * database transaction, then queues upload jobs. View mode offers closing the result, and edit
 * mode offers deleting the task, each through its own background task that finishes the activity
 * when done.
 */
package net.jalraro.eorder2.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.ImageViewActivity;
import net.jalraro.eorder2.dialog.AlertDialogFragment;
import net.jalraro.eorder2.dialog.InputDialog;
import net.jalraro.eorder2.dialog.ProgressDialogFragment;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.entity.data.Tag;
import net.jalraro.eorder2.entity.data.TaskDocument;
import net.jalraro.eorder2.entity.data.TaskField;
import net.jalraro.eorder2.entity.data.TaskModel;
import net.jalraro.eorder2.entity.data.TaskResult;
import net.jalraro.eorder2.entity.data.TaskResultDocument;
import net.jalraro.eorder2.manager.Location.LocationPickInstructions;
import net.jalraro.eorder2.manager.Location.LocationTracker;
import net.jalraro.eorder2.manager.PhotoTaker;
import net.jalraro.eorder2.misc.UUIDGenerator;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.ui.adapter.LayoutToggleButtonsAdapter;
import net.jalraro.eorder2.ui.adapter.TaskFieldsAdapter;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.ImageLocationUtils;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.TagUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ViewUtils;
import net.jalraro.eorder2.worker.job.CloseTaskResultInApiJob;
import net.jalraro.eorder2.worker.job.DeleteTaskFromApi;
import net.jalraro.eorder2.worker.job.SendTaskResultToApiJob;
import net.jalraro.eorder2.worker.job.TaskFlagChangeJob;

/**
 * Acts as its own listener for three things: photo capture callbacks, clicks on the add-photo and
 * add-tag buttons, and confirmation of the new-tag input dialog.
 */
public class TaskResultFragment extends BaseFragment implements PhotoTaker.OnPhotoActionListener, View.OnClickListener, InputDialog.OnInputDialogConfirmListener {

    /**
     * Optional argument. When present it is copied into both the result and its document, and it
     * must be present before a task marked once-per-sales-point can be sent.
     */
    public static final String EXTRA_SALES_POINT_ID = "salespointid";
    /**
     * Required unless EXTRA_TASK_RESULT_ID is given. In that case the loader takes the task id
     * from the stored result instead.
     */
    public static final String EXTRA_TASK_ID = "taskid";
    /**
     * Copied unchanged into the result's visit id when a result is built; it may be absent, which
     * leaves the visit id null.
     */
    public static final String EXTRA_VISIT_ID = "visitid";
    /**
     * The mere presence of this key, even with a null value, switches the whole fragment into
     * read-only view mode.
     */
    public static final String EXTRA_TASK_RESULT_ID = "taskresultid";

    /**
     * Holds the absolute paths of taken photos across recreation, in the same order as the result
     * pager positions.
     */
    private static final String SAVED_ARG_TAKEN_PHOTO_LOCATIONS = "photolocations";
    /**
     * Holds the names of the tag buttons checked at save time; they are re-marked as enabled
     * before the buttons themselves are rebuilt.
     */
    private static final String SAVED_ARG_CHECKED_TAG_NAMES = "checked_tag_names";
    /**
     * Holds the text of the checked radio button, so the answer is restored by matching text
     * rather than by view id.
     */
    private static final String SAVED_ARG_CHECKED_ANSWER = "checked_answer";
    /**
     * Holds the texts of all checked checkboxes when the task allows several answers.
     */
    private static final String SAVED_ARG_CHECKED_CHECKBOX_ANSWER = "checked_checkbox_answer";

    private static final String DIALOG_TAG_PROGRESS = TaskResultFragment.class.getSimpleName() + "progressdialog";
    private static final String DIALOG_TAG_INPUT_DIALOG = TaskResultFragment.class.getSimpleName() + "taginputdialog";
    private static final String DIALOG_DELETE_TAG = TaskResultFragment.class.getSimpleName() + "DeleteConfirmation";
    /**
     * A single request id used for three things: starting location listening, recognising its own
     * fixes in the listener, and stopping the listening in onDestroy.
     */
    private static final String LOCATION_PICK_REQUEST_ID = TaskResultFragment.class.getSimpleName() + "taskResultId";

    private PhotoTaker photoTaker;

    private final ViewHolder viewHolder = new ViewHolder();
    /**
     * Paths of photos taken in this session, in pager order. Entries are added on capture and
     * removed on delete, and all their files are removed when the user leaves the screen.
     */
    private final ArrayList<String> takenPhotoLocations = new ArrayList<>();
    /**
     * Tags the user typed during this session that are not yet stored. They are checked for
     * duplicates, shown as buttons, and saved only if they survive the filter in
     * onSendButtonClicked.
     */
    private final List<String> newTags = new ArrayList<>();
    /**
     * Kept because refreshPossibleAnswers runs only after the asynchronous load, long after
     * onCreate and onViewCreated have returned, and still needs the saved answer choices.
     */
    private Bundle savedInstanceState;
    private PhotosPagerAdapter taskImgAdapter;
    private PhotosPagerAdapter resultImgAdapter;
    private LayoutToggleButtonsAdapter taskTagButtonsAdapter;
    private LayoutToggleButtonsAdapter tagButtonsAdapter;
    /**
     * Starts as an empty holder, so the menu and save-state code can check its fields for null
     * before loading finishes. It is replaced wholesale in onDataLoaded.
     */
    private DataLoaderResult dataLoaderResult = new DataLoaderResult();
    private LocationTracker locationTracker;
    /**
     * Set once in onCreate from the arguments. Every branch between editing and read-only display
     * reads it.
     */
    private boolean isViewMode = false;
    /**
     * The most recent fix delivered by the tracker, or null if none has arrived yet. When present,
     * it is copied into both the result and its document at send time.
     */
    private Location currentLocation;
    /**
     * Non-null only when the task defines fields. Its presence makes validation and result
     * building use per-field answers instead of the single answer box.
     */
    private TaskFieldsAdapter taskFieldsAdapter;

    /**
     * Taken when the fragment object is built and used as the result's created time, so it marks
     * when the user opened the screen rather than when they pressed send.
     */
    private Date fragmentStartDate = new Date();

    /**
     * Stores every delivered fix, but stops listening only once a fix is more accurate than 15
     * metres for this fragment's request. For example, a 20 m fix is kept and listening continues,
     * while a later 12 m fix replaces it and ends listening.
     */
    private LocationTracker.OnLocationStateChangedListener onLocationStateChangedListener =
            new LocationTracker.OnLocationStateChangedListener() {
                @Override
                public void onLocationGot(LocationTracker tracker,
                                          LocationPickInstructions instructions, Location location) {
                    currentLocation = location;
                    if(location.getAccuracy() < 15 && instructions.requestId.equals(LOCATION_PICK_REQUEST_ID)) {
                        tracker.stopListenForLocation(instructions.requestId);
                    }
                }
            };

    /**
     * With retain-instance on, this runs once per fragment object. The saved-state restore here
     * therefore only takes effect when the fragment is rebuilt from a bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        setHasOptionsMenu(true);

        setRetainInstance(true);

        // Must run before anything reads the arguments, because getArguments() below is
        // dereferenced without a null check.
        validateArguments();

        isViewMode = getArguments().containsKey(EXTRA_TASK_RESULT_ID);

        // Listening starts as soon as the fragment is created, so a fix is likely to exist by the
        // time the user sends.
        locationTracker = new LocationTracker(getSalesApplication());
        LocationPickInstructions locationPickInstructions = new LocationPickInstructions(LOCATION_PICK_REQUEST_ID);
        locationTracker.listenForLocations(locationPickInstructions, onLocationStateChangedListener);

        photoTaker = new PhotoTaker(this);
        photoTaker.setOnPhotoTakenListener(this);
        photoTaker.setLocalImageFolder("pictures/taskResults");
        // Restores the helper's own pending-capture state before any activity result can be
        // forwarded to it.
        photoTaker.restoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            ArrayList<String> locations = savedInstanceState.getStringArrayList(SAVED_ARG_TAKEN_PHOTO_LOCATIONS);
            // onSaveInstanceState always writes this key, so a bundle saved by this fragment
            // always carries the list.
            takenPhotoLocations.addAll(locations);
        }
    }

    /**
     * Click listeners are attached only while the fragment is resumed, so clicks during a pause
     * reach nothing.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerListeners();

        Utils.hideSoftKeyboard(getActivity());
        // Besides hiding the keyboard now, sets the window so the keyboard does not pop up by
        // itself when focus lands on the answer or comment fields.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterListeners();
    }

    /**
     * Menu visibility rules. Send shows only in edit mode. Delete shows only in edit mode, once
     * the task is loaded, for the task's owner or an admin. Close shows only in view mode, for an
     * open result whose task is owned by the current user or when the user is an admin. The menu
     * is rebuilt after loading through invalidateOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.task_result_menu, menu);

        MenuItem sendMenuItem = menu.findItem(R.id.menu_item_send);
        MenuItem deleteMenuItem = menu.findItem(R.id.menu_item_delete);
        MenuItem closeMenuItem = menu.findItem(R.id.menu_item_confirm);

        sendMenuItem.setVisible(!isViewMode);
        closeMenuItem.setVisible(false);

        if (isViewMode) {
            deleteMenuItem.setVisible(false);
            // Example: a loaded result with isClosed false, a task whose userId equals the
            // logged-in id, and a non-admin user gives a visible close item; the same result with
            // isClosed true hides it.
            closeMenuItem.setVisible(dataLoaderResult.taskResult != null
                    && dataLoaderResult.taskModel != null
                    && !dataLoaderResult.taskResult.isClosed
                    && (dataLoaderResult.taskModel.userId == getLogInPreferences().getUserId() || getLogInPreferences().getUser().isAdmin));
        } else {
            if (dataLoaderResult.taskModel == null) {
                deleteMenuItem.setVisible(false);
            } else if (dataLoaderResult.taskModel.userId == getLogInPreferences().getUserId() || getLogInPreferences().getUser().isAdmin) {
                deleteMenuItem.setVisible(true);
            } else {
                deleteMenuItem.setVisible(false);
            }

            if (dataLoaderResult.taskDocument != null && !Utils.isStringEmpty(dataLoaderResult.taskDocument.getErrorMessage())) {
                sendMenuItem.setVisible(true);
            }

            closeMenuItem.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_task_result, container, false);
    }

    /**
     * Shows the progress view until onDataLoaded swaps in the content. The pager and tag adapters
     * are created here, empty, and filled after loading.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Replaces the bundle kept from onCreate with the one passed for this view, which is the
        // one later used to restore answers.
        this.savedInstanceState = savedInstanceState;

        viewHolder.prepare(view);

        viewHolder.progressView.setVisibility(View.VISIBLE);
        viewHolder.content.setVisibility(View.GONE);

        taskImgAdapter = new PhotosPagerAdapter(getFragmentManager());
        resultImgAdapter = new PhotosPagerAdapter(getFragmentManager());

        taskTagButtonsAdapter = new LayoutToggleButtonsAdapter(viewHolder.taskTagsContainer);
        // Task tags and view-mode result tags both use view type 1; only editable result tags use
        // type 0.
        taskTagButtonsAdapter.setViewType(1);

        tagButtonsAdapter = new LayoutToggleButtonsAdapter(viewHolder.tagsContainer);
        if (isViewMode) {
            tagButtonsAdapter.setViewType(1);
        } else {
            tagButtonsAdapter.setViewType(0);
            if (savedInstanceState != null) {
                ArrayList<String> checkedTagNames = savedInstanceState.getStringArrayList(SAVED_ARG_CHECKED_TAG_NAMES);
                // Checked names are registered before any button names exist;
                // refreshTagButtonsAdapter later adds the names they apply to.
                tagButtonsAdapter.addEnabledToggleButtonNames(checkedTagNames);
            }
        }

        // View mode removes the inputs that would change the result: adding photos, adding tags
        // and editing the free-text answer.
        if (isViewMode) {
            viewHolder.addPhotoButton.setVisibility(View.GONE);
            viewHolder.addTagBtn.setVisibility(View.GONE);
            viewHolder.answer.setEnabled(false);
        }

        viewHolder.comment.setEnabled(!isViewMode);

        // Data is reloaded every time a view is created, so a recreated view is always refilled
        // from the database.
        startDataLoading();
    }

    /**
     * The photo helper receives the result first. The analytics event is then logged with the
     * helper's current image path for every result code, including cancelled captures.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        photoTaker.onActivityResult(requestCode, resultCode, data);

        IntercomUtils.Event.tookTaskResultPicture(dataLoaderResult.taskResult, photoTaker.getAbsoluteImagePath());

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Photo paths and checked tags are saved in both modes. Answer choices are saved only in edit
     * mode, because view mode rebuilds them from the loaded result. Answer choices are also
     * skipped until the task is loaded and has possible values.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        photoTaker.saveInstanceState(outState);
        outState.putStringArrayList(SAVED_ARG_TAKEN_PHOTO_LOCATIONS, takenPhotoLocations);
        if (tagButtonsAdapter != null) {
            outState.putStringArrayList(SAVED_ARG_CHECKED_TAG_NAMES,
                    new ArrayList<>(tagButtonsAdapter.getEnabledToggleButtonNames()));
        }
        if (!isViewMode) {
            if (dataLoaderResult != null && dataLoaderResult.taskModel != null
                    && !CollectionUtils.isEmpty(dataLoaderResult.taskModel.possibleValues)) {
                if (dataLoaderResult.taskModel.isMultiplePossibleValues) {
                    outState.putStringArrayList(SAVED_ARG_CHECKED_CHECKBOX_ANSWER, new ArrayList<>(getCheckedAnswers()));
                } else {
                    String checked = null;
                    // A RadioGroup reports -1 when nothing is checked, in which case no key is
                    // written and restoration leaves all buttons unchecked.
                    int checkedRadioButton = viewHolder.possibleAnswersGroup.getCheckedRadioButtonId();
                    if (checkedRadioButton != -1) {
                        RadioButton chosenRadioButton = (RadioButton) viewHolder.possibleAnswersGroup.findViewById(checkedRadioButton);
                        checked = chosenRadioButton.getText().toString();
                        outState.putString(SAVED_ARG_CHECKED_ANSWER, checked);
                    }
                }
            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_delete:
                onDeleteButtonClicked();
                return true;
            case R.id.menu_item_send:
                onSendButtonClicked();
                return true;
            case R.id.menu_item_confirm:
                onCloseTaskResultButtonClicked();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only a successful capture adds a path. The pager is then rebuilt so the new photo appears
     * and the no-photo placeholder hides.
     */
    @Override
    public void onPhotoAction(boolean hasPhotoBeenTaken, String imagePath) {
        if (hasPhotoBeenTaken) {
            takenPhotoLocations.add(imagePath);
            refreshResultPhotoAdapter();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(viewHolder.addPhotoButton)) {
            onAddPhotoButtonClicked();
        } else if (v.equals(viewHolder.addTagBtn)) {
            onAddTagButtonClicked();
        }
    }

    /**
     * Returns false and leaves the error shown on the input when the tag is rejected. On
     * acceptance it normalizes the text exactly as validateNewTag did, so the stored tag is the
     * same string that passed the duplicate check.
     */
    @Override
    public boolean onInputDialogConfirm(EditText inputEt) {
        if (!validateNewTag(inputEt)) {
            return false;
        }
        // remove repeating whitespaces and remove trailing
        String newTag = inputEt.getText().toString().replaceAll("\\s+", " ").trim();
        // Example: the input "  new   tag " passes as "new tag", and that exact string is added
        // and selected.
        onNewTagValidated(newTag);
        return true;
    }

    @Override
    public void onLeaving() {
        super.onLeaving();
        // Removes the files of every photo still listed as taken in this session.
        FileUtils.removeFiles(takenPhotoLocations);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the same request id that onCreate listened with. The tracker is created in
        // onCreate, so the null check covers destruction before that point.
        if (locationTracker != null) {
            locationTracker.stopListenForLocation(LOCATION_PICK_REQUEST_ID);
        }
    }

    /**
     * Besides the buttons, reattaches this fragment as confirm listener to an input dialog still
     * shown under its tag, so a dialog that outlived a pause reports to this instance.
     */
    private void registerListeners() {
        viewHolder.addPhotoButton.setOnClickListener(this);
        viewHolder.addTagBtn.setOnClickListener(this);

        InputDialog inputDialog = (InputDialog) getActivity().getFragmentManager().findFragmentByTag(DIALOG_TAG_INPUT_DIALOG);
        if (inputDialog != null) {
            inputDialog.setOnInputDialogConfirmListener(this);
        }
    }

    private void unregisterListeners() {
        viewHolder.addPhotoButton.setOnClickListener(null);
        viewHolder.addTagBtn.setOnClickListener(null);
    }

    /**
     * At least one of the task id or task result id keys must be present. For example, arguments
     * holding only a visit id throw here, before any other setup.
     */
    private void validateArguments() {
        if (getArguments() == null) {
            throw new IllegalArgumentException("No arguments was given");
        }
        if (!getArguments().containsKey(EXTRA_TASK_RESULT_ID) && !getArguments().containsKey(EXTRA_TASK_ID)) {
            throw new IllegalArgumentException(EXTRA_TASK_ID + " must be given as argument");
        }
    }

    /**
     * Walks the checkbox container's children in display order and returns the texts of the
     * checked ones. The list may be empty. Each child is cast to CheckBox, which holds because
     * refreshPossibleAnswers adds only checkboxes there.
     */
    private List<String> getCheckedAnswers() {
        List<String> checkedAnswers = new ArrayList<>();
        final int childCount = viewHolder.possibleAnswersCheckBoxContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            CheckBox checkBox = (CheckBox) viewHolder.possibleAnswersCheckBoxContainer.getChildAt(i);
            if (checkBox.isChecked()) {
                checkedAnswers.add(checkBox.getText().toString());
            }
        }
        return checkedAnswers;
    }

    /**
     * Requires the task to be loaded. Every failed rule reports its own message and the checks
     * carry on, so the user sees all problems at once. When a fields adapter exists, the
     * single-answer check is skipped and the adapter validates instead.
     */
    private boolean validateFilledData() {
        boolean isValid = true;
        // The answer is checked only when "value" is mandatory. It is satisfied by at least one
        // checked box, a checked radio button, or non-blank free text, depending on how the task
        // offers answers.
        if (taskFieldsAdapter == null && dataLoaderResult.taskModel.mandatoryResults.contains("value")) {
            if (!CollectionUtils.isEmpty(dataLoaderResult.taskModel.possibleValues)) {
                if (dataLoaderResult.taskModel.isMultiplePossibleValues) {
                    if (!CollectionUtils.isEmpty(getCheckedAnswers())) {
                        isValid = true;
                    } else {
                        isValid = false;
                        Toast.makeText(getCustomActivity(), R.string.answer_is_mandatory, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (viewHolder.possibleAnswersGroup.getCheckedRadioButtonId() != -1) {
                        isValid = true;
                    } else {
                        isValid = false;
                        Toast.makeText(getCustomActivity(), R.string.answer_is_mandatory, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                String answer = viewHolder.answer.getText().toString().trim();
                if (Utils.isStringEmpty(answer)) {
                    viewHolder.answer.setError(getString(R.string.field_cannot_be_empty));
                    isValid = false;
                }
            }
        }
        // Example: mandatoryResults ["value", "image"], a blank free-text answer and no photos put
        // an error on the answer field, show the photo toast, and return false.
        if (dataLoaderResult.taskModel.mandatoryResults.contains("image")) {
            if (Utils.isCollectionEmpty(takenPhotoLocations)) {
                Toast.makeText(getActivity(),
                        R.string.atleast_one_photo_must_be_taken,
                        Toast.LENGTH_LONG).show();
                isValid = false;
            }
        }
        if (taskFieldsAdapter != null) {
            // validate is called before the AND, so the adapter always shows its own field errors
            // even when an earlier rule has already failed.
            isValid = taskFieldsAdapter.validate(isValid) && isValid;
        }
        return isValid;
    }

    private List<String> collectTags() {
        return tagButtonsAdapter.getEnabledToggleButtonNames();
    }

    /**
     * Builds a fresh result from the current inputs each time it is called, including a new result
     * id generated from the user id. The result is wrapped in a document marked SENDING that
     * carries the photo paths as image locations.
     */
    private TaskResultDocument generateTaskResultDocument() {
        TaskResult taskResult = new TaskResult();
        taskResult.tags = collectTags();
        if (taskResult.tags.isEmpty()) {
            // When the user selected no tags, the result inherits the task's own tags instead of
            // having none.
            taskResult.tags = dataLoaderResult.taskModel.tags;
        }
        // The updated time is taken in UTC, while the document's last-modified time at 478 is a
        // plain new Date().
        taskResult.updated = DateUtils.getUtcDate();
        taskResult.imageUrls = new ArrayList<>();
        if (getArguments().getString(EXTRA_SALES_POINT_ID) != null) {
            taskResult.salesPointId = getArguments().getString(EXTRA_SALES_POINT_ID);
        }
        if (currentLocation != null) {
            taskResult.location = new SmartLocation(currentLocation);
        }
        taskResult.taskId = dataLoaderResult.taskModel.taskId;
        taskResult.userId = getLogInPreferences().getUserId();
        taskResult.taskResultId = UUIDGenerator.generateTaskResultId(taskResult.userId);

        if (!CollectionUtils.isEmpty(dataLoaderResult.taskModel.possibleValues)) {
            if (dataLoaderResult.taskModel.isMultiplePossibleValues) {
                // Multiple answers are joined with "; ", for example ["A", "B"] becomes "A; B",
                // which parseAnswersFromString splits back in view mode.
                taskResult.value = TextUtils.join("; ", getCheckedAnswers());
            } else {
                int checkedRbId = viewHolder.possibleAnswersGroup.getCheckedRadioButtonId();
                // With no radio button checked, value is simply not assigned.
                if (checkedRbId != -1) {
                    RadioButton chosenRadioButton = (RadioButton) viewHolder.possibleAnswersGroup.findViewById(checkedRbId);
                    taskResult.value = chosenRadioButton.getText().toString();
                }
            }
        } else {
            taskResult.value = viewHolder.answer.getText().toString().trim();
        }

        if (taskFieldsAdapter != null) {
            // Only fields with a non-null answer are recorded. The values list is created lazily,
            // so it stays unset when no field has been answered.
            for (TaskFieldsAdapter.TaskFieldItem taskFieldItem : taskFieldsAdapter.getItems()) {
                if (taskFieldItem.getAnswer() != null) {
                    TaskResult.TaskResultValue resultValue = new TaskResult.TaskResultValue();
                    resultValue.setId(taskFieldItem.getTaskField().getId());
                    resultValue.setValue(taskFieldItem.getAnswer());

                    if (taskResult.values == null) {
                        taskResult.values = new ArrayList<>();
                    }
                    taskResult.values.add(resultValue);
                }
            }
        }

        taskResult.comment = viewHolder.comment.getText().toString().trim();

        taskResult.user = getLogInPreferences().getUser();
        taskResult.created = fragmentStartDate;
        taskResult.visitId = getArguments().getString(EXTRA_VISIT_ID);
        // A result is created already closed when the submitter owns the task or is an admin;
        // otherwise it stays open for someone else to close.
        if (taskResult.userId == dataLoaderResult.taskModel.userId
                || getLogInPreferences().getUser().isAdmin) {
            taskResult.isClosed = true;
        }

        TaskResultDocument taskResultDocument = new TaskResultDocument();
        taskResultDocument.setTaskResult(taskResult);
        taskResultDocument.setState(Order.State.SENDING);
        taskResultDocument.setImageLocations(ImageLocationUtils.makeImageLocationsFromListOfAbsLocations(takenPhotoLocations));
        taskResultDocument.setLastModifiedDate(new Date());
        taskResultDocument.setSalesPointId(getArguments().getString(EXTRA_SALES_POINT_ID));
        if (currentLocation != null) {
            taskResultDocument.setLocation(new SmartLocation(currentLocation));
        }
        return taskResultDocument;
    }

    /**
     * In view mode the task id argument may be absent; the loader then takes the id from the
     * stored result.
     */
    private void startDataLoading() {
        DataLoader dataLoader = new DataLoader(getArguments().getString(EXTRA_TASK_ID), getArguments().getString(EXTRA_TASK_RESULT_ID));
        dataLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Order: validate inputs, enforce the sales point requirement, build the document, show a
     * non-cancelable progress dialog, then hand the storage work to a background task.
     */
    private void onSendButtonClicked() {
        if (!validateFilledData()) {
            return;
        }
        if (dataLoaderResult.taskModel.oncePerSalesPoint && getArguments().getString(EXTRA_SALES_POINT_ID) == null) {
            Toast.makeText(getContext(),
                    getString(R.string.task_must_be_completed_in_sp),
                    Toast.LENGTH_LONG).show();
            return;
        }
        TaskResultDocument taskResultDocument = generateTaskResultDocument();
        showProgressDialog(getString(R.string.order_progress));
        // Example: new tags ["x", "y"] where the user deselected "y" give result tags containing
        // "x" only, so only "x" is stored as a new tag. If the user selected no tags, the result
        // carries the task's tags, and a new tag survives only if it appears among those.
        List<String> taskResultTags = new ArrayList<>(newTags);
        if (taskResultDocument.getTaskResult().tags != null) {
            // Retain only new tags which are covered by filter for tags of current task result
            taskResultTags.retainAll(taskResultDocument.getTaskResult().tags);
        }
        TaskResultSendTask sendTask = new TaskResultSendTask(taskResultDocument, dataLoaderResult.taskModel, taskResultTags);
        sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks for confirmation first. Only the positive button starts deletion of the task named by
     * the task id argument, using the loaded model for its sales point ids.
     */
    private void onDeleteButtonClicked() {
        if (getActivity() == null)
            return;
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", getString(R.string.order_delete_title));
        args.putString("message", getString(R.string.order_delete_message));
        args.putString("btn_negative", getString(R.string.no));
        args.putString("btn_positive", getString(R.string.yes));
        alertDialogFragment.setArguments(args);
        alertDialogFragment.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    showProgressDialog(getString(R.string.deleting));
                    TaskDeleteTask task = new TaskDeleteTask(getArguments().getString(EXTRA_TASK_ID), dataLoaderResult.taskModel);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        alertDialogFragment.show(getActivity().getFragmentManager(), DIALOG_DELETE_TAG);
    }

    /**
     * Closes the loaded result. The menu item that leads here shows only for an open result in
     * view mode.
     */
    private void onCloseTaskResultButtonClicked() {
        showProgressDialog(getString(R.string.closing));
        TaskResultCloseTask task = new TaskResultCloseTask(dataLoaderResult.taskResult);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onAddPhotoButtonClicked() {
        if (photoTaker.isExternalStorageAvailable()) {
            IntercomUtils.Event.startedTakingTaskResultPicture();
            photoTaker.startTakingPhoto();
        } else {
            Toast.makeText(getActivity(), getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any input dialog already shown under this tag is dismissed first, so at most one tag dialog
     * is attached to this fragment.
     */
    private void onAddTagButtonClicked() {
        InputDialog inputDialog = (InputDialog) getActivity().getFragmentManager().findFragmentByTag(DIALOG_TAG_INPUT_DIALOG);
        if (inputDialog != null)
            inputDialog.dismissAllowingStateLoss();

        InputDialog newInputDialog = new InputDialog();
        Bundle args = new Bundle();
        args.putString("hint", getString(R.string.new_tag));
        args.putString("pos_btn_name", getString(R.string.ok));
        newInputDialog.setArguments(args);
        newInputDialog.setOnInputDialogConfirmListener(this);
        newInputDialog.show(getActivity().getFragmentManager(), DIALOG_TAG_INPUT_DIALOG);
    }

    /**
     * Collapses runs of whitespace and trims before checking. It then rejects empty text, text
     * containing a comma, and names that already exist ignoring case. For example "Promo" is
     * rejected if "promo" is stored or was added this session.
     */
    private boolean validateNewTag(EditText inputEditText) {
        String newTag = inputEditText.getText().toString();
        newTag = newTag.replaceAll("\\s+", " ").trim();

        if (Utils.isStringEmpty(newTag)) {
            inputEditText.setError(getString(R.string.field_cannot_be_empty));
            return false;
        }

        if (newTag.contains(",")) {
            inputEditText.setError(getString(R.string.tag_cant_contain_character));
            return false;
        }

        if (isTagAlreadyExists(newTag)) {
            inputEditText.setError(getString(R.string.already_exists));
            return false;
        }
        return true;
    }

    /**
     * Chooses one of three answer layouts: a free-text box when the task has no possible values,
     * checkboxes when several values may be picked, and radio buttons otherwise. Generated views
     * are removed first, so repeated loads do not duplicate them.
     */
    private void refreshPossibleAnswers() {
        if (CollectionUtils.isEmpty(dataLoaderResult.taskModel.possibleValues)) {
            viewHolder.possibleAnswersView.setVisibility(View.GONE);
            viewHolder.answer.setVisibility(View.VISIBLE);
            viewHolder.possibleAnswersCheckBoxContainer.setVisibility(View.GONE);
        } else {
            viewHolder.answer.setVisibility(View.GONE);
            if (dataLoaderResult.taskModel.isMultiplePossibleValues) {
                viewHolder.possibleAnswersCheckBoxContainer.removeAllViews();
                viewHolder.possibleAnswersCheckBoxContainer.setVisibility(View.VISIBLE);
                List<String> checkedAnswers = null;
                // Saved checkbox choices apply only in edit mode; view mode marks boxes from the
                // stored result value instead.
                if (!isViewMode && savedInstanceState != null) {
                    checkedAnswers = savedInstanceState.getStringArrayList(SAVED_ARG_CHECKED_CHECKBOX_ANSWER);
                }
                if (checkedAnswers == null) {
                    checkedAnswers = new ArrayList<>(0);
                }
                for (String possibleValue : dataLoaderResult.taskModel.possibleValues) {
                    CheckBox checkBox = new CheckBox(getContext());
                    checkBox.setText(possibleValue);
                    viewHolder.possibleAnswersCheckBoxContainer.addView(checkBox);
                    if (isViewMode) {
                        // Boxes are checked by exact text match against the parsed stored value,
                        // and every box is disabled so the answer cannot change.
                        if (parseAnswersFromString().contains(possibleValue)) {
                            checkBox.setChecked(true);
                        }
                        checkBox.setEnabled(false);
                    } else {
                        if (checkedAnswers.contains(possibleValue)) {
                            checkBox.setChecked(true);
                        }
                    }
                }
            } else {
                viewHolder.possibleAnswersGroup.removeAllViews();
                viewHolder.possibleAnswersView.setVisibility(View.VISIBLE);
                for (String possibleValue : dataLoaderResult.taskModel.possibleValues) {
                    RadioButton radioButton = new RadioButton(getCustomActivity());
                    radioButton.setText(possibleValue);
                    viewHolder.possibleAnswersGroup.addView(radioButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    if (isViewMode) {
                        radioButton.setEnabled(false);
                        // In view mode the radio button whose text equals the stored value is
                        // checked, then disabled.
                        String value = dataLoaderResult.taskResult.value;
                        if (StringUtils.isEqual(value, possibleValue)) {
                            radioButton.setChecked(true);
                        }
                    } else {
                        if (savedInstanceState != null) {
                            String savedAnswer = savedInstanceState.getString(SAVED_ARG_CHECKED_ANSWER);
                            if (StringUtils.isEqual(savedAnswer, possibleValue)) {
                                radioButton.setChecked(true);
                            }
                        }
                    }
                }
                if (isViewMode) {
                    viewHolder.possibleAnswersGroup.setEnabled(false);
                }
            }
        }
    }

    /**
     * Does nothing for tasks without fields. Otherwise it replaces the single answer box and its
     * mandatory flag with a fields adapter, whose existence then switches validation and result
     * building to per-field answers.
     */
    private void refreshTaskFields() {
        if (CollectionUtils.isEmpty(dataLoaderResult.taskModel.fields))
            return;

        ViewUtils.setVisibility(viewHolder.answerMandatoryFlag, false);
        ViewUtils.setVisibility(viewHolder.answer, false);

        ViewUtils.setVisibility(viewHolder.fieldsContainer, true);
        taskFieldsAdapter = new TaskFieldsAdapter(viewHolder.fieldsContainer);
        taskFieldsAdapter.setViewMode(isViewMode);
        List<TaskFieldsAdapter.TaskFieldItem> taskFieldItems = TaskFieldsAdapter.TaskFieldItem.generateFromTaskFields(dataLoaderResult.taskModel.fields,
                dataLoaderResult.taskResult != null ? dataLoaderResult.taskResult.values : null);
        taskFieldsAdapter.setItems(taskFieldItems);
        taskFieldsAdapter.notifyDataSetChanged();
    }

    /**
     * Inverse of the "; " join used when building multi-answer results. The limit of -1 keeps
     * trailing empty parts, so "A; B" gives ["A", "B"] and "A; " gives ["A", ""]. It returns an
     * empty list unless the task allows several answers from a non-empty list of possible values.
     */
    private List<String> parseAnswersFromString() {
        if (dataLoaderResult.taskResult != null
                && !StringUtils.isEmpty(dataLoaderResult.taskResult.value)
                && dataLoaderResult.taskModel.isMultiplePossibleValues
                && !CollectionUtils.isEmpty(dataLoaderResult.taskModel.possibleValues)) {
            return new ArrayList<>(Arrays.asList(dataLoaderResult.taskResult.value.split("; ", -1)));
        }
        return new ArrayList<>(0);
    }

    /**
     * Compares ignoring case against both the tags loaded from the database and the tags added in
     * this session.
     */
    private boolean isTagAlreadyExists(String newTag) {
        boolean existInDatabase = CollectionUtils.isListContainsIgnoreCase(dataLoaderResult.tags, newTag);
        boolean existInNewList = CollectionUtils.isListContainsIgnoreCase(newTags, newTag);
        return existInDatabase || existInNewList;
    }

    /**
     * A new tag becomes a button and is marked enabled at once, so it is selected for the result
     * unless the user unchecks it.
     */
    private void onNewTagValidated(String newTag) {
        newTags.add(newTag);
        tagButtonsAdapter.addButtonNames(newTag);
        tagButtonsAdapter.addEnabledToggleButtonNames(newTag);
        tagButtonsAdapter.notifyDataSetChanged();
    }

    /**
     * View mode shows the local result document's image locations when that document exists, and
     * otherwise the result's image URLs; edit mode shows the taken photos. It runs after loading
     * and after each photo is added or deleted.
     */
    private void refreshResultPhotoAdapter() {
        resultImgAdapter.setEditable(!isViewMode);
        if (isViewMode) {
            if (dataLoaderResult.taskResultDocument != null) {
                List<String> locations = ImageLocationUtils.mergeImageLocations(dataLoaderResult.taskResultDocument.getImageLocations());
                resultImgAdapter.setImageLocations(locations);
            } else {
                resultImgAdapter.setImageLocations(dataLoaderResult.taskResult.imageUrls);
            }
            ViewUtils.setVisibility(viewHolder.resultImgPager, resultImgAdapter.getCount() > 0);
            viewHolder.noPhotoImg.setVisibility(View.GONE);
        } else {
            resultImgAdapter.setImageLocations(takenPhotoLocations);
            ViewUtils.setVisibility(viewHolder.noPhotoImg, takenPhotoLocations.isEmpty());
        }

        resultImgAdapter.setOnPhotoImageButtonClickListener(onResultImgButtonClickListener);
        // Pages the fragment manager has recreated on its own have no click listener until this
        // reattaches one by position.
        resultImgAdapter.refreshFragmentListeners(viewHolder.resultImgPager.getId(), getFragmentManager());
        // The pager does not restore its own saved state, because its pages are rebuilt from the
        // adapter on every refresh.
        viewHolder.resultImgPager.setSaveFromParentEnabled(false);
        viewHolder.resultImgPager.setAdapter(resultImgAdapter);
        resultImgAdapter.notifyDataSetChanged();
    }

    /**
     * Task photos are never deletable. They come from the local task document when one exists, and
     * otherwise from the model's image URLs; the pager hides when the chosen list is empty.
     */
    private void refreshTaskPhotoAdapter() {
        taskImgAdapter.setEditable(false);
        if (dataLoaderResult.taskDocument != null) {
            List<String> locations = ImageLocationUtils.mergeImageLocations(dataLoaderResult.taskDocument.getImageLocations());
            taskImgAdapter.setImageLocations(locations);
            ViewUtils.setVisibility(viewHolder.taskImgPager, !locations.isEmpty());
        } else {
            taskImgAdapter.setImageLocations(dataLoaderResult.taskModel.imageUrls);
            ViewUtils.setVisibility(viewHolder.taskImgPager, !dataLoaderResult.taskModel.imageUrls.isEmpty());
        }
        taskImgAdapter.setOnPhotoImageButtonClickListener(onTaskImgButtonClickListener);
        taskImgAdapter.refreshFragmentListeners(viewHolder.taskImgPager.getId(), getFragmentManager());
        viewHolder.taskImgPager.setSaveFromParentEnabled(false);
        viewHolder.taskImgPager.setAdapter(taskImgAdapter);
        taskImgAdapter.notifyDataSetChanged();
    }

    /**
     * The dialog cannot be cancelled by the user; it stays until dismissProgressDialog finds it by
     * this tag.
     */
    private void showProgressDialog(String message) {
        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        progressDialogFragment.setArguments(args);
        progressDialogFragment.setCancelable(false);
        progressDialogFragment.show(getFragmentManager(), DIALOG_TAG_PROGRESS);
    }

    /**
     * Button 1 opens the tapped task photo full screen. The position indexes the same source the
     * adapter was filled from, so the document locations and the model URLs are never mixed. Other
     * button codes are ignored.
     */
    OnPhotoImageButtonClickListener onTaskImgButtonClickListener = new OnPhotoImageButtonClickListener() {
        @Override
        public void onPhotoImageButtonClicked(int position, int button) {
            switch (button) {
                case 1:
                    String imagePath = null;
                    if (dataLoaderResult.taskDocument != null) {
                        ImageLocation imageLocation = dataLoaderResult.taskDocument.getImageLocations().get(position);
                        imagePath = ImageLocationUtils.mergeImageLocation(imageLocation);
                    } else {
                        imagePath = dataLoaderResult.taskModel.imageUrls.get(position);
                    }
                    Intent intent = new Intent(getActivity(), ImageViewActivity.class);
                    intent.putExtra("img_location", imagePath);
                    getActivity().startActivity(intent);
                    break;
            }
        }
    };

    /**
     * View mode only opens the tapped photo. Edit mode opens it on button 1, and on button 2
     * deletes the file, removes the path and rebuilds the pager. Example: with three photos,
     * deleting position 1 leaves two, shown at positions 0 and 1.
     */
    OnPhotoImageButtonClickListener onResultImgButtonClickListener = new OnPhotoImageButtonClickListener() {
        @Override
        public void onPhotoImageButtonClicked(int position, int button) {
            if (isViewMode) {
                switch (button) {
                    case 1:
                        String imagePath = null;
                        if (dataLoaderResult.taskResultDocument != null) {
                            ImageLocation imageLocation = dataLoaderResult.taskResultDocument.getImageLocations().get(position);
                            imagePath = ImageLocationUtils.mergeImageLocation(imageLocation);
                        } else {
                            imagePath = dataLoaderResult.taskResult.imageUrls.get(position);
                        }
                        Intent intent = new Intent(getActivity(), ImageViewActivity.class);
                        intent.putExtra("img_location", imagePath);
                        getActivity().startActivity(intent);
                        break;
                }
            } else {
                switch (button) {
                    case 1:
                        Intent intent = new Intent(getActivity(), ImageViewActivity.class);
                        intent.putExtra("img_location", takenPhotoLocations.get(position));
                        getActivity().startActivity(intent);
                        break;
                    case 2:
                        FileUtils.removeFile(takenPhotoLocations.get(position));
                        takenPhotoLocations.remove(position);
                        refreshResultPhotoAdapter();
                        break;
                }
            }
        }
    };

    /**
     * Fills texts and flags from the loaded model and, in view mode, from the loaded result.
     * Creator names fall back from full name to email to the bare numeric id.
     */
    private void refreshViewsData() {
        TaskModel taskModel = dataLoaderResult.taskModel;

        viewHolder.name.setText(taskModel.title);
        viewHolder.description.setText(taskModel.description);

        // Example: a task with userId 42 and no attached user shows "42".
        String userDetails = "" + taskModel.userId;
        if (taskModel.user != null) {
            if (!Utils.isStringEmpty(taskModel.user.fullName)) {
                userDetails = taskModel.user.fullName;
            } else if (!Utils.isStringEmpty(taskModel.user.email)) {
                userDetails = taskModel.user.email;
            }
        }
        viewHolder.taskUserDetails.setText(userDetails);
        if (taskModel.created != null) {
            // Stored times are UTC and are shown in local time as "yyyy-MM-dd HH:mm".
            viewHolder.taskCreated.setText(df.format(DateUtils.convertUtcToLocal(taskModel.created)));
        }

        ViewUtils.setVisibility(viewHolder.name, !Utils.isStringEmpty(taskModel.title));
        ViewUtils.setVisibility(viewHolder.description, !Utils.isStringEmpty(taskModel.description));

        if (isViewMode) {
            TaskResult taskResult = dataLoaderResult.taskResult;

            viewHolder.answer.setText(taskResult.value);

            String taskResultUser = "" + taskResult.userId;
            if (taskResult.user != null) {
                if (!Utils.isStringEmpty(taskResult.user.fullName)) {
                    taskResultUser = taskResult.user.fullName;
                } else if (!Utils.isStringEmpty(taskResult.user.email)) {
                    taskResultUser = taskResult.user.email;
                }
            }
            viewHolder.taskResultUser.setText(taskResultUser);
            if (taskResult.updated != null) {
                viewHolder.taskResultCreated.setText(df.format(DateUtils.convertUtcToLocal(taskResult.updated)));
            }

            viewHolder.comment.setText(dataLoaderResult.taskResult.comment);
        } else {
            // In edit mode nobody has answered yet, so the result author block is hidden.
            viewHolder.taskResultUserContainer.setVisibility(View.GONE);
        }

        ViewUtils.setVisibility(viewHolder.privateFlag, taskModel.isPrivate);

        ViewUtils.setVisibility(viewHolder.answerMandatoryFlag,
                dataLoaderResult.taskModel.mandatoryResults.contains("value"));
        ViewUtils.setVisibility(viewHolder.photoMandatoryFlag,
                dataLoaderResult.taskModel.mandatoryResults.contains("image"));

        // When both local documents carry an error, the task document's message replaces the
        // result document's. The container stays hidden when no message exists.
        String errorMessage = null;
        if (dataLoaderResult.taskResultDocument != null)
            errorMessage = dataLoaderResult.taskResultDocument.getErrorMessage();
        if (dataLoaderResult.taskDocument != null) {
            errorMessage = dataLoaderResult.taskDocument.getErrorMessage();
        }
        if (!Utils.isStringEmpty(errorMessage)) {
            viewHolder.errorMessageContainer.setVisibility(View.VISIBLE);
            viewHolder.errorMessage.setText(errorMessage);
        }

    }

    /**
     * View mode shows only the result's own tags. Edit mode shows every stored tag for this
     * division plus this session's new tags, so tags typed before a reload are not lost.
     */
    private void refreshTagButtonsAdapter() {
        if (isViewMode) {
            tagButtonsAdapter.addButtonNames(dataLoaderResult.taskResult.tags);
        } else {
            tagButtonsAdapter.setButtonNames(dataLoaderResult.tags);
            tagButtonsAdapter.addButtonNames(newTags);
        }

        tagButtonsAdapter.notifyDataSetChanged();
    }

    /**
     * The task's own tags appear in a separate, read-only list that is hidden when the task has
     * none.
     */
    private void refreshTaskTagButtonsAdapter() {
        taskTagButtonsAdapter.addButtonNames(dataLoaderResult.taskModel.tags);
        taskTagButtonsAdapter.notifyDataSetChanged();
        ViewUtils.setVisibility(viewHolder.taskTagsContainer, !Utils.isCollectionEmpty(dataLoaderResult.taskModel.tags));
    }

    /**
     * Dismisses while allowing state loss, because background tasks can finish after the
     * fragment's state has been saved; it does nothing if no dialog is showing.
     */
    private void dismissProgressDialog() {
        ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) getFragmentManager()
                .findFragmentByTag(DIALOG_TAG_PROGRESS);
        if (progressDialogFragment == null)
            return;
        progressDialogFragment.dismissAllowingStateLoss();
    }

    /**
     * A detached fragment has no activity to finish, so the callback is dropped.
     */
    private void onTaskResultSendTaskFinished() {
        if (getActivity() == null)
            return;

        dismissProgressDialog();
        getActivity().finish();
    }

    /**
     * Stores the loaded data before the activity check, so the menu and later callbacks see it. A
     * missing task, including a missing stored result, ends the screen with a message.
     */
    private void onDataLoaded(DataLoaderResult dataLoaderResult) {
        this.dataLoaderResult = dataLoaderResult;
        if (getActivity() == null)
            return;

        if (dataLoaderResult.taskModel == null) {
            Toast.makeText(getActivity(),
                    getString(R.string.task_no_longer_exists),
                    Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }
        if (!Utils.isStringEmpty(dataLoaderResult.taskModel.title)) {
            getActivity().setTitle(dataLoaderResult.taskModel.title);
        }

        viewHolder.progressView.setVisibility(View.GONE);
        viewHolder.content.setVisibility(View.VISIBLE);

        // refreshTaskFields runs after refreshPossibleAnswers so it can hide the free-text box
        // that refreshPossibleAnswers makes visible for tasks without possible values.
        refreshTaskPhotoAdapter();
        refreshResultPhotoAdapter();
        refreshViewsData();
        refreshTagButtonsAdapter();
        refreshTaskTagButtonsAdapter();
        refreshPossibleAnswers();
        refreshTaskFields();

        // Rebuilds the menu now that ownership and the result's closed state are known.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * The result object carries no data; reaching here means the local deletion and job queuing
     * finished.
     */
    private void onTaskDeleted(TaskDeleteTaskResult result) {
        if (getActivity() == null)
            return;

        dismissProgressDialog();
        getActivity().finish();
    }

    /**
     * Same as for deletion: closes the progress dialog and the screen once the close task has run.
     */
    private void onTaskResultClosed(TaskCloseTaskResult result) {
        if (getActivity() == null)
            return;

        dismissProgressDialog();
        getActivity().finish();
    }

    /**
     * Button codes used by the listeners here: 1 opens the photo full screen, 2 deletes it.
     */
    public interface OnPhotoImageButtonClickListener {

        public void onPhotoImageButtonClicked(int position, int button);
    }

    /**
     * Holds every view of the layout. prepare must run before any other member is read;
     * onViewCreated does this first.
     */
    private static class ViewHolder {
        ViewPager taskImgPager;
        ViewPager resultImgPager;
        TextView name;
        TextView description;
        TextView taskUserDetails;
        TextView taskCreated;
        TextView taskResultUser;
        TextView taskResultCreated;
        EditText answer;
        EditText comment;
        View addPhotoButton;
        View addTagBtn;
        View noPhotoImg;
        View progressView;
        View content;
        View answerMandatoryFlag;
        View photoMandatoryFlag;
        View taskResultUserContainer;
        ViewGroup tagsContainer;
        ViewGroup taskTagsContainer;
        ViewGroup fieldsContainer;
        View errorMessageContainer;
        TextView errorMessage;
        View privateFlag;
        RadioGroup possibleAnswersGroup;
        ViewGroup possibleAnswersView;
        ViewGroup possibleAnswersCheckBoxContainer;

        void prepare(View root) {
            name = (TextView) root.findViewById(R.id.title);
            description = (TextView) root.findViewById(R.id.description);
            taskUserDetails = (TextView) root.findViewById(R.id.task_user_details);
            taskCreated = (TextView) root.findViewById(R.id.task_created);
            taskResultCreated = (TextView) root.findViewById(R.id.taskresult_created);
            taskResultUser = (TextView) root.findViewById(R.id.taskresult_user_details);
            answer = (EditText) root.findViewById(R.id.answer);
            comment = (EditText) root.findViewById(R.id.comment);
            taskImgPager = (ViewPager) root.findViewById(R.id.task_img_pager);
            resultImgPager = (ViewPager) root.findViewById(R.id.result_photos_pager);
            addPhotoButton = root.findViewById(R.id.add_photo);
            noPhotoImg = root.findViewById(R.id.no_image);
            addTagBtn = root.findViewById(R.id.abtn_add_tag);
            answerMandatoryFlag = root.findViewById(R.id.answer_mandatory);
            photoMandatoryFlag = root.findViewById(R.id.photo_mandatory);
            progressView = root.findViewById(R.id.pb_progress);
            content = root.findViewById(R.id.ll_content);
            tagsContainer = (ViewGroup) root.findViewById(R.id.fl_tags_container);
            taskTagsContainer = (ViewGroup) root.findViewById(R.id.task_tags_container);
            errorMessageContainer = root.findViewById(R.id.error_message_container);
            taskResultUserContainer = root.findViewById(R.id.taskresult_user_container);
            errorMessage = (TextView) root.findViewById(R.id.tv_error_message);
            privateFlag = root.findViewById(R.id.is_private);
            possibleAnswersGroup = (RadioGroup) root.findViewById(R.id.answer_radio_group);
            possibleAnswersView = (ViewGroup) root.findViewById(R.id.possible_answers_view);
            possibleAnswersCheckBoxContainer = (ViewGroup) root.findViewById(R.id.answers_checkboxes_container);
            fieldsContainer = (ViewGroup) root.findViewById(R.id.fields_container);
        }

    }

    /**
     * Any field may be null. The result and its document are filled only in view mode. When the
     * stored result or the task is missing, loading stops early, leaving the later fields null.
     */
    private static class DataLoaderResult {
        TaskDocument taskDocument;
        TaskResultDocument taskResultDocument;
        TaskModel taskModel;
        TaskResult taskResult;
        List<String> tags;
    }

    /**
     * Each page is a small photo fragment for one location. Button presses on a page are forwarded
     * with the page position to the listener set on the adapter.
     */
    private static class PhotosPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * A private copy of the locations, replaced only through setImageLocations.
         */
        private final List<String> imageLocations = new ArrayList<>();
        private OnPhotoImageButtonClickListener onPhotoImageButtonClickListener;
        private boolean editable;

        public PhotosPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * Every page the pager asks for is appended here in creation order; notifyDataSetChanged
         * pushes current locations to these fragments by index.
         */
        private List<PhotoFragment> fragments = new ArrayList<>();

        /**
         * Each page gets its location and whether to show a delete button. The click listener
         * captures the page position, so it reports the index that page was created for.
         */
        @Override
        public Fragment getItem(final int position) {
            final Bundle arguments = new Bundle();
            PhotoFragment photoFragment;

            arguments.putString("img_location", imageLocations.get(position));
            arguments.putBoolean("del_btn", editable);

             photoFragment = new SmallPhotoFragment();

            photoFragment.setArguments(arguments);
            photoFragment.setOnPhotoFragmentButtonClickListener(new PhotoFragment.OnPhotoFragmentButtonClickListener() {
                @Override
                public void onPhotoFragmentButtonClicked(int button) {
                    if (onPhotoImageButtonClickListener != null) {
                        onPhotoImageButtonClickListener.onPhotoImageButtonClicked(position, button);
                    }
                }
            });
            fragments.add(photoFragment);
            return photoFragment;
        }

        @Override
        public int getCount() {
            return imageLocations.size();
        }

        /**
         * POSITION_NONE makes the pager discard and recreate every page on each notify, so pages
         * match the list after a photo is removed.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * The loop stops at the shorter of the two lists. For example, 3 locations and 2 created
         * fragments update indexes 0 and 1 only.
         */
        @Override
        public void notifyDataSetChanged() {
            for (int i = 0; i < imageLocations.size() && fragments.size() > i; i++) {
                fragments.get(i).setImageLocation(imageLocations.get(i));
            }
            super.notifyDataSetChanged();
        }

        /**
         * Finds each page the fragment manager already holds, using the tag ViewUtils derives from
         * the pager id and index, and gives it a listener bound to that index. Indexes with no
         * held fragment are skipped.
         */
        public void refreshFragmentListeners(int pagerId, FragmentManager fragmentManager) {
            for (int i = 0; i < getCount(); i++) {
                final PhotoFragment photoFragment = (PhotoFragment) fragmentManager.findFragmentByTag(ViewUtils.getPagerAdapterPageFragmentTag(pagerId, i));
                if (photoFragment == null) {
                    continue;
                }

                final int position = i;
                photoFragment.setOnPhotoFragmentButtonClickListener(new PhotoFragment.OnPhotoFragmentButtonClickListener() {
                    @Override
                    public void onPhotoFragmentButtonClicked(int button) {
                        if (onPhotoImageButtonClickListener != null) {
                            onPhotoImageButtonClickListener.onPhotoImageButtonClicked(position, button);
                        }
                    }
                });
            }
        }

        public void setOnPhotoImageButtonClickListener(OnPhotoImageButtonClickListener onPhotoImageButtonClickListener) {
            this.onPhotoImageButtonClickListener = onPhotoImageButtonClickListener;
        }

        /**
         * Copies the elements, so later changes to the caller's list, such as takenPhotoLocations,
         * reach the pager only through another call here.
         */
        public void setImageLocations(List<String> imageLocations) {
            this.imageLocations.clear();
            this.imageLocations.addAll(imageLocations);
        }

        public void setEditable(boolean editable) {
            this.editable = editable;
        }

    }

    /**
     * Reads everything the screen needs from local storage off the main thread and hands the
     * result back to onDataLoaded.
     */
    private class DataLoader extends AsyncTask<Void, Void, DataLoaderResult> {
        String taskId;
        String taskResultId;
        final SalesApplication application;

        public DataLoader(String taskId, String taskResultId) {
            this.taskId = taskId;
            this.taskResultId = taskResultId;
            // The application is fetched on the creating thread, so the background work does not
            // reach back into the fragment for it.
            this.application = getSalesApplication();
        }

        @Override
        protected DataLoaderResult doInBackground(Void... params) {
            DataLoaderResult dataLoaderResult = new DataLoaderResult();
            if (!Utils.isStringEmpty(taskResultId)) {
                dataLoaderResult.taskResult = application.getObjectManager().getHelper().getTaskResultDao().readTaskResult(taskResultId);
                if (dataLoaderResult.taskResult == null)
                    return dataLoaderResult;
                taskId = dataLoaderResult.taskResult.taskId;
                dataLoaderResult.taskResultDocument = application.getObjectManager()
                        .getHelper().getTaskResultDocumentDao().readTaskResultDocument(taskResultId);
            }
            dataLoaderResult.taskModel = application.getObjectManager().getHelper().getTaskDao().readTaskModel(taskId);
            if (dataLoaderResult.taskModel == null) {
                return dataLoaderResult;
            }

            setMandatoryFields(dataLoaderResult.taskModel);

            dataLoaderResult.taskDocument = application.getObjectManager()
                    .getHelper().getTaskDocumentDao().readTaskDocument(taskId);
            dataLoaderResult.tags = application.getObjectManager()
                    .getHelper().getTagsDao()
                    .readTags("taskresult", dataLoaderResult.taskModel.divisionId);
            return dataLoaderResult;
        }

        /**
         * Every field's required flag mirrors whether "value" is mandatory for the task. Example:
         * mandatoryResults ["value"] with three fields marks all three required, and ["image"]
         * marks none.
         */
        private void setMandatoryFields(TaskModel taskModel) {
            if (CollectionUtils.isEmpty(taskModel.fields)) {
                return;
            }

            boolean isAnswerMandatory = !CollectionUtils.isEmpty(taskModel.mandatoryResults)
                    && taskModel.mandatoryResults.contains("value");

            for (TaskField taskField : taskModel.fields) {
                taskField.setRequired(isAnswerMandatory);
            }
        }

        /**
         * Runs on the main thread, so onDataLoaded can touch views directly.
         */
        @Override
        protected void onPostExecute(DataLoaderResult dataLoaderResult) {
            onDataLoaded(dataLoaderResult);
        }
    }

    /**
     * Stores the built document and its side effects locally, then queues the upload.
     */
    private class TaskResultSendTask extends AsyncTask<Void, Void, Void> {
        final TaskResultDocument taskResultDocument;
        final TaskModel taskModel;
        final List<String> newTags;
        final SalesApplication application;

        public TaskResultSendTask(TaskResultDocument taskResultDocument, TaskModel taskModel, List<String> newTags) {
            this.taskResultDocument = taskResultDocument;
            this.taskModel = taskModel;
            this.newTags = newTags;
            this.application = getSalesApplication();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Builds tag records only from the filtered new tags, in the "taskresult" scope and
            // the task's division.
            List<Tag> tags = TagUtils.generateTags(newTags, "taskresult", taskModel.divisionId);

            SQLiteDatabase writableDb = application.getObjectManager().getHelper().getWritableDatabase();
            // Tags, the document, task closing, completion records and the flag-change job are all
            // done inside one transaction. If any step throws, endTransaction runs without success
            // being set, so none of them is committed, and the exception skips the upload job
            // below.
            writableDb.beginTransactionNonExclusive();
            try {
                application.getObjectManager().getHelper()
                        .getTagsDao().insertOrReplace(tags, true);
                application.getObjectManager().getHelper().getTaskResultDocumentDao()
                        .createFullTaskResultDocument(taskResultDocument);

                // Only a task that is neither multiple, once per sales point nor once per agent is
                // closed by its first result.
                if (!taskModel.isMultiple && !taskModel.oncePerSalesPoint && !taskModel.isOncePerAgent) {
                    application.getObjectManager().getHelper().getTaskDao()
                            .closeTask(taskResultDocument.getTaskResult().taskId);
                }
                // Records that this sales point completed the task when a sales point was given,
                // and always records the current user as having completed it.
                if (taskResultDocument.getSalesPointId() != null) {
                    application.getObjectManager().getHelper().getTaskCompletedSalesPointDao().createTaskSalesPointIds(
                            taskResultDocument.getTaskResult().taskId,
                            CollectionUtils.getList(taskResultDocument.getSalesPointId()));
                }
                User user = application.getLogInPreferences().getUser();
                boolean isManufacturerUser = getSettingsPreferences().getSettings().isManufacturerUser;
                application.getObjectManager().getHelper().getTaskCompletedUserDao().createCompletedUserIds(
                        taskResultDocument.getTaskResult().taskId,
                        CollectionUtils.getList(user.getUserId() + ""));
                application.getOrdinaryJobManager().addJob(new TaskFlagChangeJob(
                        taskModel.salesPointIds,
                        isManufacturerUser,
                        user.isAdmin,
                        user.userId,
                        true));
                writableDb.setTransactionSuccessful();
            } finally {
                writableDb.endTransaction();
            }

            if (application.getSettingsPreferences().getSettings().isAdvancedLogging) {
                IntercomUtils.Event.pressedTaskResultSend(taskResultDocument);
            }

            // The upload job is queued only after the transaction has committed, so it always
            // refers to a stored document.
            application.getOrdinaryJobManager().addJob(new SendTaskResultToApiJob(taskResultDocument));

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onTaskResultSendTaskFinished();
        }
    }

    /**
     * Marks the result and its details closed locally, recomputes the task-result flag for its
     * sales point, and queues the close call to the server.
     */
    private class TaskResultCloseTask extends AsyncTask<Void, Void, TaskCloseTaskResult> {
        final TaskResult taskResult;
        final SalesApplication application;


        public TaskResultCloseTask(TaskResult taskResult) {
            this.taskResult = taskResult;
            this.application = getSalesApplication();
        }

        @Override
        protected TaskCloseTaskResult doInBackground(Void... params) {
            TaskCloseTaskResult taskDeleteTaskResult = new TaskCloseTaskResult();
            application.getObjectManager().getHelper().getTaskResultDao().closeTaskResult(taskResult.taskResultId);
            application.getObjectManager().getHelper().getDocumentDetailsDao().closeTaskResultDetails(taskResult.taskResultId);

            User user = application.getLogInPreferences().getUser();
            application.getObjectManager().getHelper().getSalesPointDao()
                    .findAndSetIsSalesPointsWithTaskResults(CollectionUtils.getList(taskResult.salesPointId), user.userId, user.isAdmin);

            application.getOrdinaryJobManager().addJob(new CloseTaskResultInApiJob(taskResult.taskResultId));

            return taskDeleteTaskResult;
        }


        @Override
        protected void onPostExecute(TaskCloseTaskResult taskDeleteTaskResult) {
            onTaskResultClosed(taskDeleteTaskResult);
        }
    }

    /**
     * Carries no data; it only signals completion to onTaskDeleted.
     */
    private static class TaskDeleteTaskResult {
    }

    /**
     * Carries no data; it only signals completion to onTaskResultClosed.
     */
    private static class TaskCloseTaskResult {
    }

    /**
     * Deletes the local task document, queues a flag-change job and then the server deletion job.
     * Jobs are queued in that order.
     */
    private class TaskDeleteTask extends AsyncTask<Void, Void, TaskDeleteTaskResult> {
        final String taskId;
        final TaskModel taskModel;
        final SalesApplication application;


        public TaskDeleteTask(String taskId, TaskModel taskModel) {
            this.taskId = taskId;
            this.taskModel = taskModel;
            this.application = getSalesApplication();
        }

        @Override
        protected TaskDeleteTaskResult doInBackground(Void... params) {
            TaskDeleteTaskResult taskDeleteTaskResult = new TaskDeleteTaskResult();
            application.getObjectManager().getHelper().getTaskDocumentDao().deleteFullTaskDocument(taskId);

            User user = application.getLogInPreferences().getUser();
            boolean isManufacturerUser = getSettingsPreferences().getSettings().isManufacturerUser;
            // An empty or null sales point list is passed to the flag-change job as null rather
            // than as an empty list.
            if (Utils.isCollectionEmpty(taskModel.salesPointIds)) {
                application.getOrdinaryJobManager().addJob(new TaskFlagChangeJob(
                        null,
                        isManufacturerUser,
                        user.isAdmin,
                        user.userId,
                        false));
            } else {
                application.getOrdinaryJobManager().addJob(new TaskFlagChangeJob(
                        taskModel.salesPointIds,
                        isManufacturerUser,
                        user.isAdmin,
                        user.userId,
                        false));
            }
            application.getOrdinaryJobManager().addJob(new DeleteTaskFromApi(taskId));

            return taskDeleteTaskResult;
        }


        @Override
        protected void onPostExecute(TaskDeleteTaskResult taskDeleteTaskResult) {
            onTaskDeleted(taskDeleteTaskResult);
        }
    }

    /**
     * Format for task and result dates, used only by refreshViewsData on the main thread; minutes
     * precision, no seconds.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
}
