/*
 * Shows a web page from settings in a WebView and keeps its browsing state across recreation.
 * onViewCreated finds the WebView, passes it to a MenuActivity host and restores its history.
 * onResume then builds one WebPageViewManager for that view, restores the manager's state, and
 * opens the page only when there was no saved bundle. Back presses close an open page before
 * falling through to the base class.
 */
package net.jalraro.eorder2.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.activity.MenuActivity;
import net.jalraro.eorder2.manager.WebPageViewManager;

public class AgentCreditFragment extends BaseFragment {

    private final ViewHolder viewHolder = new ViewHolder();
    /**
     * Kept from onCreate because onResume gets no bundle but must know whether this is a first
     * start or a recreation.
     */
    private Bundle savedInstanceState;
    private WebPageViewManager webPageViewManager;
    private OnWebViewLoadedListener onWebViewLoadedListener;
    private View mainView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        if (getCustomActivity() instanceof MenuActivity) {
            // The listener is set only when the host is a MenuActivity; otherwise it stays null
            // and onViewCreated skips the callback.
            onWebViewLoadedListener = (MenuActivity) getCustomActivity();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Expects the WebView and manager to exist, which holds once the view was created and the
        // fragment has resumed.
        viewHolder.webView.saveState(outState);
        webPageViewManager.saveInstanceState(outState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        mainView = inflater.inflate(R.layout.fragment_agent_credit, container, false);
        return mainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewHolder.prepare(view);
        // A new view needs a manager bound to its own WebView.
        webPageViewManager = null;
        if (onWebViewLoadedListener != null) {
            onWebViewLoadedListener.webViewLoadedListener(viewHolder.webView);
        }
        // WebView history is restored here, before onResume wraps this WebView in a new manager.
        viewHolder.webView.restoreState(savedInstanceState);
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press; otherwise the base class returns false and the
        // host handles it.
        if (webPageViewManager != null && webPageViewManager.isWebOpen()) {
            webPageViewManager.closeWebView();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The manager is built once per view. Only a first start opens the page. A recreated
        // fragment keeps the state restored below.
        if (webPageViewManager == null) {
            initComponents();
            webPageViewManager.restoreInstanceState(savedInstanceState);
            if (savedInstanceState == null) {
                webPageViewManager.openWebView();
            }
        }
    }

    private void initComponents() {
        // The manager is bound to the WebView of the current view, so it must be rebuilt whenever
        // the view is recreated.
        webPageViewManager = new WebPageViewManager(getCustomActivity(), viewHolder.webView);
        webPageViewManager.setWebUrl(getSettings().getAgentCreditUrl());
    }

    public interface OnWebViewLoadedListener {
        void webViewLoadedListener(WebView webView);
    }

    /**
     * Holds the single WebView looked up from the inflated layout.
     */
    private static class ViewHolder {

        WebView webView;

        void prepare(View view) {
            webView = (WebView) view.findViewById(R.id.web_agent_credit);
        }
    }
}
