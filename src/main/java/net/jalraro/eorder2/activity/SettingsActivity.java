package net.jalraro.eorder2.activity;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.fragment.SettingsFragment;

/**
 * Shows the settings (SettingsFragment) opened from the main menu's drawer footer.
 */
public class SettingsActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new SettingsFragment();
    }
}
