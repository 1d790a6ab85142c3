/*
 * Sets up process-wide services at startup: Parse with keys from string resources, Crashlytics
 * through Fabric, and Localytics with lifecycle callbacks, push registration and an opened
 * session. It then binds to StreamPlayerService and registers a listener that turns play, stop,
 * mute and unmute events into Localytics events and logs player errors. It also holds the static
 * application context and the splash-shown flag, which MainActivity reads and SplashScreen sets.
 */
package com.renravio.rockon;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.crashlytics.android.Crashlytics;
import com.renravio.rockon.Utils.AnalyticsUtil;
import com.renravio.rockon.Utils.LogUtil;
import com.renravio.stream.Song;
import com.renravio.stream.StreamPlayerService;
import com.renravio.stream.StreamPlayerServiceListener;
import com.renravio.stream.StreamPlayerServiceMonitor;
import com.renravio.stream.StreamState;
import com.localytics.android.Localytics;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;
import com.parse.Parse;

import io.fabric.sdk.android.Fabric;

public class RockOnApplication extends Application {

    private static final String LOG_TAG = "RockOnApplication";

    /**
     * Assigned at the start of onCreate; until then getApplication returns null.
     */
    private static Context context;
    private StreamPlayerServiceMonitor serviceMonitor = null;
    /**
     * Static, so it lasts across activities within the process. Only the service termination
     * callback resets it to false, which makes the next MainActivity resume show the splash again.
     */
    private static boolean splashLoaded = false;

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtil.v(LOG_TAG, "Starting application.");
        RockOnApplication.context = this;

        LogUtil.v(LOG_TAG, "Initializing Parse.");
        // Times only the Parse initialization call and logs the duration in milliseconds.
        long start = System.currentTimeMillis();
        Parse.initialize(this, this.getString(R.string.parseApplicationId), this.getString(R.string.parseClientKey)); // Parse Initialization
        LogUtil.v(LOG_TAG, "Parse initialization complete. duration=[" + Long.toString(System.currentTimeMillis() - start) + "ms]");
        Fabric.with(this, new Crashlytics());
        LogUtil.i(LOG_TAG, "Initializing external services");
        registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(this));
        Localytics.integrate(this);

        // Registers for push with the id from resources, opens a session and uploads queued data
        // at startup.
        Localytics.registerPush(getString(R.string.pushNotificationId));
        Localytics.openSession();
        Localytics.setPushDisabled(false);
        Localytics.setInAppMessageDismissButtonImage(getResources(), null);
        Localytics.upload();

        Intent mIntent = new Intent(this, StreamPlayerService.class);
        // Nothing here unbinds. This connection therefore stays for the life of the process and
        // receives service events whichever activity is visible.
        bindService(mIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Static access to the application context for code that has no activity at hand.
     */
    public static synchronized Context getApplication() {
        return RockOnApplication.context;
    }

    public static boolean hasSplashScreenBeenShown() {
        return RockOnApplication.splashLoaded;
    }

    public static void setSplashScreenBeenShown() {
        RockOnApplication.splashLoaded = true;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.v(LOG_TAG, "Binding RockOnApplication to StreamPlayerService");
            RockOnApplication.this.serviceMonitor = (StreamPlayerServiceMonitor) service;
            LogUtil.v(LOG_TAG, "RockOnApplication's StreamPlayerServiceListener has been added");
            // The listener is registered on every connection, including a reconnect after
            // onServiceDisconnected.
            serviceMonitor.registerListener(streamPlayerServiceListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            RockOnApplication.this.serviceMonitor = null;
            LogUtil.v(LOG_TAG, "RockOnApplication unbound from StreamPlayerService");
        }
    };

    private StreamPlayerServiceListener streamPlayerServiceListener = new StreamPlayerServiceListener() {
        @Override
        public void onStreamPlayerStateChanged(StreamState state) {
            // Only Playing and Paused produce analytics events; Buffering and other states are
            // ignored.
            switch (state) {
                case Playing:
                    AnalyticsUtil.localyticsEvent(getString(R.string.analytics_stream_play));
                    break;
                case Paused:
                    AnalyticsUtil.localyticsEvent(getString(R.string.analytics_stream_stop));
                    break;
            }
        }

        @Override
        public void onVolumeChanged(int newVolume) {
            // nothing for now
        }

        @Override
        public void onSongChanged(Song currentSong, boolean notificationUpdated) {
            // nothing for now
        }

        @Override
        public void onPlayerException(Throwable t) {
            LogUtil.e(LOG_TAG, "Exception during player playback", t);
        }

        @Override
        public void onMute() {
            AnalyticsUtil.localyticsEvent(getString(R.string.analytics_stream_mute));
        }

        @Override
        public void onUnMute() {
            AnalyticsUtil.localyticsEvent(getString(R.string.analytics_stream_unmute));
        }

        @Override
        public void onStreamPlayerServiceAnomaly(Throwable t) {
            LogUtil.e(LOG_TAG, "Anomaly in behaviour", t);
        }

        @Override
        public void onServiceTermination() {
            // Clearing the flag makes the next MainActivity resume show the splash again. The
            // Localytics session is closed and uploaded together with the service's termination.
            RockOnApplication.splashLoaded = false;
            Localytics.closeSession();
            Localytics.upload();
        }
    };
}
