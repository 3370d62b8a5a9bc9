package net.jalraro.eorder2.activity;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.fragment.PhotoCommentFragment;

/**
 * Takes photos with tags and a comment, or shows a saved photo read-only (PhotoCommentFragment).
 */
public class PhotoCommentActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new PhotoCommentFragment();
    }
}
