package net.jalraro.eorder2.activity;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.fragment.ListedFormItemsFragment;

/**
 * Shows a listed form's items to fill (ListedFormItemsFragment).
 */
public class ListedFormItemsActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new ListedFormItemsFragment();
    }
}
