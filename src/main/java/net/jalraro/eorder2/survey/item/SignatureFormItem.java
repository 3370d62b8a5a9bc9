/*
 * A survey form field whose value is the file path of a captured signature image. The constructor
 * wires the buttons and image view to this item. It then reads any pending activity result, so
 * that a signature returned from the drawing screen replaces the stored path before the view is
 * shown. Adding a signature launches the signature screen with a freshly generated target path and
 * a request code derived from the item id. The result is only read in the constructor, so it
 * reaches an item only when that item is built with an ActivityResultData. Clearing deletes the
 * file and resets the path, and refreshView picks the visible widgets from the path and the
 * enabled state.
 */
package net.jalraro.eorder2.survey.item;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Date;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.ImageViewActivity;
import net.jalraro.eorder2.activity.SignatureActivity;
import net.jalraro.eorder2.data.survey.BasicFieldResult;
import net.jalraro.eorder2.data.survey.FieldResult;
import net.jalraro.eorder2.exception.ExternalStorageNotAvailableException;
import net.jalraro.eorder2.misc.ActivityResultData;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.Utils;

public class SignatureFormItem extends BaseFormItem<String> implements View.OnClickListener, View.OnLongClickListener {

    private Fragment fragment;
    private Activity activity;


    private View clearBtn;
    private View addSignatureBtn;
    private TextView noSignatureTextView;
    private ImageView signatureImgView;


    private ActivityResultData activityResultData;

    private final int SIGNATURE_ACTIVITY_ID;

    private String signatureImgLocation;

    public SignatureFormItem(
            int id,
            Fragment fragment,
            ViewGroup rootView,
            View clearBtn,
            View addSignatureBtn,
            TextView noSignatureTextView,
            ImageView signatureImgView,
            String signatureImgLocation,
            ActivityResultData activityResultData
    ) {

        super(id, rootView);

        // Offsetting the form id gives each signature item its own request code, so
        // readActivityResultData can tell its result apart from others; for example, id 3 uses
        // request code 4860.
        this.SIGNATURE_ACTIVITY_ID = id + 4857;

        this.fragment = fragment;
        this.activity = fragment.getActivity();

        this.clearBtn = clearBtn;

        this.addSignatureBtn = addSignatureBtn;
        this.noSignatureTextView = noSignatureTextView;

        this.signatureImgView = signatureImgView;
        this.signatureImgLocation = signatureImgLocation;
        this.activityResultData = activityResultData;

        // This must run before refreshView and showImage, so that a newly returned signature path
        // is the one that gets displayed.
        readActivityResultData();

        registerListeners();

        refreshView();
        showImage();
    }


    private void readActivityResultData() {

        // A result is accepted only when it is non-empty, carries this item's request code and is
        // RESULT_OK; a cancelled capture leaves the previous path untouched.
        if(
                activityResultData != null &&
                        !activityResultData.isEmpty() &&
                        activityResultData.requestCode == SIGNATURE_ACTIVITY_ID &&
                        activityResultData.resultCode == Activity.RESULT_OK
        ) {

            // The older signature file is deleted before its path is overwritten, because once the
            // path is replaced nothing here refers to that file any more.
            if(!Utils.isStringEmpty(this.signatureImgLocation)) {
                removeSignatureImage();
            }

            Intent data = activityResultData.data;

            // The new path is read from the "signature_destination" extra of the returned intent.
            this.signatureImgLocation = data.getStringExtra("signature_destination");

        }

    }

    @Override
    public FieldResult<String> getResult() {


        // The result is the raw path string, which is null after clearing or when no signature was
        // ever set.
        return new BasicFieldResult<>(
                this.signatureImgLocation
        );

    }

    @Override
    public void onClick(View v) {

        // Clear is handled whatever the enabled state; when disabled, a tap on the image only
        // opens the viewer, and when enabled the image acts like the add button and replaces the
        // signature.
        if(v.equals(clearBtn)) {

            onClearButtonClicked();

        } else if(!isEnabled()) {

            if(v.equals(signatureImgView)) {
                onViewImageClicked();
            }

        } else if(v.equals(addSignatureBtn) || v.equals(signatureImgView)) {

            onAddSignatureButtonClicked();

        }

    }

    @Override
    public boolean onLongClick(View v) {

        // A long press on the image opens the viewer in both the enabled and the disabled state.
        if(v.equals(signatureImgView)) {

            onViewImageClicked();

            return true;

        }

        return false;

    }

    @Override
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);

        // Only the add button is also visually disabled; the other views just stop taking taps,
        // and refreshView hides the clear button while disabled.
        this.clearBtn.setClickable(enabled);

        this.addSignatureBtn.setClickable(enabled);
        this.addSignatureBtn.setEnabled(enabled);

        this.signatureImgView.setClickable(enabled);

        refreshView();

    }

    private void registerListeners() {

        this.clearBtn.setOnClickListener(this);
        this.addSignatureBtn.setOnClickListener(this);
        this.signatureImgView.setOnClickListener(this);
        this.signatureImgView.setOnLongClickListener(this);

    }

    private void refreshView() {

        // There are two states: without a path, the add button and placeholder text are shown;
        // with a path, the image is shown, and the clear button appears only while enabled.
        if(Utils.isStringEmpty(signatureImgLocation)) {

            clearBtn.setVisibility(View.GONE);

            addSignatureBtn.setVisibility(View.VISIBLE);
            noSignatureTextView.setVisibility(View.VISIBLE);

            signatureImgView.setVisibility(View.GONE);

        } else {

            if(isEnabled()) {
                clearBtn.setVisibility(View.VISIBLE);
            } else {
                clearBtn.setVisibility(View.GONE);
            }

            addSignatureBtn.setVisibility(View.GONE);
            noSignatureTextView.setVisibility(View.GONE);

            signatureImgView.setVisibility(View.VISIBLE);

        }


    }

    private void onAddSignatureButtonClicked() {

        try {

            final Intent intent = new Intent(
                    activity,
                    SignatureActivity.class
            );

            intent.putExtra(
                    "sig_destination",
                    generateSignatureFullFilePath()
            );

            this.fragment.startActivityForResult(
                    intent,
                    this.SIGNATURE_ACTIVITY_ID
            );

        } catch (ExternalStorageNotAvailableException e) {

            Toast.makeText(
                    this.activity,
                    R.string.storage_not_available,
                    Toast.LENGTH_LONG
            ).show();

        }

    }

    private String generateSignatureFullFilePath() throws ExternalStorageNotAvailableException {

        File externalFilesDir = this.activity.getExternalFilesDir(
                "signatures"
        );

        if(externalFilesDir == null) {
            throw new ExternalStorageNotAvailableException();
        }

        // The name joins the logged-in user id and the current epoch milliseconds, for example
        // user 12 gives ".../12_<millis>.png", so each capture gets its own file.
        return externalFilesDir.getAbsolutePath() +
                "/" +
                getUserId() +
                "_" +
                (new Date().getTime()) +
                ".png";

    }

    private int getUserId() {

        // The application context is expected to be SalesApplication; the cast throws for any
        // other application class.
        final SalesApplication app = (SalesApplication) this.activity.getApplicationContext();

        return app
                .getSettings()
                .getLogInPrefs()
                .getUserId();

    }


    private void onClearButtonClicked() {

        // The file is deleted before the path is nulled, because removeSignatureImage needs the
        // path; the drawable is also dropped so the old picture does not linger.
        removeSignatureImage();

        this.signatureImgLocation = null;
        signatureImgView.setImageDrawable(null);

        refreshView();

    }


    private void removeSignatureImage() {

        if(Utils.isStringEmpty(this.signatureImgLocation)) {
            return;
        }

        FileUtils.removeFile(signatureImgLocation);

    }


    private void showImage() {

        if(Utils.isStringEmpty(this.signatureImgLocation)) {
            return;
        }

        final File imgFile = new File(this.signatureImgLocation);

        // An existing local file is loaded as a File; otherwise the string is handed to Picasso
        // unchanged, so it may also be a URI or URL.
        if(imgFile.exists()) {

            Picasso.get()
                    .load(imgFile)
                    .into(signatureImgView);

        } else {

            Picasso.get()
                    .load(this.signatureImgLocation)
                    .into(signatureImgView);

        }

    }


    private void onViewImageClicked() {

        final Intent intent = new Intent(
                this.activity,
                ImageViewActivity.class
        );

        intent.putExtra(
                "img_location",
                this.signatureImgLocation
        );

        this.activity.startActivity(intent);

    }

}
