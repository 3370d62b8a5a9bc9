package net.jalraro.eorder2.activity;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.fragment.ClientModifyFragment;

/**
 * Creates a customer, or edits the one given by the "salespointid" extra (ClientModifyFragment).
 */
public class ClientModifyActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new ClientModifyFragment();
    }
}
