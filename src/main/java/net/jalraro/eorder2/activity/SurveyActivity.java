package net.jalraro.eorder2.activity;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.fragment.SurveyFragment;

/**
 * Fills the survey document given by the "survey_document_id" extra (SurveyFragment).
 */
public class SurveyActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new SurveyFragment();
    }
}
