/*
 * Provides a photo field that takes pictures through PhotoTakingActivity, shows their file paths
 * in a view pager and reports the paths as its result. The constructor first reads a pending
 * activity result: a returned photo is added to the list, and a cancelled or failed one has its
 * file deleted. refreshView then rebuilds the pager adapter from photoImgLocations, and it runs
 * again after every enable change and removal. The pager's buttons either open a photo in
 * ImageViewActivity or delete it from disk and from the list.
 */
package net.jalraro.eorder2.survey.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.ImageViewActivity;
import net.jalraro.eorder2.activity.PhotoTakingActivity;
import net.jalraro.eorder2.data.survey.BasicFieldResult;
import net.jalraro.eorder2.data.survey.FieldResult;
import net.jalraro.eorder2.exception.ExternalStorageNotAvailableException;
import net.jalraro.eorder2.misc.ActivityResultData;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.ui.adapter.PhotosPagerAdapter;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ViewUtils;

public class PhotoFormItem extends BaseFormItem<List<String>> implements View.OnClickListener {
    /**
     * Folder name passed to getExternalFilesDir, so photos live under the app's external files
     * directory.
     */
    public final static String SURVEY_PHOTO_FOLDER = "pictures//survey/";
    private final static String LOG_TAG = PhotoFormItem.class.getSimpleName();

    private final int PHOTO_ACTIVITY_ID;
    private View takePhotoBtn;
    private ViewPager imagesViewPager;
    private PhotosPagerAdapter photosPagerAdapter;
    private List<String> photoImgLocations;
    private View noPhotoView;
    private ActivityResultData activityResultData;

    private Fragment fragment;
    private Activity activity;

    public PhotoFormItem(int downstreamId, Fragment fragment, ViewGroup root, View takePhotoBtn,
                         ViewPager imagesViewPager, View noPhotoView,
                         List<String> photoImgLocations, ActivityResultData resultData) {
        super(downstreamId, root);

        // Field id 3 gives request code 9882, so fields with distinct ids expect distinct result
        // codes and ignore each other's results.
        this.PHOTO_ACTIVITY_ID = 9879 + downstreamId;

        this.fragment = fragment;
        this.activity = fragment.getActivity();

        this.takePhotoBtn = takePhotoBtn;
        this.imagesViewPager = imagesViewPager;
        this.photoImgLocations = photoImgLocations;
        this.noPhotoView = noPhotoView;

        // A null list is replaced with a mutable one so that add and remove work. A list passed in
        // is kept by reference and changed in place.
        if (this.photoImgLocations == null) {
            this.photoImgLocations = new ArrayList<>(1);
        }

        this.activityResultData = resultData;
        // Runs before refreshView so that a photo just returned appears in the first drawing of
        // the pager.
        readActivityResultData();

        registerListeners();
        refreshView();
    }

    private void readActivityResultData() {
        if (activityResultData == null) {
            return;
        }

        // Results for other request codes, or results that carry no intent, are ignored.
        if (activityResultData.requestCode != PHOTO_ACTIVITY_ID) {
            return;
        }

        if (activityResultData.data == null) {
            return;
        }

        // Expects the returned intent to carry the path under the same extra key that was used
        // when the camera screen was launched.
        String photoImgLocation = activityResultData.data.getStringExtra("img_location");

        if (activityResultData.resultCode == Activity.RESULT_OK) {
            photoImgLocations.add(photoImgLocation);
        } else {
            // in all other cases (cancelled or failed) remove the file
            FileUtils.removeFile(photoImgLocation);
        }
    }

    @Override
    public FieldResult<List<String>> getResult() {
        // A null or empty list gives a result with no value. Otherwise the result wraps this live
        // list, not a copy.
        if (Utils.isCollectionEmpty(photoImgLocations)) {
            return new BasicFieldResult<>();
        }
        return new BasicFieldResult<>(photoImgLocations);
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while the item is disabled, which adds to the button's own disabled
        // state.
        if (!isEnabled()) {
            return;
        }

        if (v.equals(takePhotoBtn)) {
            onTakePhotoButtonClicked();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        takePhotoBtn.setClickable(enabled);
        takePhotoBtn.setEnabled(enabled);

        // Rebuilds the pager so that the adapter's editable flag and the take-photo button's
        // visibility follow the new state.
        refreshView();
    }

    /*
    Private methods
     */

    private void registerListeners() {
        takePhotoBtn.setOnClickListener(this);
    }

    private void refreshView() {
        // give the pager a new id on every refresh
        imagesViewPager.setId(ViewUtils.generateViewId());

        // The previous adapter is disposed before its replacement is created.
        if (photosPagerAdapter != null) {
            photosPagerAdapter.dispose();
        }

        photosPagerAdapter = new PhotosPagerAdapter(fragment.getFragmentManager());
        photosPagerAdapter.setEditable(isEnabled());

        photosPagerAdapter.setImageLocations(photoImgLocations);
        // The no-photo view is visible only while the list is empty.
        ViewUtils.setVisibility(noPhotoView, CollectionUtils.isEmpty(photoImgLocations));
        photosPagerAdapter.setOnPhotoImageButtonClickListener(onPhotoImageButtonClickListener);

        // Receives the id that was just generated above and the fragment manager, before the
        // adapter is attached to the pager.
        photosPagerAdapter.refreshFragmentListeners(imagesViewPager.getId(), fragment.getFragmentManager());
        imagesViewPager.setAdapter(photosPagerAdapter);
        photosPagerAdapter.notifyDataSetChanged();

        // The take-photo button is hidden entirely while the item is disabled.
        ViewUtils.setVisibility(takePhotoBtn, isEnabled());
    }

    private void onTakePhotoButtonClicked() {
        // Checks only that some app handles ACTION_IMAGE_CAPTURE, although the screen actually
        // launched is PhotoTakingActivity. Without a handler, the click only logs.
        if (isCameraAppExists(activity)) {
            IntercomUtils.Event.startedTakingFormFillingPicture();
            Intent intent = new Intent(activity, PhotoTakingActivity.class);

            // createImageFile can throw ExternalStorageNotAvailableException. Because nothing
            // catches it here, it is unchecked and propagates out of the click handler.
            intent.putExtra("img_location", createImageFile().getAbsolutePath());
            // Starting through the fragment delivers the result to the fragment with this field's
            // request code.
            fragment.startActivityForResult(intent, PHOTO_ACTIVITY_ID);
        } else {
            MLog.d(LOG_TAG, "not able to take picture");
        }
    }

    private File createImageFile() throws ExternalStorageNotAvailableException {
        // getExternalFilesDir returns null when shared storage is unavailable, and otherwise
        // returns the folder, creating it if needed.
        File dir = activity.getExternalFilesDir(SURVEY_PHOTO_FOLDER);
        if (dir == null) {
            throw new ExternalStorageNotAvailableException();
        }

        // File name made of the user id and the current time
        String imageFileName = makeUniqueImageName();
        return new File(dir, imageFileName + ".jpg");
    }

    /**
     * User 42 at millisecond 5000 gives "42_5000" and the file "42_5000.jpg". Two shots by the
     * same user within the same millisecond would get the same name.
     */
    private String makeUniqueImageName() {
        String imageFileName = getUserId() + "";
        imageFileName += "_";
        Date timeStamp = new Date();
        imageFileName += timeStamp.getTime();

        return imageFileName;
    }

    private int getUserId() {
        // The cast requires the application context to be a SalesApplication.
        return ((SalesApplication) activity.getApplicationContext()).getSettings().
                getLogInPrefs().getUserId();
    }

    /*
    static util methods
     */

    public static boolean isCameraAppExists(Context context) {
        // resolveActivity returns null when no installed activity accepts the capture intent.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        return takePictureIntent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * imgPosition indexes photoImgLocations, and any button position other than the two handled
     * ones is ignored.
     */
    PhotosPagerAdapter.OnPhotoImageButtonClickListener onPhotoImageButtonClickListener = new PhotosPagerAdapter.OnPhotoImageButtonClickListener() {
        @Override
        public void onPhotoImageButtonClicked(final int imgPosition, int buttonPosition) {
            // 1 opens the photo, 2 removes it
            switch (buttonPosition) {
                case 1:
                    Intent intent = new Intent(activity, ImageViewActivity.class);
                    intent.putExtra("img_location", photoImgLocations.get(imgPosition));
                    activity.startActivity(intent);
                    break;
                case 2:
                    removePhotoImage(imgPosition);
                    break;
            }
        }
    };

    /**
     * The path is read before the entry is removed, and remove(int) removes by index. The pager is
     * then rebuilt so that positions match the shortened list.
     */
    private void removePhotoImage(int imgPosition) {
        FileUtils.removeFile(photoImgLocations.get(imgPosition));
        photoImgLocations.remove(imgPosition);
        refreshView();
    }
}
