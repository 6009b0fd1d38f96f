/*
 * Writes one info line to the log under the "Analytics" tag for each page view or screen; the
 * activity argument is not used.
 */
package com.app.promomaroclite.utils;

import android.app.Activity;
import android.util.Log;

/** Stand-in for an analytics service: none is named, so each view is only logged. */
public class Analytics {

    private static final String TAG = "Analytics";

    public static void trackPageView(Activity activity, String name) {
        Log.i(TAG, "page view: " + name);
    }

    public static void trackScreen(Activity activity, String name) {
        Log.i(TAG, "screen: " + name);
    }
}
