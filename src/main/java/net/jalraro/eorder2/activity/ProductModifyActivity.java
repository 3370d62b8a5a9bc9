package net.jalraro.eorder2.activity;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.fragment.ProductModifyFragment;

/**
 * Creates or edits a product (ProductModifyFragment); the fragment returns "is_first_created" and "category_id".
 */
public class ProductModifyActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new ProductModifyFragment();
    }
}
