package net.jalraro.eorder2.activity;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.fragment.ClientPromotionsFragment;

/**
 * Shows and shares a customer's promotions for one price list (ClientPromotionsFragment).
 */
public class ClientPromotionsActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new ClientPromotionsFragment();
    }
}
