package net.jalraro.eorder2.activity;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.fragment.CashReceiptFragment;

/**
 * Records a cash receipt for a sales point, or shows a saved one (CashReceiptFragment).
 */
public class CashReceiptActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new CashReceiptFragment();
    }
}
