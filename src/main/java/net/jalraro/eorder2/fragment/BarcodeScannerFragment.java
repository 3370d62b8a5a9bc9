/*
 * Scans a barcode with the camera and returns it to the activity that started the host. The camera
 * and both listeners are started in onResume and released in onPause, so results and toggle
 * changes are handled only while the fragment is resumed. A decoded result goes into an Intent
 * under the two ARG keys, is set as RESULT_OK, and the host activity finishes. The flash toggle is
 * shown only on devices with a camera flash, and its checked state is applied again on each
 * resume.
 */
package net.jalraro.eorder2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import net.jalraro.eorder2.R;

public class BarcodeScannerFragment extends BaseFragment implements ZXingScannerView.ResultHandler, CompoundButton.OnCheckedChangeListener {

    /**
     * Extra keys for the scanned text and its format name in the result Intent.
     */
    public static final String ARG_RESULT_CONTENT = "content";
    public static final String ARG_RESULT_CONTENT_FORMAT = "content_format";
    private final ViewHolder viewHolder = new ViewHolder();
    private Bundle savedInstanceState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ll_frag_barcode_scanner, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewHolder.findViews(view);
        setUpViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerListeners();
        viewHolder.scannerView.startCamera();
        // Called after startCamera so the toggle's current state is applied to the camera that has
        // just started.
        setFlashState(viewHolder.flashBtn.isChecked());
    }

    @Override
    public void handleResult(Result rawResult) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_RESULT_CONTENT, rawResult.getText());
        // The format is sent as the enum's toString name, not as a code.
        bundle.putString(ARG_RESULT_CONTENT_FORMAT, rawResult.getBarcodeFormat().toString());
        Intent intent = new Intent();
        intent.putExtras(bundle);
        // Finishing after setResult delivers the Intent to the activity that started the host for
        // a result.
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listeners are removed before the camera stops, so no result or toggle change reaches a
        // paused fragment.
        unregisterListeners();
        viewHolder.scannerView.stopCamera();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the flash toggle is handled; changes from any other button are ignored.
        if (buttonView.equals(viewHolder.flashBtn)) {
            setFlashState(isChecked);
        }
    }

    private void setUpViews() {
        // Devices without a flash get no toggle, and setFlashState is skipped on them as well.
        if (isFlashLightFeatureAvailable()) {
            viewHolder.flashBtn.setVisibility(View.VISIBLE);
        } else {
            viewHolder.flashBtn.setVisibility(View.GONE);
        }
    }

    private void registerListeners() {
        viewHolder.scannerView.setResultHandler(this);
        viewHolder.flashBtn.setOnCheckedChangeListener(this);
    }

    private void unregisterListeners() {
        viewHolder.scannerView.setResultHandler(null);
        viewHolder.flashBtn.setOnCheckedChangeListener(null);
    }

    private void setFlashState(boolean flashOn) {
        if (isFlashLightFeatureAvailable()) {
            try {
                // Autofocus is turned off while the flash changes and turned back on afterwards.
                viewHolder.scannerView.setAutoFocus(false);
                viewHolder.scannerView.setFlash(flashOn);
                viewHolder.scannerView.setAutoFocus(true);
            } catch (Exception e) {
                // Any exception is logged and swallowed, so a failed flash change leaves the
                // scanner running. Concatenating with an empty string turns a null message into
                // the text null.
                Log.e("eorder", "" + e.getMessage());
                e.printStackTrace();
            }

        }
    }

    private boolean isFlashLightFeatureAvailable() {
        // Asks the system whether the device has a camera flash.
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Caches the scanner view and flash toggle after the layout is inflated.
     */
    private class ViewHolder {

        private ZXingScannerView scannerView;
        private ToggleButton flashBtn;

        private void findViews(View rootView) {
            scannerView = (ZXingScannerView) rootView.findViewById(R.id.zXing_scanner_view);
            flashBtn = (ToggleButton) rootView.findViewById(R.id.tgl_flash);
        }
    }
}
