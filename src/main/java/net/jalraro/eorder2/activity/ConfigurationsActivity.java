package net.jalraro.eorder2.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.fragment.ConfigurationsFragment;

/**
 * Shows the advanced configurations (ConfigurationsFragment). A language picked in
 * LanguagePickActivity is stored in the preferences; the screen then restarts in that language.
 */
public class ConfigurationsActivity extends FragmentHostActivity {

    private static final int REQUEST_CODE_LANGUAGE_PICK = 4624;

    @Override
    protected Fragment createFragment() {
        return new ConfigurationsFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_LANGUAGE_PICK && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            recreate();
        }
    }
}
