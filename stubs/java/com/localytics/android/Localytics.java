/*
 * Stand-in for the Localytics analytics SDK (not served by any registry): it keeps the events
 * tagged in the open session, and upload writes them to android.util.Log under the tag
 * "Localytics".
 */
package com.localytics.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Localytics {
    private static final String TAG = "Localytics";
    private static final List<String> events = new ArrayList<>();
    private static boolean sessionOpen;

    /**
     * This stub only logs the package name, while the real Localytics integrate sets up the SDK
     * for the app.
     */
    public static void integrate(Context context) {
        Log.i(TAG, "integrate " + context.getPackageName());
    }

    public static void registerPush(String senderId) {
        Log.i(TAG, "registerPush " + senderId);
    }

    public static void setPushDisabled(boolean disabled) {
        Log.i(TAG, "setPushDisabled " + disabled);
    }

    public static void setInAppMessageDismissButtonImage(Resources resources, Bitmap image) {
        Log.i(TAG, "setInAppMessageDismissButtonImage " + image);
    }

    public static synchronized void openSession() {
        sessionOpen = true;
        Log.i(TAG, "openSession");
    }

    public static synchronized void closeSession() {
        sessionOpen = false;
        Log.i(TAG, "closeSession");
    }

    public static synchronized void tagEvent(String event) {
        if (sessionOpen) {
            events.add(event);
        } else {
            Log.w(TAG, "tagEvent outside a session: " + event);
        }
    }

    public static synchronized void upload() {
        for (String event : events) {
            Log.i(TAG, "event: " + event);
        }
        events.clear();
    }
}
