package net.jalraro.eorder2.activity;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.fragment.PromotionFragment;

/**
 * Shows a promotion and the sales points it applies to (PromotionFragment).
 */
public class PromotionActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new PromotionFragment();
    }
}
