/*
 * Lets a user take one or more camera photos, pick tags, write a note and set a pinned flag, then
 * saves everything as a new PhotosMetaData record; with a non-zero metadata id it shows a stored
 * record instead, where only the pinned flag can change. onResume opens the camera for a new
 * entry, and each taken photo is added to takenPhotoLocations, after which the ViewPager adapter
 * is rebuilt. DataLoader reads tags and any stored record off the main thread, and onDataLoaded
 * fills the views. A location listener keeps updating currentLocation while the screen is resumed.
 * Saved instance state and an ObjectsInstanceRestorer carry photos, tags and a running pin-update
 * task across recreation.
 */
package net.jalraro.eorder2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.ImageViewActivity;
import net.jalraro.eorder2.data.PhotosMetaData;
import net.jalraro.eorder2.dialog.InputDialog;
import net.jalraro.eorder2.dialog.ProgressDialogFragment;
import net.jalraro.eorder2.entity.data.ClientPhotoDocument;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.Tag;
import net.jalraro.eorder2.manager.Location.LocationPickInstructions;
import net.jalraro.eorder2.manager.Location.LocationTracker;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.manager.PhotoTaker;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.tool.ProgressViewChangingManager;
import net.jalraro.eorder2.ui.adapter.LayoutToggleButtonsAdapter;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedButton;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.ImageLocationUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.ObjectsInstanceRestorer;
import net.jalraro.eorder2.util.TagUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ViewUtils;
import net.jalraro.eorder2.worker.job.UpdatePhotoInApi;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Acts as the camera result listener, the click handler for the add-tag and add-photo buttons, the
 * tag-limit listener for the tag adapter and the confirm listener for the new-tag dialog.
 */
public class PhotoCommentFragment extends BaseFragment implements PhotoTaker.OnPhotoActionListener,
    View.OnClickListener, LayoutToggleButtonsAdapter.OnCheckingMoreButtonsThanAvailableListener,
    InputDialog.OnInputDialogConfirmListener {

  /**
   * Argument keys. Group and activity id must be present unless the edit-blocked flag is true (see
   * validateArguments). A missing or zero metadata id means a new entry is being created.
   */
  public static final String ARG_SALES_POINT_ID = "sales_point_id";
  public static final String ARG_PHOTO_LOCATION = "photo_location";
  public static final String ARG_ACTIVITY_ID = "activity_id";
  public static final String ARG_GROUP = "group";
  public static final String ARG_VISIT_ID = "visitid";
  public static final String ARG_PHOTO_DOCUMENT_ID = "document_id";
  public static final String ARG_PHOTO_METADATA_ID_TO_OPEN = "photo_meta_data_id";
  public static final String ARG_IS_PHOTO_MEATA_DATA_EDIT_BLOCKED = "edit_blocked";

  /**
   * Extras put on the activity's result intent by submitNewPhoto; the visit id is passed back
   * exactly as it arrived in ARG_VISIT_ID.
   */
  public static final String RESULT_ARG_VISIT_ID = "visitid";
  public static final String RESULT_ARG_PHOTO_META_DATA_ID = "photo_meta_data_id";

  private static final String LOG_TAG = PhotoCommentFragment.class.getSimpleName();

  /**
   * Name under which ObjectsInstanceRestorer keeps objects that cannot go into a Bundle, here the
   * running UpdatePhotoTask.
   */
  private static final String OBJECT_INSTANCE_RESTORER_ID = "photo_instance_restorer";

  /**
   * Bundle keys written in onSaveInstanceState and read back in restoreInstanceStateVariables,
   * setUpTagButtonsAdapter and setUpPinned.
   */
  private static final String SAVED_ARG_IS_FIRST_PHOTO_TAKEN = "is_first_photo_taken";
  private static final String SAVED_ARG_NEW_TAGS = "new_tags";
  private static final String SAVED_ARG_CHECKED_TAG_NAMES = "checked_tag_names";
  private static final String SAVED_ARG_TAKEN_PHOTOS_LOCATIONS = "current_photos_loc";
  private static final String SAVED_ARG_TAKEN_PHOTO_PATH = "photo_path";
  private static final String SAVED_ARG_REMINDER = "is_reminder";
  private static final String SAVED_OBJ_UPDATE_TASK_ID = "photo_update_task_id";

  /**
   * Request id shared by findCurrentLocation and the location listener, so the listener stops only
   * this request.
   */
  private static final String LOCATION_FOR_DOCUMENT_REQUEST_ID = "loc_for_document";

  private static final String PROGRESS_DIALOG_TAG = "progress_update_dialog_tag";

  private final ViewHolder viewHolder = new ViewHolder();
  private final LoadedData loadedData = new LoadedData();

  /**
   * Tags typed by the user on this screen. They go to the database only on submit, through
   * saveCreatedTags, and are kept across recreation.
   */
  private final List<String> newTags = new ArrayList<>();

  /**
   * Every fix overwrites currentLocation, so the record gets the latest fix rather than the most
   * accurate one. Listening stops only after a fix arrives for the document request with an
   * accuracy under 15 metres.
   */
  private final LocationTracker.OnLocationStateChangedListener onLocationStateChangedListener =
      new LocationTracker.OnLocationStateChangedListener() {

    @Override
    public void onLocationGot(LocationTracker locationTracker,
        LocationPickInstructions instructions, Location location) {

      currentLocation = location;
      if (location.getAccuracy() < 15 && instructions.requestId
          .equals(LOCATION_FOR_DOCUMENT_REQUEST_ID)) {

        locationTracker.stopListenForLocation(instructions.requestId);
      }
    }
  };

  private boolean isTagsAddingFunctionEnabled;
  /**
   * Copied from the edit-blocked argument. When true, the screen shows a stored record read-only
   * except for the pinned checkbox, and hides the send, add-tag and add-photo controls.
   */
  private boolean isRestrictedToEditLoadedMetaData;

  private Location currentLocation;
  private ObjectsInstanceRestorer instanceRestorer;
  private UpdatePhotoTask updatePhotoTask;
  private LayoutToggleButtonsAdapter tagButtonsAdapter;
  private PhotoTaker photoTaker;
  private LocationTracker locationTracker;
  /**
   * Becomes true after the first successful photo. It decides whether a cancelled camera closes
   * the activity and whether onResume opens the camera or loads tag data.
   */
  private boolean isFirstPhotoTaken = false;
  private MenuItem submitMenuBtn;
  private DataLoader dataLoader;
  private PhotosPagerAdapter photosPagerAdapter;
  /**
   * Absolute paths of photos taken on this screen, in capture order. Pager positions index into
   * this list while no stored record is loaded.
   */
  private final ArrayList<String> takenPhotoLocations = new ArrayList<>();
  /**
   * Set from getLong, which returns 0 when the argument is absent, so 0 selects the new-entry flow
   * everywhere.
   */
  private long metaDataIdToLoad;
  /**
   * Kept past onCreate because the views that restore from it are filled only after the
   * asynchronous load finishes.
   */
  private Bundle savedInstanceState;
  private ProgressViewChangingManager progressViewChangingManager;

  private OnPhotoImageButtonClickListener onPhotoImageButtonClickListener =
      new OnPhotoImageButtonClickListener() {
    // imagePosition is the pager page whose button was pressed, bound when PhotosPagerAdapter
    // built or rewired that page.
    @Override
    public void onPhotoImageButtonClicked(int imagePosition, int mode) {
      MLog.d(LOG_TAG, "onPhotoImageButtonClicked imPoss: " + imagePosition +
          " takenImages: " + takenPhotoLocations.toString());
      // mode 2: delete the photo, mode 1: open it in full-screen view
      if (mode == 2) {
        // Deletes both the list entry and the file. The pager is then rebuilt from scratch,
        // because its old page fragments still hold paths for the old positions.
        String removedPhotoPath = takenPhotoLocations.remove(imagePosition);
        FileUtils.removeFile(removedPhotoPath);
        clearPhotoPagerAdapter();
        photosPagerAdapter = new PhotosPagerAdapter(getFragmentManager());
        photosPagerAdapter.setOnPhotoImageButtonClickListener(onPhotoImageButtonClickListener);
        photosPagerAdapter.setEditable(!isRestrictedToEditLoadedMetaData);
        photosPagerAdapter.setImageLocations(takenPhotoLocations);
        viewHolder.photoPagerView.setAdapter(photosPagerAdapter);
        photosPagerAdapter.notifyDataSetChanged();

        // Keeps the view near the deleted page. Example: three photos, delete index 2, count
        // becomes 2, and 1 < 2 so page 1 is shown; delete index 0 of three, and 1 < 0 is false so
        // page 0 is shown.
        int showPos;
        if (photosPagerAdapter.getCount() - 1 < imagePosition) {
          showPos = imagePosition - 1;
        } else {
          showPos = imagePosition;
        }

        viewHolder.photoPagerView.setCurrentItem(showPos);
        showNoPhotosMessageIfEmpty();
      } else if (mode == 1) {
        List<String> imageLocations;
        // Uses the same list that showPhotos gave the pager, so the position maps to the same path
        // the user tapped.
        if (loadedData.loadedPhotoMetaData != null) {
          imageLocations = ImageLocationUtils.mergeImageLocations(
              loadedData.loadedPhotoMetaData.getImageLocations());
        } else {
          imageLocations = takenPhotoLocations;
        }

        Intent imageViewActivityIntent = new Intent(getActivity(), ImageViewActivity.class);
        imageViewActivityIntent
            .putExtra("img_location", imageLocations.get(imagePosition));
        getActivity().startActivity(imageViewActivityIntent);
      }
    }
  };

  /**
   * Set when the camera is cancelled before any photo exists, so onResume does not start the
   * camera or load data again while the activity is finishing.
   */
  private boolean isActivityMarkedToBeFinished = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.savedInstanceState = savedInstanceState;
    // Throws IllegalArgumentException early if required arguments are missing, before any state is
    // built.
    validateArguments();

    isTagsAddingFunctionEnabled =
        getSettingsPreferences().getSettings().isCustomPhotoTagsFunctionEnabled;

    instanceRestorer = new ObjectsInstanceRestorer(getFragmentManager(), OBJECT_INSTANCE_RESTORER_ID);
    // restore() must run before getObject, so that a pin-update task that survived recreation is
    // found and reattached to this new fragment instance.
    instanceRestorer.restore();

    updatePhotoTask = (UpdatePhotoTask) instanceRestorer.getObject(SAVED_OBJ_UPDATE_TASK_ID);
    if (updatePhotoTask != null) {
      updatePhotoTask.setFragment(this);
    }

    photoTaker = new PhotoTaker(this);
    // Default folder, which is replaced below when ARG_PHOTO_LOCATION is given.
    photoTaker.setLocalImageFolder("pictures/clientScope");
    // Runs after the PhotoTaker exists because it also restores the PhotoTaker's own state from
    // the Bundle.
    restoreInstanceStateVariables();
    photoTaker.setOnPhotoTakenListener(this);

    locationTracker = new LocationTracker(getSalesApplication());

    if (getArguments() != null) {
      if (getArguments().containsKey(ARG_PHOTO_LOCATION)) {
        photoTaker.setLocalImageFolder(getArguments().getString(ARG_PHOTO_LOCATION));

      }

      this.metaDataIdToLoad = getArguments().getLong(ARG_PHOTO_METADATA_ID_TO_OPEN);
      this.isRestrictedToEditLoadedMetaData =
          getArguments().getBoolean(ARG_IS_PHOTO_MEATA_DATA_EDIT_BLOCKED);
    }

    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_photo_comment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Must run before any use of viewHolder fields; every later method reads views through it.
    viewHolder.prepare(view);

    tagButtonsAdapter = new LayoutToggleButtonsAdapter(viewHolder.tagsContainer);
    progressViewChangingManager =
        new ProgressViewChangingManager(viewHolder.contentView, viewHolder.progressBar);

    // The click listener is attached later in registerListeners during onResume, and the adapter
    // is attached to the pager in showPhotos.
    initPhotoPagerAdapter();

    setUpStaticViews();
  }

  private void initPhotoPagerAdapter() {
    // Creates the adapter without image locations; it stays empty until showPhotos or a taken
    // photo fills it.
    photosPagerAdapter = new PhotosPagerAdapter(getFragmentManager());
    photosPagerAdapter.setEditable(!isRestrictedToEditLoadedMetaData);
  }

  /**
   * FragmentPagerAdapter leaves page fragments in the FragmentManager under tags built from the
   * pager id and position. Removing them makes the next adapter create fresh pages with current
   * paths. This must run before photosPagerAdapter is replaced, because it uses the old adapter's
   * count. commitAllowingStateLoss lets the removal go through even after state has been saved.
   */
  private void clearPhotoPagerAdapter() {
    for (int i = 0; i < photosPagerAdapter.getCount(); i++) {
      String fragmentTag =
          ViewUtils.getPagerAdapterPageFragmentTag(viewHolder.photoPagerView.getId(), i);
      Fragment fragment = getFragmentManager().findFragmentByTag(fragmentTag);
      if (null != fragment) {
        getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
      }
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.photo_comment, menu);

    submitMenuBtn = menu.findItem(R.id.menu_item_send);
    // The stored record cannot be resubmitted in edit-blocked mode, so the send action is hidden.
    submitMenuBtn.setVisible(!isRestrictedToEditLoadedMetaData);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if (item.getItemId() == R.id.menu_item_send) {
      onSubmitButtonClicked();
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Hands the camera result to PhotoTaker, which reports back through onPhotoAction.
    photoTaker.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {

    outState.putBoolean(SAVED_ARG_IS_FIRST_PHOTO_TAKEN, isFirstPhotoTaken);
    outState.putString(SAVED_ARG_TAKEN_PHOTO_PATH, photoTaker.getAbsoluteImagePath());
    // Copied into new ArrayLists because putStringArrayList needs an ArrayList and the adapter
    // only exposes a List.
    outState.putStringArrayList(SAVED_ARG_NEW_TAGS, new ArrayList<>(newTags));
    outState.putStringArrayList(SAVED_ARG_CHECKED_TAG_NAMES,
        new ArrayList<>(tagButtonsAdapter.getEnabledToggleButtonNames()));
    outState.putStringArrayList(SAVED_ARG_TAKEN_PHOTOS_LOCATIONS, takenPhotoLocations);
    outState.putBoolean(SAVED_ARG_REMINDER, viewHolder.pinnedView.isChecked());
    // PhotoTaker stores its own pending-capture state, so a photo in progress during recreation is
    // not lost.
    photoTaker.saveInstanceState(outState);

    super.onSaveInstanceState(outState);
  }

  @Override
  public void onPhotoAction(boolean isPhotoTaken, String absoluteImagePath) {
    // A cancelled or failed capture before any photo exists closes the screen. After the first
    // photo, a cancel just keeps the photos already taken.
    if (!isPhotoTaken) {
      if (!isFirstPhotoTaken) {
        // finish activity
        isActivityMarkedToBeFinished = true;
        getActivity().finish();
      }
      return;
    }

    isFirstPhotoTaken = true;
    takenPhotoLocations.add(absoluteImagePath);

    // Same rebuild as after a delete: stale page fragments are removed and a new adapter gets the
    // full path list.
    clearPhotoPagerAdapter();
    photosPagerAdapter = new PhotosPagerAdapter(getFragmentManager());
    photosPagerAdapter.setOnPhotoImageButtonClickListener(onPhotoImageButtonClickListener);
    photosPagerAdapter.setEditable(!isRestrictedToEditLoadedMetaData);
    photosPagerAdapter.setImageLocations(takenPhotoLocations);
    viewHolder.photoPagerView.setAdapter(photosPagerAdapter);

    photosPagerAdapter.notifyDataSetChanged();
    // The count equals the list size right after setImageLocations, so the first branch is always
    // taken and the new last page is shown. Example: with three photos, newItemPos is 3, 2 < 3,
    // and page 2 is shown.
    int newItemPos = takenPhotoLocations.size();
    int showPos;
    if (photosPagerAdapter.getCount() - 1 < newItemPos) {
      showPos = newItemPos - 1;
    } else {
      showPos = newItemPos;
    }
    viewHolder.photoPagerView.setCurrentItem(showPos);
  }

  @Override
  public void onResume() {
    super.onResume();

    // The activity is already finishing after a cancelled first capture, so nothing is restarted.
    if (isActivityMarkedToBeFinished) {
      return;
    }

    registerListeners();

    // An id of 0 means a new entry. The first resume opens the camera, and tag data loads once a
    // photo exists. A non-zero id loads that stored metadata. dataLoader is reset only when a pause
    // cancels an unfinished load, so a finished load is not started again.
    if (metaDataIdToLoad == 0) {
      if (!isFirstPhotoTaken) {
        startTakingPhoto();
      } else if (dataLoader == null) {
        startDataLoading();
      }
    } else if (dataLoader == null) {
      startDataLoading(metaDataIdToLoad);
    }

    // Starts location tracking on every resume, because onPause disposes the tracker.
    findCurrentLocation();

    // If the pin update finished while the fragment was paused, its result is delivered now; if it
    // is still running, it is reattached so onPostExecute can reach this instance.
    updatePhotoTask = (UpdatePhotoTask) instanceRestorer.getObject(SAVED_OBJ_UPDATE_TASK_ID);
    if (updatePhotoTask != null && updatePhotoTask.getStatus() == AsyncTask.Status.FINISHED) {
      onPhotoUpdated(updatePhotoTask.getResult());
    } else if (updatePhotoTask != null) {
      updatePhotoTask.setFragment(this);
    }

    instanceRestorer.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();

    unregisterListeners();

    // A loader that already finished is kept, so onResume does not load again and overwrite the
    // views. An unfinished one is cancelled and cleared so that onResume starts a new one.
    if (dataLoader != null) {
      dataLoader.cancel(true);
      if (dataLoader.getStatus() != AsyncTask.Status.FINISHED) {
        dataLoader = null;
      }
    }
    // Dismissed because the dialog holds this fragment as its listener, and that reference would
    // not survive recreation.
    if (tagInputDialog != null) {
      tagInputDialog.dismissAllowingStateLoss();
    }
    locationTracker.dispose();

    // The task is detached so that it does not call back into a paused fragment, and it is parked
    // in the restorer to be picked up by onResume or onCreate.
    if (updatePhotoTask != null) {
      updatePhotoTask.setFragment(null);
      instanceRestorer.putObject(SAVED_OBJ_UPDATE_TASK_ID, updatePhotoTask);
    }

    instanceRestorer.save();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.abtn_add_tag:
        onAddTagButtonClicked();
        break;

      case R.id.add_photo:
        startTakingPhoto();
        break;

      default:
        break;
    }
  }

  @Override
  public boolean onBackPressed() {
    // Only a new entry deletes its photo files on back, because nothing refers to them yet. A
    // stored record's files are left in place.
    if (metaDataIdToLoad == 0) {
      FileUtils.removeFiles(takenPhotoLocations);
    }
    return super.onBackPressed();
  }

  @Override
  public void onCheckingMoreButtonsThanAvailable(int maxEnabledButtons) {
    Toast.makeText(getActivity(), getString(R.string.cant_check_more_tags, maxEnabledButtons),
        Toast.LENGTH_SHORT).show();
  }

  @Override
  public boolean onInputDialogConfirm(EditText newTagEditText) {
    if (!validateNewTag(newTagEditText)) {
      return false;
    }

    // Stores the same whitespace-collapsed, trimmed text that validateNewTag checked. For example,
    // "  red   wine " becomes "red wine".
    onNewTagValidated(newTagEditText.getText().toString().replaceAll("\\s+", " ").trim());

    return true;
  }

  @Override
  public void onLeaving() {
    super.onLeaving();
    // Nothing to update until a stored record has loaded.
    if (loadedData.loadedPhotoMetaData == null) {
      return;
    }

    boolean isPinnedChanged = false;

    // The record is updated on leave only when it was opened by id and the checkbox differs from
    // the stored pinned value. updatePhoto then finishes the activity once the task completes.
    if (getArguments().containsKey(ARG_PHOTO_METADATA_ID_TO_OPEN)) {
      isPinnedChanged = !(loadedData.loadedPhotoMetaData.isPinned() ==
          viewHolder.pinnedView.isChecked());
    }

    if (isPinnedChanged) {
      updatePhoto();
    }
  }

  private void showPhotos() {

    // A stored record's locations are merged by ImageLocationUtils into one path list; a new entry
    // shows this session's photos.
    if (loadedData.loadedPhotoMetaData != null) {
      List<String> mergedImageLocations =
          ImageLocationUtils.mergeImageLocations(loadedData.loadedPhotoMetaData.getImageLocations());
      photosPagerAdapter.setImageLocations(mergedImageLocations);

    } else {
      photosPagerAdapter.setImageLocations(takenPhotoLocations);
    }

    // After recreation, the FragmentManager has restored the page fragments without their click
    // listeners, so they are rewired before the adapter is attached.
    if (savedInstanceState != null) {
      photosPagerAdapter
          .refreshFragmentListeners(viewHolder.photoPagerView.getId(), getFragmentManager());
    }

    viewHolder.photoPagerView.setAdapter(photosPagerAdapter);
    // Opens on the last page; with no photos this is -1, and the empty-state message below covers
    // that case.
    viewHolder.photoPagerView.setCurrentItem(photosPagerAdapter.getCount() - 1);

    showNoPhotosMessageIfEmpty();
  }

  private void showNoPhotosMessageIfEmpty() {
    if (photosPagerAdapter.getCount() == 0) {
      viewHolder.takeNewPhotoMessage.setVisibility(View.VISIBLE);
    } else {
      viewHolder.takeNewPhotoMessage.setVisibility(View.GONE);
    }
  }

  private void validateArguments() {
    // Group and activity id are needed for reading and saving tags, which only the editable mode
    // does.
    boolean editBlocked = getArguments().getBoolean(ARG_IS_PHOTO_MEATA_DATA_EDIT_BLOCKED, false);
    
    if (!editBlocked) {
      if (!getArguments().containsKey(ARG_GROUP)) {
        throw new IllegalArgumentException("Give Group in Arguments");
      }
      if (!getArguments().containsKey(ARG_ACTIVITY_ID)) {
        throw new IllegalArgumentException("Give ActivityId in Arguments");
      }
    }
  }

  private void registerListeners() {
    viewHolder.addTagBtn.setOnClickListener(this);
    viewHolder.addPhotoButton.setOnClickListener(this);
    photosPagerAdapter.setOnPhotoImageButtonClickListener(onPhotoImageButtonClickListener);
  }

  private void unregisterListeners() {
    viewHolder.addTagBtn.setOnClickListener(null);
    viewHolder.addPhotoButton.setOnClickListener(null);
  }

  private void setUpStaticViews() {
    if (isRestrictedToEditLoadedMetaData) {
      viewHolder.addTagBtn.setVisibility(View.GONE);
      viewHolder.addPhotoButton.setVisibility(View.GONE);
    } else {
      viewHolder.addPhotoButton.setVisibility(View.VISIBLE);

      if (isTagsAddingFunctionEnabled) {
        viewHolder.addTagBtn.setVisibility(View.VISIBLE);
      } else {
        viewHolder.addTagBtn.setVisibility(View.GONE);
      }
    }

    // The pinned checkbox follows a setting regardless of edit mode.
    if (getSettingsPreferences().getSettings().isAllowedPinPhoto) {
      viewHolder.pinnedView.setVisibility(View.VISIBLE);
    } else {
      viewHolder.pinnedView.setVisibility(View.GONE);
    }
  }

  private void findCurrentLocation() {
    // Seeds currentLocation with a cached fix first, so a record submitted before any new fix
    // arrives still gets coordinates when one is cached. Listening then continues for several
    // fixes up to the given wait time, not just one.
    currentLocation = locationTracker.getLastKnownLocation(30000);

    LocationPickInstructions instructions =
        new LocationPickInstructions(LOCATION_FOR_DOCUMENT_REQUEST_ID);
    instructions.setSingleLocation(false).setMaxTimeToWait(120000);
    locationTracker.listenForLocations(instructions, onLocationStateChangedListener);
  }

  private void startTakingPhoto() {
    // Without external storage no photo can be saved, so the screen closes with RESULT_CANCELED
    // instead of opening the camera.
    if (photoTaker.isExternalStorageAvailable()) {
      photoTaker.startTakingPhoto();

    } else {
      Toast.makeText(getActivity(), getString(R.string.storage_not_available), Toast.LENGTH_LONG)
          .show();
      getActivity().setResult(Activity.RESULT_CANCELED);
      getActivity().finish();
    }
  }

  private void restoreInstanceStateVariables() {
    // Runs in onCreate before any view exists. Checked tag names and the pinned flag are restored
    // later, once their views have been set up.
    if (savedInstanceState != null) {
      isFirstPhotoTaken = savedInstanceState.getBoolean(SAVED_ARG_IS_FIRST_PHOTO_TAKEN);
      takenPhotoLocations.clear();
      takenPhotoLocations
          .addAll(savedInstanceState.getStringArrayList(SAVED_ARG_TAKEN_PHOTOS_LOCATIONS));

      photoTaker.restoreInstanceState(savedInstanceState);

      // Added rather than replaced; the list is empty at this point in onCreate.
      final ArrayList<String> newTags = savedInstanceState.getStringArrayList(SAVED_ARG_NEW_TAGS);
      if (!Utils.isCollectionEmpty(newTags)) {
        this.newTags.addAll(newTags);
      }
    }
  }

  private void onSubmitButtonClicked() {

    submitNewPhoto();
  }

  private void submitNewPhoto() {

    // Checks come first, so that nothing is written to the database when the photo list is empty
    // or a required tag is missing.
    if (takenPhotoLocations.isEmpty()) {
      Toast.makeText(getSalesApplication(), R.string.atleast_one_photo_must_be_taken,
          Toast.LENGTH_SHORT).show();
      return;
    }

    if (!isPhotoCommentValidBeforeSend()) {
      return;
    }

    // New tags are stored before the record, so the record's tag names also exist in the tags
    // table.
    saveCreatedTags();

    PhotosMetaData photosMetaData = makePhotoMetaDataFromFields();
    // The inserted row id is returned to the caller so it can find the new record.
    long insertedId = getObjectManager().getHelper().getPhotoMetaDataDao()
        .createPhotoMetaData(photosMetaData);

    Intent resultIntent = new Intent();

    resultIntent.putExtra(RESULT_ARG_PHOTO_META_DATA_ID, insertedId);
    resultIntent.putExtra(RESULT_ARG_VISIT_ID, getArguments().getString(ARG_VISIT_ID));

    getActivity().setResult(Activity.RESULT_OK, resultIntent);

    getActivity().finish();
  }

  private void updatePhoto() {
    showProgressDialog();

    // Document and sales point ids come from the arguments, and the pinned value is read from the
    // checkbox now, on the UI thread.
    updatePhotoTask = new UpdatePhotoTask(
        getSalesApplication(),
        getArguments().getString(ARG_PHOTO_DOCUMENT_ID),
        getArguments().getString(ARG_SALES_POINT_ID),
        viewHolder.pinnedView.isChecked());

    updatePhotoTask.setFragment(this);
    updatePhotoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  private boolean isPhotoCommentValidBeforeSend() {
    int checkedToggleButtonsCount = tagButtonsAdapter.getEnabledToggleButtonNames().size();

    // Blocks submit only when the setting makes tags mandatory and no tag button is checked.
    if (getSettings().isPhotoTagMandatory() && checkedToggleButtonsCount == 0) {
      Toast.makeText(getActivity(), R.string.atleast_one_tag_must_be_checked, Toast.LENGTH_LONG)
          .show();
      return false;
    }

    return true;
  }

  private void saveCreatedTags() {
    // Tags are stored under the group and activity id given in the arguments; insertOrReplace with
    // true replaces existing rows.
    List<Tag> createdTags = TagUtils.generateTags(newTags,
        getArguments().getString(ARG_GROUP),
        getArguments().getString(ARG_ACTIVITY_ID));
    getObjectManager().getHelper().getTagsDao().insertOrReplace(createdTags, true);
  }

  private PhotosMetaData makePhotoMetaDataFromFields() {
    PhotosMetaData photosMetaData = new PhotosMetaData();
    for (String imLoc : takenPhotoLocations) {
      // Each photo path becomes an ImageLocation with no second value.
      ImageLocation imageLocation = new ImageLocation(imLoc, null);
      photosMetaData.getImageLocations().add(imageLocation);
    }

    photosMetaData.setNote(viewHolder.note.getText().toString());
    photosMetaData.setTags(tagButtonsAdapter.getEnabledToggleButtonNames());
    if (currentLocation != null) {
      // Coordinates are stored as strings built by concatenation, e.g. 54.6872 becomes "54.6872".
      // They are left unset when no fix exists.
      photosMetaData.setLatitude(currentLocation.getLatitude() + "");
      photosMetaData.setLongitude(currentLocation.getLongitude() + "");
    }
    photosMetaData.setPinned(viewHolder.pinnedView.isChecked());

    return photosMetaData;
  }

  private void startDataLoading(long loadingPhotoMetaDataId) {
    dataLoader = new DataLoader(loadingPhotoMetaDataId);
    dataLoader.execute();
  }

  private void startDataLoading() {
    dataLoader = new DataLoader();
    dataLoader.execute();
  }

  /**
   * Copies the results into the fragment's own LoadedData, which other methods read. The tag
   * adapter is filled before showPhotos so that the views it sets up are ready before the pager
   * appears.
   */
  private void onDataLoaded(LoadedData newData) {
    loadedData.tags = newData.tags;
    loadedData.loadedPhotoMetaData = newData.loadedPhotoMetaData;
    loadedData.photoDocument = newData.photoDocument;

    setUpTagButtonsAdapter();
    setUpComment();
    setUpPinned();

    if (isRestrictedToEditLoadedMetaData) {
      disabledViews();
    }

    showPhotos();

    // A stored document with an error message shows that message and locks the pinned checkbox.
    if (newData.photoDocument != null &&
        !Utils.isStringEmpty(newData.photoDocument.getErrorMessage())) {
      viewHolder.errorMessageContainer.setVisibility(View.VISIBLE);
      viewHolder.errorMessage.setText(newData.photoDocument.getErrorMessage());
      viewHolder.pinnedView.setEnabled(false);
    }
  }

  /**
   * Used only in edit-blocked mode. The adapter is notified so the tag buttons are redrawn
   * disabled.
   */
  private void disabledViews() {
    viewHolder.addTagBtn.setEnabled(false);
    viewHolder.note.setEnabled(false);
    photosPagerAdapter.setEditable(false);
    tagButtonsAdapter.setEnabled(false);
    tagButtonsAdapter.notifyDataSetChanged();
  }

  private void setUpTagButtonsAdapter() {
    tagButtonsAdapter.setOnCheckingMoreButtonsThanAvailableListener(this);

    // The tag limit applies only when tags can be changed.
    if (isRestrictedToEditLoadedMetaData) {
      tagButtonsAdapter.setViewType(1);
    } else {
      tagButtonsAdapter.setViewType(0);
      tagButtonsAdapter.setMaxEnabledButtonsLimit(getSettings().getMaxPhotoTags());
    }

    // Button names are the loaded tags followed by this session's new tags.
    tagButtonsAdapter.setButtonNames(loadedData.tags);
    tagButtonsAdapter.addButtonNames(newTags);

    // Saved checked names take priority over the stored record's tags, so the user's changes
    // survive recreation.
    if (savedInstanceState != null) {
      tagButtonsAdapter.setEnabledToggleButtonNames(
          savedInstanceState.getStringArrayList(SAVED_ARG_CHECKED_TAG_NAMES));

    } else if (loadedData.loadedPhotoMetaData != null && !Utils
        .isCollectionEmpty(loadedData.loadedPhotoMetaData.getTags())) {
      tagButtonsAdapter.setEnabledToggleButtonNames(loadedData.loadedPhotoMetaData.getTags());
    }

    tagButtonsAdapter.notifyDataSetChanged();
  }

  private void setUpComment() {
    // The note is shown when the stored record has one, hidden when a read-only record has none,
    // and otherwise left as set by the layout.
    if (loadedData.loadedPhotoMetaData != null && !Utils
        .isStringEmpty(loadedData.loadedPhotoMetaData.getNote())) {
      viewHolder.note.setText(loadedData.loadedPhotoMetaData.getNote());
      viewHolder.note.setVisibility(View.VISIBLE);
    } else if (isRestrictedToEditLoadedMetaData) {
      viewHolder.note.setVisibility(View.GONE);
    }
  }

  private void setUpPinned() {
    // The change listener is cleared before setChecked, so setting the value in code fires no
    // callback.
    this.viewHolder.pinnedView.setOnCheckedChangeListener(null);
    if (loadedData.loadedPhotoMetaData != null) {
      viewHolder.pinnedView.setChecked(loadedData.loadedPhotoMetaData.isPinned());
    }

    // Runs after the stored value, so a value saved before recreation wins.
    if (savedInstanceState != null) {
      viewHolder.pinnedView.setChecked(savedInstanceState.getBoolean(SAVED_ARG_REMINDER));
    }

    // A document still in the SENDING state cannot have its pinned flag changed.
    if (loadedData.photoDocument != null &&
        loadedData.photoDocument.getDocumentState() == Order.State.SENDING) {
      viewHolder.pinnedView.setEnabled(false);
    }
  }

  private InputDialog tagInputDialog;

  private void onAddTagButtonClicked() {

    // The instance is kept in a field so that onPause can dismiss it.
    tagInputDialog = new InputDialog();

    Bundle args = new Bundle();
    args.putString("hint", getString(R.string.new_tag));
    args.putString("pos_btn_name", getString(R.string.ok));
    tagInputDialog.setArguments(args);
    tagInputDialog.setOnInputDialogConfirmListener(this);

    tagInputDialog.show(getActivity().getFragmentManager(), "inputTag dialod");
  }

  private void onNewTagValidated(String newTagText) {

    this.newTags.add(newTagText);

    int maxEnabledTags = getSettings().getMaxPhotoTags();
    // A negative limit from settings is treated as no limit.
    if (maxEnabledTags < 0) {
      maxEnabledTags = Integer.MAX_VALUE;
    }

    // Example: with a limit of 3 and two tags checked, 2 + 1 <= 3, so the new tag starts checked;
    // with three tags checked, 4 > 3, so it is added unchecked and the toast names the limit.
    if (tagButtonsAdapter.getEnabledToggleButtonNames().size() + 1 <= maxEnabledTags) {
      tagButtonsAdapter.addEnabledToggleButtonNames(newTagText);

    } else {
      tagButtonsAdapter.addDisabledToggleButtonNames(newTagText);
      Toast.makeText(getActivity(), getString(R.string.cant_check_more_tags, maxEnabledTags),
          Toast.LENGTH_SHORT).show();
    }

    invalidateTagButtonsAdapter();
  }

  private void invalidateTagButtonsAdapter() {

    // Rebuilds the full name list each time; loaded tags can be null when the load has not
    // finished, so they are skipped in that case.
    List<String> buttonNames = new ArrayList<>();
    if (!Utils.isCollectionEmpty(loadedData.tags)) {
      buttonNames.addAll(loadedData.tags);
    }
    buttonNames.addAll(newTags);

    tagButtonsAdapter.setButtonNames(buttonNames);
    tagButtonsAdapter.notifyDataSetChanged();
  }

  private boolean validateNewTag(EditText newTagEditText) {
    // Whitespace is collapsed and trimmed before the checks, so "a  b" and "a b" count as the same
    // tag.
    String tagName = newTagEditText.getText().toString().replaceAll("\\s+", " ").trim();

    if (Utils.isStringEmpty(tagName)) {
      newTagEditText.setError(getString(R.string.field_cannot_be_empty));
      return false;
    }

    // Commas are rejected in tag names.
    if (tagName.contains(",")) {
      newTagEditText.setError(getString(R.string.tag_cant_contain_character));
      return false;
    }

    if (isTagAlreadyExists(tagName)) {
      newTagEditText.setError(getString(R.string.already_exists));
      return false;
    }

    return true;
  }

  private boolean isTagAlreadyExists(String tagName) {
    // The comparison ignores case, so "Red" matches an existing "red", both among loaded tags and
    // among this session's new tags.
    boolean isExistsInLoaded = loadedData.tags != null && CollectionUtils
        .isListContainsIgnoreCase(loadedData.tags, tagName);
    boolean isExistsInNew = CollectionUtils.isListContainsIgnoreCase(newTags, tagName);

    return isExistsInLoaded || isExistsInNew;
  }

  private void removePhoto(String imageLocation) {
    if (Utils.isStringEmpty(imageLocation)) {
      return;
    }

    File photoFile = new File(imageLocation);
    if (photoFile.exists()) {
      photoFile.delete();
    }
  }

  /**
   * Any earlier dialog under the same tag is dismissed first, so only one is shown. It is made
   * non-cancelable, so the user waits for the update.
   */
  private void showProgressDialog() {
    ProgressDialogFragment fragment =
        (ProgressDialogFragment) getFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
    if (fragment != null) {
      fragment.dismissAllowingStateLoss();
    }

    Bundle args = new Bundle();
    args.putString("message", getString(R.string.updating));

    ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
    progressDialogFragment.setArguments(args);
    progressDialogFragment.setCancelable(false);

    progressDialogFragment.show(getFragmentManager(), PROGRESS_DIALOG_TAG);
  }

  private void dismissProgressDialog() {
    ProgressDialogFragment fragment =
        (ProgressDialogFragment) getFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
    if (fragment != null) {
      fragment.dismissAllowingStateLoss();
    }
  }

  /**
   * Clearing the field stops onPause from putting the finished task back into the restorer. The
   * result carries no data; completing it simply closes the screen with RESULT_OK.
   */
  private void onPhotoUpdated(UpdatePhotoTaskResult result) {
    updatePhotoTask = null;

    dismissProgressDialog();
    getActivity().setResult(Activity.RESULT_OK);
    getActivity().finish();
  }

  /**
   * Holds the screen's views so they are looked up once in prepare.
   */
  public static class ViewHolder {

    public ViewPager photoPagerView;

    public ScrollView contentView;
    public FlowLayout tagsContainer;
    public AdvancedButton addTagBtn;
    public View addPhotoButton;
    public View takeNewPhotoMessage;
    public EditText note;
    public CheckBox pinnedView;
    public ProgressBar progressBar;
    TextView errorMessage;

    View errorMessageContainer;

    /**
     * Every view id must exist in fragment_photo_comment; the fields stay null until this runs.
     */
    private void prepare(View view) {
      contentView = view.findViewById(R.id.ll_content);
      tagsContainer = view.findViewById(R.id.fl_tags_container);
      addTagBtn = view.findViewById(R.id.abtn_add_tag);
      note = view.findViewById(R.id.et_note);
      progressBar = view.findViewById(R.id.pb_progress);
      photoPagerView = view.findViewById(R.id.pager);
      addPhotoButton = view.findViewById(R.id.add_photo);
      takeNewPhotoMessage = view.findViewById(R.id.tv_take_new_photo);
      pinnedView = view.findViewById(R.id.pinned);
      errorMessageContainer = view.findViewById(R.id.error_message_container);
      errorMessage = view.findViewById(R.id.tv_error_message);
    }
  }

  /**
   * mode 1 opens the image full-screen and mode 2 deletes it; both are handled in the fragment's
   * listener.
   */
  public interface OnPhotoImageButtonClickListener {
    void onPhotoImageButtonClicked(int imagePosition, int mode);
  }

  /**
   * One PhotoFragment page per path. Pages call back into the listener with their position.
   */
  private static class PhotosPagerAdapter extends FragmentPagerAdapter {

    private final List<String> imageLocations = new ArrayList<>();
    private OnPhotoImageButtonClickListener onPhotoImageButtonClickListener;
    private boolean editable;

    public PhotosPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    /**
     * The listener captures this page's position. Pages are rebuilt after every list change, so
     * that the captured position stays valid.
     */
    @Override
    public Fragment getItem(int position) {
      MLog.d(LOG_TAG, "imgFragmentCreated");
      Bundle fragArgs = new Bundle();
      fragArgs.putString("img_location", imageLocations.get(position));
      // The delete button is shown on a page only when the adapter is editable.
      fragArgs.putBoolean("del_btn", editable);
      PhotoFragment photoFragment = new PhotoFragment();
      photoFragment.setArguments(fragArgs);
      photoFragment.setOnPhotoFragmentButtonClickListener(
          new PhotoFragment.OnPhotoFragmentButtonClickListener() {
            @Override
            public void onPhotoFragmentButtonClicked(int mode) {
              if (null != onPhotoImageButtonClickListener) {
                onPhotoImageButtonClickListener.onPhotoImageButtonClicked(position, mode);
              }
            }
          });
      return photoFragment;
    }

    @Override
    public int getCount() {
      return imageLocations.size();
    }

    /**
     * Finds pages already held by the FragmentManager by their pager tag and rebinds their
     * listener with the matching position. Pages not found are created later by getItem with a
     * listener already set.
     */
    public void refreshFragmentListeners(int viewPagerId, FragmentManager fragmentManager) {
      for (int i = 0; i < getCount(); i++) {
        String fragmentTag = ViewUtils.getPagerAdapterPageFragmentTag(viewPagerId, i);
        PhotoFragment photoFragment = (PhotoFragment) fragmentManager.findFragmentByTag(fragmentTag);
        if (photoFragment == null) {
          continue;
        }

        final int position = i;
        photoFragment.setOnPhotoFragmentButtonClickListener(
            new PhotoFragment.OnPhotoFragmentButtonClickListener() {
              @Override
              public void onPhotoFragmentButtonClicked(int mode) {
                if (null != onPhotoImageButtonClickListener) {
                  onPhotoImageButtonClickListener.onPhotoImageButtonClicked(position, mode);
                }
              }
            });
      }
    }

    public void setOnPhotoImageButtonClickListener(
        OnPhotoImageButtonClickListener onPhotoImageButtonClickListener) {
      this.onPhotoImageButtonClickListener = onPhotoImageButtonClickListener;
    }

    public void setImageLocations(List<String> imageLocations) {
      this.imageLocations.clear();
      this.imageLocations.addAll(imageLocations);
    }

    public void setEditable(boolean isEditable) {
      editable = isEditable;
    }

    /**
     * POSITION_NONE makes the ViewPager drop and rebuild every page on notifyDataSetChanged,
     * instead of keeping pages with old paths.
     */
    @Override
    public int getItemPosition(Object object) {
      return POSITION_NONE;
    }
  }

  /**
   * Loads tag names and, for a non-zero id, the stored record and its document. Results come back
   * on the UI thread in onPostExecute; a cancelled load only ends the progress view.
   */
  private class DataLoader extends AsyncTask<Void, Void, LoadedData> {

    private final long photoMetaDataId;
    /**
     * These values are read once, when the loader is constructed on the UI thread, so
     * doInBackground does not touch fragment fields or arguments.
     */
    private final ProgressViewChangingManager progressViewChangingManager =
        PhotoCommentFragment.this.progressViewChangingManager;
    private final ObjectManager objectManager = getObjectManager();
    private final boolean isRestrictedToEditLoadedMetaData =
        PhotoCommentFragment.this.isRestrictedToEditLoadedMetaData;
    private final String group = getArguments().getString(ARG_GROUP);
    private final String activityId = getArguments().getString(ARG_ACTIVITY_ID);

    public DataLoader(long photoMetaDataId) {
      this.photoMetaDataId = photoMetaDataId;
    }

    public DataLoader() {
      this(0);
    }

    @Override
    protected void onPreExecute() {
      progressViewChangingManager.startProgress();
    }

    @Override
    protected LoadedData doInBackground(Void... params) {

      // The no-argument constructor passes 0, which skips reading a stored record.
      boolean didLoadPhotoMetaData = photoMetaDataId != 0;

      LoadedData loadedData = new LoadedData();

      if (didLoadPhotoMetaData) {
        loadedData.loadedPhotoMetaData = objectManager.getHelper().getPhotoMetaDataDao()
            .readPhotoMetaData(photoMetaDataId);

        // A missing record is logged and reported; the document stays null and the tags fall back
        // below.
        if (loadedData.loadedPhotoMetaData == null) {
          Log.e(LOG_TAG, "PhotoMetaData is not founded");
          CrashReporter.sendException(new NullPointerException("PhotoMetaData is not fouded"));

        } else {
          loadedData.photoDocument = objectManager.getHelper().getClientPhotoDocumentDao()
              .readClientPhotoDocumentByPhotoId(loadedData.loadedPhotoMetaData.getImageId());
        }
      }

      // Read-only mode offers only the record's own tags, or an empty list if the record is
      // missing. Editable mode offers all stored tags for the group and activity.
      if (isRestrictedToEditLoadedMetaData) {
        loadedData.tags = loadedData.loadedPhotoMetaData != null
            ? loadedData.loadedPhotoMetaData.getTags() : new ArrayList<String>();

      } else {
        loadedData.tags = objectManager.getHelper().getTagsDao().readTags(group, activityId);
      }

      return loadedData;
    }

    @Override
    protected void onPostExecute(LoadedData newData) {
      progressViewChangingManager.endProgress();
      onDataLoaded(newData);
    }

    /**
     * AsyncTask calls onCancelled instead of onPostExecute after cancel, so the views are not
     * filled by a cancelled load.
     */
    @Override
    protected void onCancelled() {
      progressViewChangingManager.endProgress();
    }
  }

  /**
   * Carries loader results; all three fields are null until onDataLoaded copies them from a
   * finished load.
   */
  private class LoadedData {

    private List<String> tags;
    private PhotosMetaData loadedPhotoMetaData;
    private ClientPhotoDocument photoDocument;
  }

  /**
   * Writes a changed pinned flag to the local database and queues an UpdatePhotoInApi job. It
   * survives recreation through the instance restorer. The fragment field is null while paused, so
   * the result is delivered by onResume through getResult.
   */
  private class UpdatePhotoTask extends AsyncTask<Void, Void, UpdatePhotoTaskResult> {

    private final SalesApplication application;
    private final String documentId;
    private final String salesPointId;
    private final boolean pinned;
    private PhotoCommentFragment fragment;
    /**
     * Kept so that a fragment attached after completion can still read it.
     */
    private UpdatePhotoTaskResult result;

    public UpdatePhotoTask(SalesApplication application, String documentId, String salesPointId,
        boolean pinned) {

      this.application = application;
      this.documentId = documentId;
      this.salesPointId = salesPointId;
      this.pinned = pinned;
    }

    public void setFragment(PhotoCommentFragment fragment) {
      this.fragment = fragment;
    }

    public UpdatePhotoTaskResult getResult() {
      return result;
    }

    @Override
    protected UpdatePhotoTaskResult doInBackground(Void... params) {
      UpdatePhotoTaskResult taskResult = new UpdatePhotoTaskResult();

      // Reads the image id from the enclosing fragment's loadedData, which holds a stored record
      // when the update starts from onLeaving.
      application.getObjectManager().getHelper().getPhotoMetaDataDao()
          .updatePinned(loadedData.loadedPhotoMetaData.getImageId(), pinned);

      // The document detail row's "pinned" column is updated with the converted boolean, so the
      // local document matches the metadata.
      application.getObjectManager().getHelper().getDocumentDetailsDao().updateColumnValue(
          documentId, "pinned",
          "" + ObjectConverter.booleanToInt(pinned));

      // Recomputes reminder state for the one sales point from the arguments.
      application.getObjectManager().getHelper().getDocumentDetailsDao()
          .findAndSetSalesPointsWithReminders(CollectionUtils.getList(new String[]{salesPointId}));

      application.getOrdinaryJobManager().addJob(new UpdatePhotoInApi(documentId, pinned));

      return taskResult;
    }

    @Override
    protected void onPostExecute(UpdatePhotoTaskResult taskResult) {
      // Stored before the callback so that, if the fragment is detached now, onResume can still
      // deliver it.
      this.result = taskResult;

      if (fragment != null) {
        fragment.onPhotoUpdated(taskResult);
      }
    }
  }

  /**
   * Has no fields; it only marks a completed update.
   */
  private static class UpdatePhotoTaskResult {

  }

}
