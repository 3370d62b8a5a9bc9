/*
 * Launches the device camera app from a fragment, writing to an output file it creates itself, and
 * turns the returned result into a single callback. startTakingPhoto creates a uniquely named .jpg
 * under the app's external files folder, remembers its absolute path and passes its URI to the
 * camera; the fragment must forward its onActivityResult here. On success the listener gets the
 * path, but only after the file is checked to exist; on cancel the prepared file is deleted first.
 * The path and folder go through the bundle methods, since the hosting screen can be recreated
 * while the camera app is in front.
 */
package net.jalraro.eorder2.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.behavior.RestorableInstanceState;
import net.jalraro.eorder2.behavior.SavableInstanceState;
import net.jalraro.eorder2.exception.ExternalStorageNotAvailableException;
import net.jalraro.eorder2.fragment.BaseFragment;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;

/**
 * Utility class which provides basic functionality of taking photos with intents. It handles request and writing
 * of photos to local application directory on external memory.
 *
 */
public class PhotoTaker implements SavableInstanceState, RestorableInstanceState {

	/**
	 * Used by the one-argument constructor; onActivityResult reacts only to results carrying the
	 * code this instance was built with.
	 */
	public static final int DEFAULT_REQUEST_CODE = 2541;
	/**
	 * Default subfolder passed to getExternalFilesDir; setLocalImageFolder replaces it for photos
	 * started later.
	 */
	public static final String TEMP_PHOTO_FOLDER = "pictures//temp/";

	private static final String SAVED_ARG_ABSOLUTE_IMG_PATH = "abs_img_path";
	private static final String SAVED_ARG_LOCAL_IMG_FOLDER = "local_img_folder";

	public static interface OnPhotoActionListener {
		public void onPhotoAction(boolean isPhotoTaken, String absoluteImgPath);
	}

	private final Context context;
	private BaseFragment fragment;
	private final int requestCode;

	/**
	 * Set in createImageFile before the camera starts and cleared on cancel; null until a photo is
	 * started.
	 */
	private String absoluteImagePath;
	private String localImageFolder = TEMP_PHOTO_FOLDER;

	private OnPhotoActionListener onPhotoTakenListener;

	public PhotoTaker(BaseFragment fragment, int requestCode) {
		this.fragment = fragment;
		this.context = fragment.getActivity();
		this.requestCode = requestCode;
	}

	public PhotoTaker(BaseFragment fragment) {
		this(fragment, DEFAULT_REQUEST_CODE);
	}

	public String getAbsoluteImagePath() {
		return absoluteImagePath;
	}

	public void setOnPhotoTakenListener(OnPhotoActionListener onPhotoTakenListener) {
		this.onPhotoTakenListener = onPhotoTakenListener;
	}

	public String getLocalImageFolder() {
		return localImageFolder;
	}

	public void setLocalImageFolder(String localImageFolder) {
		this.localImageFolder = localImageFolder;
	}

	@Override
	public void saveInstanceState(Bundle outState) {
		if (!Utils.isStringEmpty(absoluteImagePath)) {
			outState.putString(SAVED_ARG_ABSOLUTE_IMG_PATH, absoluteImagePath);
		}
		if (!Utils.isStringEmpty(localImageFolder)) {
			outState.putString(SAVED_ARG_LOCAL_IMG_FOLDER, localImageFolder);
		}
	}

	@Override
	public void restoreInstanceState(Bundle savedState) {
		if (savedState == null) {
			return;
		}
		absoluteImagePath = savedState.getString(SAVED_ARG_ABSOLUTE_IMG_PATH);
		localImageFolder = savedState.getString(SAVED_ARG_LOCAL_IMG_FOLDER);
	}

	/**
	 * Does nothing when no camera app resolves the capture intent; createImageFile may throw
	 * before the intent is sent, in which case no camera app opens.
	 */
	public void startTakingPhoto() throws ExternalStorageNotAvailableException {
		// check if there is camera app available
		if (isCameraAppExists()) {
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// create file where to save image
			File photoFile = createImageFile();
			// The camera writes the photo straight into this URI, so the result intent itself is
			// never read later.
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Utils.provideUriForFile(context, photoFile));
			fragment.startActivityForResult(cameraIntent, requestCode);
		}
	}

	/**
	 * Check if camera application exists at the time of call
	 *
	 */
	public boolean isCameraAppExists() {
		return isCameraAppExists(context);
	}

	/**
	 * Check if external storage is in "available" state
	 *
	 */
	public boolean isExternalStorageAvailableToWrite() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are ignored, and result codes other than OK and CANCELED
		// produce no callback.
		if (this.requestCode == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				// Image captured and saved to fileUri specified in the Intent
				fireOnPhotoTakenListener(true);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// remove created photo file if result was canceled
				if (!StringUtils.isEmpty(absoluteImagePath)) {
					// Deletes the prepared file only if it exists, then forgets the path, so the
					// cancel callback below receives null.
					File file = new File(absoluteImagePath);
					if (file.exists()) {
						file.delete();
					}
					absoluteImagePath = null;
				}
				fireOnPhotoTakenListener(false);
			}
		}
	}

	private File createImageFile() throws ExternalStorageNotAvailableException {
		// Returns null when external storage is unavailable, and that null is turned into the
		// checked exception.
		File imgFolder = context.getExternalFilesDir(localImageFolder);
		if (imgFolder == null) {
			throw new ExternalStorageNotAvailableException();
		}
		File imageFile = new File(imgFolder, makeUniqueImageName() + ".jpg");
		// Stored before the camera launches so onActivityResult and saveInstanceState know which
		// file to check or delete.
		this.absoluteImagePath = imageFile.getAbsolutePath();
		return imageFile;
	}

	private String makeUniqueImageName() {
		// Example: user id 42 at clock value 123456789 gives the name 42_123456789, saved as
		// 42_123456789.jpg.
		return getUserId() + "_" + new Date().getTime();
	}

	private String getUserId() {
		// String concatenation turns the user id into text whatever its type.
		return "" + fragment.getSettings().getLogInPrefs().getUserId();
	}

	private void fireOnPhotoTakenListener(boolean taken) {
		// A success result with no recorded path or no file on disk is sent to the crash reporter
		// and shown as a toast, and the listener is not called at all.
		if (taken && (Utils.isStringEmpty(absoluteImagePath) || !FileUtils.isFileExists(absoluteImagePath))) {
			CrashReporter.sendException(new IllegalStateException("After taken photo absolute location is not set or "
					+ "File is not available"));
			Toast.makeText(context, R.string.error_photo_not_saved, Toast.LENGTH_LONG).show();
			return;
		}
		// Without a listener the result is dropped silently.
		if (onPhotoTakenListener != null) {
			onPhotoTakenListener.onPhotoAction(taken, absoluteImagePath);
		}
	}

	/**
	 * Check if camera application exists
	 *
	 */
	public static boolean isCameraAppExists(Context context) {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// resolveActivity returns null when no installed activity handles the capture intent.
		if (cameraIntent.resolveActivity(context.getPackageManager()) == null) {
			return false;
		}
		return true;
	}

    public boolean isExternalStorageAvailable() {
        // getExternalFilesDir returns null when shared storage cannot be used; unlike
        // isExternalStorageAvailableToWrite, this also asks for the configured folder.
        return context.getExternalFilesDir(localImageFolder) != null;
    }
}
