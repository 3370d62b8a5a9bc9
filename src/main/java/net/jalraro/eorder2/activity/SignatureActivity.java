package net.jalraro.eorder2.activity;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.fragment.SignatureFragment;

/**
 * Takes a signature into the file at the "sig_destination" extra (SignatureFragment).
 */
public class SignatureActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new SignatureFragment();
    }
}
