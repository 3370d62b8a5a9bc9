package net.jalraro.eorder2.activity;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.fragment.CategoriesTreeFragment;
import net.jalraro.eorder2.fragment.FulfilmentOrderCategoriesTreeFragment;
import net.jalraro.eorder2.fragment.OrderCategoriesTreeFragment;
import net.jalraro.eorder2.fragment.ReturnCategoriesTreeFragment;
import net.jalraro.eorder2.fragment.RevaluationCategoriesTreeFragment;

/**
 * Shows the category tree of a price list for adding products to an order (or its fulfilment
 * window), a return or a revaluation document, chosen by the Intent's document id extra.
 */
public class CategoriesTreeActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        if (getIntent().hasExtra(OrderCategoriesTreeFragment.ARG_ORDER_DOCUMENT_ID)) {
            if (getIntent().getBooleanExtra(FulfilmentOrderCategoriesTreeFragment.ARG_IS_FULFILMENT_WINDOW, false)) {
                return new FulfilmentOrderCategoriesTreeFragment();
            }
            return new OrderCategoriesTreeFragment();
        } else if (getIntent().hasExtra(ReturnCategoriesTreeFragment.ARG_RETURN_DOCUMENT_ID)) {
            return new ReturnCategoriesTreeFragment();
        } else if (getIntent().hasExtra(RevaluationCategoriesTreeFragment.ARG_REVALUATION_DOCUMENT_ID)) {
            return new RevaluationCategoriesTreeFragment();
        }
        return new CategoriesTreeFragment();
    }
}
