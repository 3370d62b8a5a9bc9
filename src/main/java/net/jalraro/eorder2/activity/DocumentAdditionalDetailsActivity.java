package net.jalraro.eorder2.activity;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.fragment.OOSDocumentAdditionalDetailsFragment;
import net.jalraro.eorder2.fragment.OrderAdditionalDetailsFragment;
import net.jalraro.eorder2.fragment.PriceCheckDocumentAdditionalDetailsFragment;
import net.jalraro.eorder2.fragment.ReturnDocumentAdditionalDetailsFragment;
import net.jalraro.eorder2.fragment.RevaluationAdditionalDocumentDetailsFragment;

/**
 * Shows a document's additional details (delivery, comment, signature ...), chosen by which
 * document id extra the Intent holds.
 */
public class DocumentAdditionalDetailsActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        if (getIntent().hasExtra(OrderAdditionalDetailsFragment.EXTRA_ORDER_ID)) {
            return new OrderAdditionalDetailsFragment();
        } else if (getIntent().hasExtra(ReturnDocumentAdditionalDetailsFragment.EXTRA_RETURN_DOCUMENT_ID)) {
            return new ReturnDocumentAdditionalDetailsFragment();
        } else if (getIntent().hasExtra(RevaluationAdditionalDocumentDetailsFragment.EXTRA_REVALUATION_DOCUMENT_ID)) {
            return new RevaluationAdditionalDocumentDetailsFragment();
        } else if (getIntent().hasExtra(OOSDocumentAdditionalDetailsFragment.EXTRA_OOS_DOCUMENT_ID)) {
            return new OOSDocumentAdditionalDetailsFragment();
        } else if (getIntent().hasExtra(PriceCheckDocumentAdditionalDetailsFragment.EXTRA_PRICE_CHECK_DOCUMENT_ID)) {
            return new PriceCheckDocumentAdditionalDetailsFragment();
        }
        finish();
        return null;
    }
}
