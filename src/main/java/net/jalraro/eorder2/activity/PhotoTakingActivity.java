package net.jalraro.eorder2.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

import net.jalraro.eorder2.util.Utils;

/**
 * Takes one photo with the device's camera app into the file named by the "img_location" extra
 * and returns that extra with the camera's result (RESULT_OK when a photo was taken).
 */
public class PhotoTakingActivity extends CustomActivity {

    private static final String EXTRA_IMG_LOCATION = "img_location";
    private static final String SAVED_CAMERA_STARTED = "camera_started";
    private static final int REQUEST_CODE_CAMERA = 1;

    private boolean cameraStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            cameraStarted = savedInstanceState.getBoolean(SAVED_CAMERA_STARTED);
        }
        if (!cameraStarted) {
            startCamera();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_CAMERA_STARTED, cameraStarted);
    }

    private void startCamera() {
        String imgLocation = getIntent().getStringExtra(EXTRA_IMG_LOCATION);
        if (Utils.isStringEmpty(imgLocation)) {
            finishWithResult(Activity.RESULT_CANCELED);
            return;
        }
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Utils.provideUriForFile(this, new File(imgLocation)));
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA);
            cameraStarted = true;
        } catch (ActivityNotFoundException e) {
            finishWithResult(Activity.RESULT_CANCELED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CAMERA) {
            finishWithResult(resultCode);
        }
    }

    private void finishWithResult(int resultCode) {
        Intent result = new Intent();
        result.putExtra(EXTRA_IMG_LOCATION, getIntent().getStringExtra(EXTRA_IMG_LOCATION));
        setResult(resultCode, result);
        finish();
    }
}
