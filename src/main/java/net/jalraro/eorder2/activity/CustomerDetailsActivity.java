package net.jalraro.eorder2.activity;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.fragment.CustomerDetailsFragment;
import net.jalraro.eorder2.fragment.DocumentListFragment;
import net.jalraro.eorder2.fragment.HistoryPhotosFragment;

/**
 * A customer's screen for the "salesPointId" extra: its details (CustomerDetailsFragment), its
 * document history and its history photos, as tabs.
 */
public class CustomerDetailsActivity extends FragmentHostActivity implements CustomerDetailsFragment.OnWebViewLoadedListener {

    private WebView webView;

    @Override
    protected int[] getTabTitles() {
        return new int[]{R.string.customer_details, R.string.history, R.string.photos};
    }

    @Override
    protected Fragment createFragment() {
        return new CustomerDetailsFragment();
    }

    @Override
    protected Fragment createTabFragment(int index) {
        String salesPointId = getIntent().getStringExtra(CustomerDetailsFragment.EXTRA_SALES_POINT_ID);
        Bundle args = new Bundle();
        switch (index) {
            case 1:
                DocumentListFragment documentListFragment = new DocumentListFragment();
                args.putString(DocumentListFragment.ARG_SALES_POINT_ID, salesPointId);
                documentListFragment.setArguments(args);
                return documentListFragment;
            case 2:
                HistoryPhotosFragment historyPhotosFragment = new HistoryPhotosFragment();
                args.putString(HistoryPhotosFragment.EXTRA_SALES_POINT_ID, salesPointId);
                historyPhotosFragment.setArguments(args);
                return historyPhotosFragment;
            default:
                return createFragment();
        }
    }

    @Override
    public void webViewLoadedListener(WebView webView) {
        this.webView = webView;
    }

    /**
     * Back first steps back through the shown web info page.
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
