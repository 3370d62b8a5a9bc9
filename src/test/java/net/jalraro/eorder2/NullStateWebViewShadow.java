package net.jalraro.eorder2;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * WebView.restoreState(null) returns null on a device (the customer's screen calls it with the
 * fragment's saved state, null on a first start); Robolectric's shadow throws on it instead.
 */
@Implements(WebView.class)
public class NullStateWebViewShadow extends ShadowWebView {

    @Implementation
    @Override
    protected WebBackForwardList restoreState(Bundle inState) {
        return inState == null ? null : super.restoreState(inState);
    }
}
