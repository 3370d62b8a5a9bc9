/*
 * Shows web pages in a WebView that takes the place of a content view, and tracks whether a page
 * is open. initWebView sets up zoom, the user agent and a client that keeps followed links in the
 * same view, then closes the view, so every manager starts hidden. openWebView loads webUrl only
 * when a network is active and sends the settings' request headers only to the host of the opened
 * address; closeWebView brings the content view back. Both rebuild the options menu. The address
 * of an open page is saved in a bundle and reopened on restore.
 */
package net.jalraro.eorder2.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.activity.CustomActivity;
import net.jalraro.eorder2.behavior.RestorableInstanceState;
import net.jalraro.eorder2.behavior.SavableInstanceState;

/**
 * Utility class for displaying web pages withing application.
 * 
 */
public class WebPageViewManager implements SavableInstanceState, RestorableInstanceState {

    private static final String SAVED_ARG_WEB_PAGE_ADDRESS = "web_page_address";

    // external variables
    private CustomActivity activity;
    /**
     * Optional; when null, opening and closing only toggle the web view itself.
     */
    private View contentView;

    /**
     * Starts empty; set by setWebUrl, by restored state and by every followed link.
     */
    private String webUrl = "";
    private Map<String, String> headers;
    /**
     * Host that the request headers belong to; links on any other host load without them.
     */
    private String headersHost;
    private WebView webView;
    private ConnectivityManager connectivityManager;

    private boolean isWebOpen = false;
    /**
     * Set once initWebView finishes and never cleared here.
     */
    private boolean isWebEnabled = false;

    /**
     * 
     * @param webView
     *            corresponding {@link WebView} instance that will display webpages
     * @param contentView
     *            view that will be hidden, if needed, when web page is open
     */
    public WebPageViewManager(CustomActivity activity, WebView webView, View contentView) {
	this.activity = activity;
	this.webView = webView;
	this.contentView = contentView;
	// initWebView reads activity and webView, so both must be assigned before it runs.
	initWebView();
    }

    /**
     * 
     * @param webView
     *            corresponding {@link WebView} instance that will display webpages
     */
    public WebPageViewManager(CustomActivity activity, WebView webView) {
	this.activity = activity;
	this.webView = webView;
	// This form leaves contentView null.
	initWebView();
    }

    public void setActivity(CustomActivity activity) {
	this.activity = activity;
    }

    public String getWebUrl() {
	return webUrl;
    }

    public void setWebUrl(String webUrl) {
	this.webUrl = webUrl;
	// Recomputed for every new address, so headers follow the host of the most recently set
	// address.
	this.headersHost = getHost(webUrl);
    }

    public WebView getWebView() {
	return webView;
    }

    public void setWebView(WebView webView) {
	this.webView = webView;
    }

    public boolean isWebEnabled() {
	return isWebEnabled;
    }

    public boolean isWebOpen() {
	return isWebOpen;
    }

    @Override
    public void saveInstanceState(Bundle outState) {
	if (outState == null) {
	    return;
	}
	if (isWebOpen()) {
	    // Saves the page the view shows now, which may be a followed link rather than the address
	    // first opened.
	    outState.putString(SAVED_ARG_WEB_PAGE_ADDRESS, webView.getUrl());
	}
    }

    @Override
    public void restoreInstanceState(Bundle savedState) {
	restoreInstanceState(savedState, false);
    }

    /**
     * Restores previously saved webpage screen.
     * 
     * @param hideContent
     *            if need to hide {@link WebPageViewManager#contentView}
     */
    public void restoreInstanceState(Bundle savedState, boolean hideContent) {
	if (contentView != null) {
	    // Content is hidden here only if the page was already open at the time of the call;
	    // reopening below hides it anyway when online.
	    if (hideContent && isWebOpen()) {
		contentView.setVisibility(View.GONE);
	    }
	}
	if (savedState != null && savedState.containsKey(SAVED_ARG_WEB_PAGE_ADDRESS)) {
	    // Falls back to the current webUrl if the stored value is null.
	    webUrl = savedState.getString(SAVED_ARG_WEB_PAGE_ADDRESS, webUrl);
	    if (webView.canGoBack()) {
		webView.goBack();
	    }
	    openWebView();
	}
    }

    public void openWebView() {
	if (isInternetConnection()) {
	    // Covers addresses that did not come through setWebUrl, such as one read back from
	    // restored state.
	    if (headersHost == null) {
		headersHost = getHost(webUrl);
	    }
	    loadUrl(webView, webUrl);
	    webView.setVisibility(View.VISIBLE);
	    if (contentView != null) {
		contentView.setVisibility(View.GONE);
	    }
	    isWebOpen = true;
	    refreshWebView();
	} else {
	    // Without an active network nothing is loaded and isWebOpen keeps its previous value.
	    Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_SHORT).show();
	}
    }

    public void closeWebView() {
	webView.clearView();
	webView.setVisibility(View.GONE);
	if (contentView != null) {
	    contentView.setVisibility(View.VISIBLE);
	}
	isWebOpen = false;
	refreshWebView();
    }

    private void initWebView() {
	headers = activity.getSettings().getRequestHeaders();
	WebSettings webViewSettings = webView.getSettings();
	webViewSettings.setBuiltInZoomControls(true);
	webViewSettings.setDisplayZoomControls(false);
	webViewSettings.setLoadWithOverviewMode(true);
	webViewSettings.setUseWideViewPort(true);
	// Together with overview mode and a wide viewport, pages open zoomed out rather than at full
	// size.
	webView.setInitialScale(1);
	try {
	    PackageInfo packageInfo = activity.getPackageManager()
		    .getPackageInfo(activity.getPackageName(), 0);
	    // Identifies the app in requests as eOrderSalesApp/ followed by the installed versionName;
	    // if the package lookup fails, the default agent stays.
	    webView.getSettings().setUserAgentString("eOrderSalesApp/" + packageInfo.versionName);
	} catch (PackageManager.NameNotFoundException e) {
	    e.printStackTrace();
	}
	webView.setWebViewClient(new CustomWebViewClient());
	isWebEnabled = true;
	connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	// Every manager starts with the web view hidden, the content view shown and isWebOpen false.
	closeWebView();
    }

    private boolean isInternetConnection() {
	// Any non-null active network counts as a connection; its state is not checked further.
	return connectivityManager.getActiveNetworkInfo() != null;
    }

    public void refreshWebView() {
	// Makes the activity rebuild its options menu after the open state changes.
	activity.supportInvalidateOptionsMenu();
    }

    private void loadUrl(WebView view, String url) {
	String host = getHost(url);
	// Host names are compared ignoring case: if headersHost is shop.host, a link to SHOP.host gets
	// the headers and one to other.host does not.
	if (headers != null && host != null && host.equalsIgnoreCase(headersHost)) {
	    view.loadUrl(url, headers);
	} else {
	    view.loadUrl(url);
	}
    }

    private static String getHost(String url) {
	// A null address gives a null host, which loadUrl treats as a different host, so no headers
	// are sent.
	return url == null ? null : Uri.parse(url).getHost();
    }

    /**
     * Loads every followed link inside the same {@link WebView}, with the request headers if there are any and the
     * link stays on the host of the opened address, and remembers it as the current address.
     * 
     */
    private class CustomWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    loadUrl(view, url);
	    // headersHost is left unchanged, so later links are still compared against the host of the
	    // address first opened.
	    webUrl = url;
	    // Returning true tells the WebView the load was already started here.
	    return true;
	}

    }

}
