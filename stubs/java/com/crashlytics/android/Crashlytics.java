/*
 * Stand-in for the Crashlytics crash-reporting kit (not served by any registry): log lines go to
 * android.util.Log with their priority and tag.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
