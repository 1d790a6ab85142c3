/*
 * The app's start under Robolectric (the host here): Android launches MainActivity and Host does
 * the rest of the system's part. A person uses the screen through standard input, one line a tap:
 * imgPlay, imgMute, imgShare, imgVolumeUp, imgVolumeDown, or back. Each change of the screen is
 * printed. It ends at the end of its input or when the activity finishes.
 */
package com.renravio.rockon.example;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renravio.rockon.MainActivity;
import com.renravio.rockon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String END = "\u0004";

    @Test
    public void start() throws Exception {
        final LinkedBlockingQueue<String> taps = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    taps.add(line.trim());
                }
            } catch (Exception ignored) {
            }
            taps.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        Host host = new Host();
        MainActivity activity = host.launch();
        String shown = "";
        boolean splash = false;
        while (!activity.isFinishing()) {
            host.run(100);
            if (host.splashShowing() != splash) {
                splash = host.splashShowing();
                System.out.println(splash ? "[splash screen]" : "[splash screen closed]");
            }
            String screen = screen(activity);
            if (!screen.equals(shown)) {
                System.out.println(screen);
                shown = screen;
            }
            for (Intent started : host.startedActivities) {
                Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("[started " + started.getAction() + (inner != null ? ": " + inner.getStringExtra(Intent.EXTRA_TEXT) : "") + "]");
            }
            host.startedActivities.clear();
            String tap = splash ? null : taps.poll();
            if (END.equals(tap)) {
                break;
            } else if ("back".equals(tap)) {
                System.out.println("> back");
                activity.onBackPressed();
            } else if (tap != null && !tap.isEmpty()) {
                System.out.println("> " + tap);
                View view = activity.findViewById(activity.getResources().getIdentifier(tap, "id", activity.getPackageName()));
                if (view == null) {
                    System.out.println("no such view: " + tap);
                } else {
                    view.performClick();
                }
            }
        }
        System.out.println(activity.isFinishing() ? "[activity finished]" : "[end of input]");
    }

    private static String screen(MainActivity activity) {
        SeekBar volume = (SeekBar) activity.findViewById(R.id.skVolumeBar);
        return "title='" + ((TextView) activity.findViewById(R.id.txtTitle)).getText()
                + "' artist='" + ((TextView) activity.findViewById(R.id.txtArtist)).getText()
                + "' play=" + image(activity, ((ImageView) activity.findViewById(R.id.imgPlay)).getDrawable())
                + " mute=" + image(activity, ((ImageView) activity.findViewById(R.id.imgMute)).getDrawable())
                + " volume=" + volume.getProgress() + "/" + volume.getMax()
                + " background=" + (shadowOf(activity.findViewById(R.id.MainActivityLayout).getBackground()).getCreatedFromResId() == R.drawable.background ? "default" : "promotion");
    }

    private static String image(MainActivity activity, Drawable drawable) {
        int id = shadowOf(drawable).getCreatedFromResId();
        return id > 0 ? activity.getResources().getResourceEntryName(id) : "?";
    }
}
