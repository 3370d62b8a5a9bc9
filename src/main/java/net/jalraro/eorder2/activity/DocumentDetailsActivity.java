package net.jalraro.eorder2.activity;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.fragment.OOSDocumentDetailsFragment;
import net.jalraro.eorder2.fragment.OrderDetailsFragment;
import net.jalraro.eorder2.fragment.PriceCheckDocumentDetailsFragment;
import net.jalraro.eorder2.fragment.ReturnDocumentDetailsFragment;
import net.jalraro.eorder2.fragment.RevaluationDocumentDetailsFragment;

/**
 * Shows a document: an order, return, revaluation, OOS or price check document, chosen by which
 * document id extra the Intent holds (an empty OOS or price check id means a new document).
 */
public class DocumentDetailsActivity extends FragmentHostActivity implements OrderDetailsFragment.OnWebViewLoadedListener {

    private WebView webView;

    @Override
    protected Fragment createFragment() {
        if (getIntent().hasExtra(OrderDetailsFragment.EXTRA_ORDER_ID)) {
            return new OrderDetailsFragment();
        } else if (getIntent().hasExtra(ReturnDocumentDetailsFragment.EXTRA_DOCUMENT_ID)) {
            return new ReturnDocumentDetailsFragment();
        } else if (getIntent().hasExtra(RevaluationDocumentDetailsFragment.EXTRA_DOCUMENT_ID)) {
            return new RevaluationDocumentDetailsFragment();
        } else if (getIntent().hasExtra(OOSDocumentDetailsFragment.EXTRA_OOS_DOCUMENT_ID)) {
            return new OOSDocumentDetailsFragment();
        } else if (getIntent().hasExtra(PriceCheckDocumentDetailsFragment.EXTRA_PRICE_CHECK_DOCUMENT_ID)) {
            return new PriceCheckDocumentDetailsFragment();
        }
        // No document to show.
        finish();
        return null;
    }

    @Override
    public void webViewLoadedListener(WebView webView) {
        this.webView = webView;
    }

    /**
     * Back first steps back through the shown web page.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.isShown() && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }
}
