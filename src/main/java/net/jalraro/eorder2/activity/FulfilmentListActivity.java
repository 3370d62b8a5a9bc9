package net.jalraro.eorder2.activity;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.fragment.FulfilmentFragment;

/**
 * Fulfils an order from the assortment list (FulfilmentFragment); the fragment returns the changes.
 */
public class FulfilmentListActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new FulfilmentFragment();
    }
}
