// Stand-in for the crash-reporting service's FirebaseCrashlytics (com.google.firebase.crashlytics): only what this
// project calls. It sends nothing anywhere and keeps nothing.
package com.google.firebase.crashlytics;

/**
 * Crash reporting that reports nowhere: every call is accepted and dropped.
 */
public class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setCustomKey(String key, String value) {
    }

    public void setCustomKey(String key, int value) {
    }

    public void setUserId(String identifier) {
    }

    public void log(String message) {
    }

    public void recordException(Throwable throwable) {
    }
}
