// Stand-in for the analytics service's GoogleAnalytics (com.google.android.gms.analytics): only what this project calls.
// It sends nothing anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Hands out trackers; this stand-in keeps everything in memory.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
