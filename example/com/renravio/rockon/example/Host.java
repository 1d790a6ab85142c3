/*
 * Android's part that Robolectric leaves to its user, and no more: it launches MainActivity as the
 * launcher would, delivers every startService intent for StreamPlayerService to the running
 * service's onStartCommand, starts SplashScreen when MainActivity asks for it and hands its result
 * back when it finishes, and runs the main looper in real time. Binding is Robolectric's own, with
 * -Drobolectric.bindRealServices=true. A stopSelf destroys nothing while RockOnApplication's binding
 * lasts, as on Android, so the service stays for the next bind.
 */
package com.renravio.rockon.example;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.renravio.rockon.MainActivity;
import com.renravio.rockon.SplashScreen;
import com.renravio.stream.StreamPlayerService;
import com.renravio.stream.StreamPlayerServiceMonitor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    public final Application application = RuntimeEnvironment.getApplication();
    /** Activities started other than the splash (the share chooser, the home screen), in order. */
    public final List<Intent> startedActivities = new ArrayList<>();
    public ActivityController<MainActivity> main;
    private ActivityController<SplashScreen> splash;
    private int splashRequestCode;
    private StreamPlayerService service;
    private int startId;
    private long idledUntil = System.currentTimeMillis();

    public MainActivity launch() {
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        step();
        return main.get();
    }

    /** The running service, as a bound client gets it. */
    public StreamPlayerService service() {
        if (service == null) {
            application.bindService(new Intent(application, StreamPlayerService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    service = ((StreamPlayerServiceMonitor) binder).getService(application);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    service = null;
                }
            }, Context.BIND_AUTO_CREATE);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return service;
    }

    /** Runs for the given real time, doing the host's part as things happen. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the condition holds, for at most the given real time; says whether it held. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(20);
        }
        return true;
    }

    public void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - idledUntil)));
        idledUntil = now;

        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            // Robolectric lists bindService intents among the started ones; those carry no action.
            if (intent.getAction() != null && intent.getComponent() != null
                    && StreamPlayerService.class.getName().equals(intent.getComponent().getClassName())) {
                service().onStartCommand(intent, 0, ++startId);
            }
        }

        while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null || !SplashScreen.class.getName().equals(intent.getComponent().getClassName())) {
                startedActivities.add(intent);
            }
        }
        if (main != null && splash == null) {
            ShadowActivity.IntentForResult forResult = shadowOf(main.get()).getNextStartedActivityForResult();
            if (forResult != null && forResult.intent.getComponent() != null
                    && SplashScreen.class.getName().equals(forResult.intent.getComponent().getClassName())) {
                main.pause();
                splashRequestCode = forResult.requestCode;
                splash = Robolectric.buildActivity(SplashScreen.class, forResult.intent).setup();
            }
        }
        if (splash != null && splash.get().isFinishing()) {
            ShadowActivity shadowSplash = shadowOf(splash.get());
            splash.pause();
            shadowOf(main.get()).callOnActivityResult(splashRequestCode, shadowSplash.getResultCode(), shadowSplash.getResultIntent());
            main.resume();
            splash.stop().destroy();
            splash = null;
        }
    }

    public boolean splashShowing() {
        return splash != null;
    }
}
