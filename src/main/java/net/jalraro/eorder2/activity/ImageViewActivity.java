package net.jalraro.eorder2.activity;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.fragment.ImageViewFragment;

/**
 * Shows the image at the "img_location" extra full screen (ImageViewFragment).
 */
public class ImageViewActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new ImageViewFragment();
    }
}
