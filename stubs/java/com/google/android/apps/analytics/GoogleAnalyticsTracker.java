// Stand-in for the Google Analytics tracker library: sends nothing, logs what it is given.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
    private static final String TAG = "AnalyticsStub";
    private static GoogleAnalyticsTracker instance;

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance == null)
            instance = new GoogleAnalyticsTracker();
        return instance;
    }

    public void start(String accountId, Context context) {
        Log.i(TAG, "start " + accountId);
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label + " / " + value);
    }

    /** Sends the pending events (AppInfo.endTracking calls it before stop()). */
    public void dispatch() {
        Log.i(TAG, "dispatch");
    }

    /** Stops the session. */
    public void stop() {
        Log.i(TAG, "stop");
    }
}
