package net.jalraro.eorder2.activity;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.fragment.FormListItemFragment;

/**
 * Fills one item of a listed form, or creates a new item (FormListItemFragment).
 */
public class FormListItemActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new FormListItemFragment();
    }
}
