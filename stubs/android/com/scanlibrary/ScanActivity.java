// Stand-in for com.scanlibrary.ScanActivity, the camera document scanner screen of an outside
// library that no registry here serves (a device). Of the extras the app passes it reads only the
// title; it returns the taken picture's path in "imgPath", taking the picture with the device's camera app.
package com.scanlibrary;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Takes a picture of a document with the camera app and returns its file path.
 */
public class ScanActivity extends Activity {

    public static final String EXTRA_TITLE = "title";
    public static final String RESULT_IMG_PATH = "imgPath";

    private static final int REQUEST_CODE_CAMERA = 1;
    private static final String SAVED_IMG_PATH = "img_path";

    private String imgPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra(EXTRA_TITLE)) {
            setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        }
        if (savedInstanceState != null) {
            imgPath = savedInstanceState.getString(SAVED_IMG_PATH);
            return;
        }
        File file = new File(getCacheDir(), "scan_" + System.currentTimeMillis() + ".jpg");
        imgPath = file.getAbsolutePath();
        Uri uri = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                ? Uri.fromFile(file)
                : FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA);
        } catch (ActivityNotFoundException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVED_IMG_PATH, imgPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_CAMERA) {
            return;
        }
        if (resultCode == RESULT_OK && new File(imgPath).exists()) {
            Intent result = new Intent();
            result.putExtra(RESULT_IMG_PATH, imgPath);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
