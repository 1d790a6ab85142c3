/*
 * Tags a named Localytics event and asks Localytics to upload at once; any exception from either
 * call is logged and swallowed, never reaching the caller.
 */
package com.renravio.rockon.Utils;

import com.localytics.android.Localytics;

public class AnalyticsUtil {

    private static final String LOG_TAG = "AnalyticsUtil";


    public static void localyticsEvent(String localyticsEvent) {
        LogUtil.d(LOG_TAG, "tracking event: " + localyticsEvent);

        try {
            Localytics.tagEvent(localyticsEvent);
            Localytics.upload();
        } catch (Exception ex) {
            LogUtil.e(LOG_TAG, "Failed to upload Localytics Event: " + localyticsEvent);
        }
    }

}
