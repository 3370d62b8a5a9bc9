package net.jalraro.eorder2.activity;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.fragment.OrderProductFragment;
import net.jalraro.eorder2.fragment.ProductDetailsFragment;
import net.jalraro.eorder2.fragment.ReturnOrderProductFragment;
import net.jalraro.eorder2.fragment.RevaluationOrderProductFragment;

/**
 * Adds a product to (or edits it in) an order, a return or a revaluation document, chosen by the
 * Intent's document id extra. For an order a second tab shows the product's details.
 */
public class OrderProductAddActivity extends FragmentHostActivity implements OrderProductFragment.OnWebViewLoadedListener {

    private WebView webView;

    private boolean isReturn() {
        return getIntent().hasExtra(ReturnOrderProductFragment.ARG_RETURN_DOCUMENT_ID);
    }

    private boolean isRevaluation() {
        return getIntent().hasExtra(RevaluationOrderProductFragment.ARG_REVALUATION_DOCUMENT_ID);
    }

    @Override
    protected int[] getTabTitles() {
        if (isReturn() || isRevaluation()) {
            return null;
        }
        return new int[]{R.string.order, R.string.product_details};
    }

    @Override
    protected Fragment createFragment() {
        if (isReturn()) {
            return new ReturnOrderProductFragment();
        } else if (isRevaluation()) {
            return new RevaluationOrderProductFragment();
        }
        return new OrderProductFragment();
    }

    @Override
    protected Fragment createTabFragment(int index) {
        if (index == 1) {
            ProductDetailsFragment productDetailsFragment = new ProductDetailsFragment();
            Bundle args = getExtrasAsArguments();
            args.putString(ProductDetailsFragment.EXTRA_PRODUCT_ID, getIntent().getStringExtra(OrderProductFragment.ARG_PRODUCT_ID));
            productDetailsFragment.setArguments(args);
            return productDetailsFragment;
        }
        return createFragment();
    }

    /**
     * Tab 0 is the product's order line, tab 1 the product's details.
     */
    public void setTab(int tab) {
        selectTab(tab);
    }

    @Override
    public void webViewLoadedListener(WebView webView) {
        this.webView = webView;
    }

    /**
     * Back first steps back through the shown web page, then from the details tab to the order
     * line tab.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.isShown() && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        if (getTabTitles() != null && getSelectedTab() != 0) {
            selectTab(0);
            return;
        }
        super.onBackPressed();
    }
}
