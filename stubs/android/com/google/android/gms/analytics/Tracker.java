// Stand-in for the analytics service's Tracker (com.google.android.gms.analytics): only what this project calls.
// It sends nothing anywhere and keeps no hits.
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * An analytics tracker that accepts values and hits and drops them.
 */
public class Tracker {

    Tracker(String trackingId) {
    }

    public void set(String key, String value) {
    }

    public void setScreenName(String screenName) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void send(Map<String, String> params) {
    }
}
