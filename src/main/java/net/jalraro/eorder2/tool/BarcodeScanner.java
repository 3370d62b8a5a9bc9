/*
 * Launches BarcodeScanningActivity for a result from whichever host it was built with: a platform
 * Activity, a platform Fragment or an AndroidX Fragment. Each public constructor sets exactly one
 * host, and the helpers check the hosts in the order activity, fragment, compat fragment. The host
 * must forward its onActivityResult calls here. Only calls carrying the configured request code
 * are handled: they become SUCCESS with the format and content, or FAIL on cancel, delivered to
 * the registered listener.
 */
package net.jalraro.eorder2.tool;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;

import net.jalraro.eorder2.activity.BarcodeScanningActivity;

public class BarcodeScanner {

    private static final String BARCODE_SCANNER_INTENT = "com.google.zxing.client.android.SCAN";

    /**
     * This is the default; setRequestCode replaces it both for launching the scan and for matching
     * the result.
     */
    public static final int REQUEST_CODE = 852;


    private final Fragment fragment;
    private final androidx.fragment.app.Fragment compFragment;
    private final Activity activity;


    private int requestCode = REQUEST_CODE;


    private OnBarcodeScanningActionChangedListener onBarcodeScanningActionChangedListener;

    private Intent barcodeScannerIntent;


    /**
     * Private so that callers choose one host through the public constructors; the other two
     * references stay null.
     */
    private BarcodeScanner(Fragment fragment, androidx.fragment.app.Fragment compFragment, Activity activity) {
        this.fragment = fragment;
        this.compFragment = compFragment;
        this.activity = activity;
    }

    public BarcodeScanner(Activity activity) {
        this(null, null, activity);
    }

    public BarcodeScanner(Fragment fragment) {
        this(fragment, null, null);
    }

    public BarcodeScanner(androidx.fragment.app.Fragment compFragment) {
        this(null, compFragment, null);
    }


    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public OnBarcodeScanningActionChangedListener getOnBarcodeScanningActionChangedListener() {
        return onBarcodeScanningActionChangedListener;
    }

    public void setOnBarcodeScanningActionChangedListener(OnBarcodeScanningActionChangedListener onBarcodeScanningActionChangedListener) {
        this.onBarcodeScanningActionChangedListener = onBarcodeScanningActionChangedListener;
    }

    private Context getContext() {
        // For a fragment host, its hosting activity supplies the context, which is null while the
        // fragment is not attached.
        return (this.activity != null) ? this.activity : ((this.fragment != null) ? this.fragment.getActivity() : this.compFragment.getActivity());
    }

    private FragmentManager getFragmentManager() {
        return (this.activity != null) ? this.activity.getFragmentManager() : ((this.fragment != null) ? this.fragment.getFragmentManager() : this.compFragment.getActivity().getFragmentManager());
    }


    public void startScanning() {
        // The intent is built once and reused by later scans of the same scanner.
        createBarcodeScannerIntent();
        startActivityForResult(this.barcodeScannerIntent);
    }

    private void startActivityForResult(Intent barcodeScannerIntent) {
        if(this.activity != null) this.activity.startActivityForResult(barcodeScannerIntent, requestCode);
        else if(this.fragment != null) this.fragment.startActivityForResult(barcodeScannerIntent, requestCode);
        else if(this.compFragment != null) this.compFragment.startActivityForResult(barcodeScannerIntent, requestCode);
    }

    private void startActivity(Intent barcodeScannerIntent) {
        if(this.activity != null) this.activity.startActivity(barcodeScannerIntent);
        else if(this.fragment != null) this.fragment.startActivity(barcodeScannerIntent);
        else this.compFragment.startActivity(barcodeScannerIntent);
    }

    private void createBarcodeScannerIntent() {

        if(this.barcodeScannerIntent != null) {
            return;
        }

        this.barcodeScannerIntent = new Intent(
                getContext(),
                BarcodeScanningActivity.class
        );

    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result codes other than RESULT_OK and RESULT_CANCELED fire nothing.
        if (requestCode == this.requestCode) {

            if (resultCode == Activity.RESULT_OK) {

                // The data intent is assumed non-null on RESULT_OK; the scan screen returns
                // "content" and "content_format" extras.
                String content = data.getStringExtra("content");
                String contentFormat = data.getStringExtra("content_format");

                fireOnBarcodeScanningActionChangedListener(
                        requestCode,
                        ScanningStatus.SUCCESS,
                        new ScanningResult(contentFormat, content)
                );

            } else if (resultCode == Activity.RESULT_CANCELED) {

                fireOnBarcodeScanningActionChangedListener(
                        requestCode,
                        ScanningStatus.FAIL,
                        null
                );

            }

        }

    }

    public void fireOnBarcodeScanningActionChangedListener(
            int requestCode,
            ScanningStatus scanningStatus,
            ScanningResult scanningResult
    ) {

        // Without a listener the event is silently dropped.
        if(this.onBarcodeScanningActionChangedListener != null)
        {
            this.onBarcodeScanningActionChangedListener.onBarcodeScanningActionChanged(
                    requestCode,
                    scanningStatus,
                    scanningResult
            );
        }

    }


    public interface OnBarcodeScanningActionChangedListener {

        public void onBarcodeScanningActionChanged(
                int requestCode,
                ScanningStatus scanningStatus,
                ScanningResult scanningResult
        );

    }


    public enum ScanningStatus {
        SUCCESS,
        FAIL
    }

    /**
     * A non-static inner class, so each result keeps a reference to the scanner that created it.
     */
    public class ScanningResult {

        public final String format;
        public final String content;

        public ScanningResult(String format, String content) {
            this.format = format;
            this.content = content;
        }

    }

}
