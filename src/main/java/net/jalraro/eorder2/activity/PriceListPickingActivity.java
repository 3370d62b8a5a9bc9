package net.jalraro.eorder2.activity;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.fragment.PriceListPickingFragment;

/**
 * Lets the user pick one of a sales point's price lists (PriceListPickingFragment).
 */
public class PriceListPickingActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new PriceListPickingFragment();
    }
}
