package net.jalraro.eorder2.activity;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.fragment.BarcodeScannerFragment;

/**
 * Scans a barcode with the camera (BarcodeScannerFragment); returns "content" and "content_format".
 */
public class BarcodeScanningActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new BarcodeScannerFragment();
    }
}
