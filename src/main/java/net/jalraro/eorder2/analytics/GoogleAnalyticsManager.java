/*
 * Wraps an analytics Tracker in a fluent builder for event hits. getDataSyncCat starts a fresh
 * event in the data sync category, setAction, setLabel and setValue fill it in, and send passes
 * the built event to the tracker and drops the builder. Each chain must begin with getDataSyncCat,
 * because before that call, and after every send, the builder field is null.
 */
package net.jalraro.eorder2.analytics;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsManager {
    public static final String CATEGORY_DATA_SYNC="Data Sync";
    public static final String PARAM_USER_NAME="UserName";

    public static final String ANALYTICS_TRACKER_ID="UA-XXXXXXXX-X";
    private SmartTracker smartTracker;
    private Tracker tracker;

    public GoogleAnalyticsManager(Tracker tracker) {
        this.tracker = tracker;
        smartTracker = new SmartTracker(tracker);
    }

    public SmartTracker getSmartTracker() {
        return smartTracker;
    }

    public class SmartTracker {
        private Tracker tracker;
        private HitBuilders.EventBuilder eventBuilder;

        public SmartTracker(Tracker tracker) {
            this.tracker = tracker;
        }

        public SmartTracker getDataSyncCat() {
            eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder.setCategory(CATEGORY_DATA_SYNC);
            return this;
        }

        public SmartTracker setAction(String action) {
            eventBuilder.setAction(action);
            return this;
        }

        public SmartTracker setLabel(String label) {
            eventBuilder.setLabel(label);
            return this;
        }

        public SmartTracker setValue(long value) {
            eventBuilder.setValue(value);
            return this;
        }

        public void send() {
            tracker.send(eventBuilder.build());
            // Dropping the builder here means the next event needs another getDataSyncCat call
            // rather than reusing the old category and fields.
            eventBuilder = null;
        }
    }
}
