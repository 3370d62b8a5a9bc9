/*
 * Opens the scan library's ScanActivity from a fragment. On a matching OK result, it copies the
 * scanned image into the app's external files folder under a unique name, deletes the original and
 * passes the new path to the listener. The caller must forward the fragment's onActivityResult
 * here, and requestCode ties the launch to its result.
 */
package net.jalraro.eorder2.misc;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.scanlibrary.ScanActivity;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.exception.ExternalStorageNotAvailableException;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.Utils;

public class DocumentPhotoTaker {
    private Fragment fragment;

    /**
     * Resolved through getExternalFilesDir, so it lives under the app's own external folder.
     */
    public static final String TEMP_PHOTO_FOLDER = "pictures//docs/";
    /**
     * Change it with setRequestCode before takeDocumentPhoto, so the result is matched.
     */
    public static final int DEFAULT_REQUEST_CODE = 8711;

    private OnDocumentPhotoTakenListener onDocumentPhotoTakenListener;
    private int requestCode = DEFAULT_REQUEST_CODE;

    public DocumentPhotoTaker(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setOnDocumentPhotoTakenListener(OnDocumentPhotoTakenListener onDocumentPhotoTakenListener) {
        this.onDocumentPhotoTakenListener = onDocumentPhotoTakenListener;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * Needs the fragment attached to an activity; the extras set the scanner's action bar colour,
     * title, icon and language.
     */
    public void takeDocumentPhoto() {
        SalesApplication application = (SalesApplication) fragment.getActivity().getApplicationContext();

        Intent intent = new Intent(fragment.getActivity(), ScanActivity.class);
        intent.putExtra("ab_color", R.color.green_idle);
        intent.putExtra("title", fragment.getString(R.string.document_scanner));
        intent.putExtra("title_img_res", R.drawable.ic_crop_white_24dp);
        intent.putExtra("language", Utils.getCorrectLanguage(application));
        fragment.startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) throws ExternalStorageNotAvailableException {
        // Other request codes and cancelled results are ignored, so several takers can share one
        // callback if their codes differ.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {

            String imgPath = data.getExtras().getString("imgPath");
            File capturedFile = new File(imgPath);

            // Without a listener, the scanned file is left where the scanner wrote it.
            if (onDocumentPhotoTakenListener != null) {
                try {
                    File path = fragment.getActivity().getExternalFilesDir(TEMP_PHOTO_FOLDER);
                    // A null folder means external storage is unavailable, and that exception
                    // reaches the caller. An IOException from the copy is only printed, and the
                    // listener is not called.
                    if (path == null) {
                        throw new ExternalStorageNotAvailableException();
                    } else {
                        File persistentPictureFile = new File(path, makeUniqueImageName() + ".jpg");
                        // Copying before deleting keeps the original if the copy fails.
                        FileUtils.copy(capturedFile, persistentPictureFile);
                        FileUtils.removeFile(imgPath);

                        onDocumentPhotoTakenListener.onDocumentPhotoTaken(persistentPictureFile.getAbsolutePath());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                MLog.w(this, "OnDocumentPhotoTakenListener is not set for");
            }
        }
    }

    /**
     * A random int and the current time in milliseconds, joined by an underscore.
     */
    private String makeUniqueImageName() {
        return randInt() + "_" + new Date().getTime();
    }

    private static int randInt() {
        return (int)(Math.random() * -Integer.MIN_VALUE) + 0;
    }

    public interface OnDocumentPhotoTakenListener {
        void onDocumentPhotoTaken(String photoPath);
    }
}
