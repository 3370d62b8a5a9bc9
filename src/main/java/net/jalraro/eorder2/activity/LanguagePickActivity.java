package net.jalraro.eorder2.activity;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.fragment.LanguagePickFragment;

/**
 * Lets the user pick the app language (LanguagePickFragment); returns RESULT_OK after a pick.
 */
public class LanguagePickActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new LanguagePickFragment();
    }
}
