package net.jalraro.eorder2.activity;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.fragment.ProductDetailsFragment;

/**
 * Shows a product's details (ProductDetailsFragment) for the "productId" and "price_list_id" extras.
 */
public class ProductDetailsActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new ProductDetailsFragment();
    }
}
