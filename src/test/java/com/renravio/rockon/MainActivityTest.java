/*
 * Drives MainActivity against a running StreamPlayerService and checks that taps, hardware volume,
 * notification actions, back and share reach the service, and that the screen follows the
 * service's state. Each test first configures the low stream through a started ACTION_CONFIGURE
 * intent and marks the splash as shown, so that launch lands on the player. Host advances the main
 * looper by real time and delivers started services and activities. For that reason, assertions
 * that wait on playback poll with runUntil under a real-time limit instead of idling once.
 */
package com.renravio.rockon;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renravio.stream.StreamPlayerService;
import com.renravio.stream.StreamState;
import com.renravio.stream.StreamTestBase;
import com.renravio.stream.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StreamTestBase {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // A started intent is only queued. It reaches the service's onStartCommand when host.step
        // drains the started services.
        host.application.startService(new Intent(host.application, StreamPlayerService.class).setAction(Utils.ACTION_CONFIGURE)
                .putExtra(Utils.EXTRA_WIFI_STREAM_LOW, stream.url("/low")));
        host.step();
        // Most tests need the player screen at once. The splash test reaches the splash again by
        // clearing splashLoaded instead.
        RockOnApplication.setSplashScreenBeenShown();
    }

    /** Until the song is shown in the foreground notification, and its lock-screen art looked up. */
    private void awaitSong() {
        // runUntil returns as soon as the notification exists. The fixed 500 ms run then gives the
        // lock-screen art time before callers read the screen.
        assertTrue(host.runUntil(() -> shadowOf(service).getLastForegroundNotification() != null, 8000));
        host.run(500);
    }

    private void click(int id) {
        // A second of looper time passes before each click, so two clicks in a row are more than
        // 750 ms apart and both count. host.step then delivers any service start that the click
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
        host.step();
    }

    private String image(int id) {
        Drawable drawable = ((ImageView) activity.findViewById(id)).getDrawable();
        // Maps the view's drawable back to its resource entry name, such as "pause" or "play".
        return activity.getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SeekBar volumeBar() {
        return (SeekBar) activity.findViewById(R.id.skVolumeBar);
    }

    @Test
    public void splashShowsForThreeSecondsThenThePlayerPlays() throws Exception {
        // splashLoaded is private and static, so it is cleared through reflection. With it
        // cleared, launch starts SplashScreen even though setUp marked the splash as shown.
        Field splashLoaded = RockOnApplication.class.getDeclaredField("splashLoaded");
        splashLoaded.setAccessible(true);
        splashLoaded.set(null, false);
        activity = host.launch();
        assertTrue(host.splashShowing());
        assertTrue(RockOnApplication.hasSplashScreenBeenShown());
        // The splash is still up after 2.5 s and must close within the next 1.5 s. That bounds its
        // life to between 2.5 and about 4 s of real time.
        host.run(2500);
        assertTrue(host.splashShowing());
        assertTrue(host.runUntil(() -> !host.splashShowing(), 1500));
        awaitState(StreamState.Playing);
        // The play image can lag the Playing state, so it is polled for up to 2 s.
        assertTrue(host.runUntil(() -> image(R.id.imgPlay).equals("pause"), 2000));
    }

    @Test
    public void screenFollowsTheServiceWhileResumed() {
        service.setVolume(5);
        service.streamPlay();
        awaitSong();
        activity = host.launch();
        // Launching after the song is up checks what the screen reads on resume: volume 5 of the
        // service's maximum, the pause image, and the playing song's title and artist.
        assertEquals(service.getMaxVolume(), volumeBar().getMax());
        assertEquals(5, volumeBar().getProgress());
        assertEquals("pause", image(R.id.imgPlay));
        assertEquals("Sine Wave", text(R.id.txtTitle));
        assertEquals("Test Tone", text(R.id.txtArtist));

        // While paused, the activity does not react to the hardware-volume start, so the bar stays
        // at 5. Resuming reads the service again and shows 8.
        host.main.pause();
        service.setVolume(8);
        host.application.startService(new Intent(host.application, StreamPlayerService.class).setAction(Utils.ACTION_VOLUME_HARDWARE));
        host.step();
        assertEquals(5, volumeBar().getProgress());
        host.main.resume();
        host.step();
        assertEquals(8, volumeBar().getProgress());
    }

    @Test
    public void playButtonPlaysAndStops() {
        activity = host.launch();
        click(R.id.imgPlay);
        awaitState(StreamState.Playing);
        assertTrue(host.runUntil(() -> image(R.id.imgPlay).equals("pause") && text(R.id.txtTitle).equals("Sine Wave"), 4000));
        click(R.id.imgPlay);
        awaitState(StreamState.Paused);
        host.run(100);
        assertEquals("play", image(R.id.imgPlay));
        assertEquals("Paused", text(R.id.txtTitle));
    }

    @Test
    public void clicksCountOnlyMoreThan750MillisecondsApart() {
        activity = host.launch();
        // The window is exclusive. A last click exactly 750 ms ago is rejected, and one 751 ms ago
        // is accepted.
        assertFalse(activity.checkElapsedTime(SystemClock.elapsedRealtime() - 750));
        assertTrue(activity.checkElapsedTime(SystemClock.elapsedRealtime() - 751));
    }

    @Test
    public void tapsAndAPauseBeforeTheServiceConnects() {
        // The activity is built directly, not through host.launch. The clock is then moved on a
        // second so the first tap clears the click window.
        ActivityController<MainActivity> early = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        activity = early.get();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        for (int id : new int[]{R.id.imgPlay, R.id.imgMute, R.id.imgVolumeUp, R.id.imgVolumeDown}) {
            activity.findViewById(id).performClick();
        }
        early.pause();
        host.run(200);
        // Pausing unbinds once, and none of the early taps changed the service: it stays paused
        // and unmuted.
        assertEquals(1, shadowOf(host.application).getUnboundServiceConnections().size());
        assertEquals(StreamState.Paused, service.getState());
        assertFalse(service.isMuted());
    }

    @Test
    public void muteButtonMutesAndShowsIt() {
        activity = host.launch();
        click(R.id.imgMute);
        assertTrue(service.isMuted());
        // The mute image tracks the service: muteon_down while muted, mute otherwise.
        assertEquals("muteon_down", image(R.id.imgMute));
        click(R.id.imgMute);
        assertFalse(service.isMuted());
        assertEquals("mute", image(R.id.imgMute));
    }

    @Test
    public void volumeButtonsSliderAndHardwareButtonsSetTheMusicVolume() {
        AudioManager audio = (AudioManager) host.application.getSystemService(Context.AUDIO_SERVICE);
        service.setVolume(5);
        activity = host.launch();
        // Worked through: volume 5 plus one tap up gives 6 on the music stream and the bar, and
        // two taps down give 4. A user move of the slider to 9 sets the stream to 9.
        click(R.id.imgVolumeUp);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(6, volumeBar().getProgress());
        click(R.id.imgVolumeDown);
        click(R.id.imgVolumeDown);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(volumeBar()).getOnSeekBarChangeListener().onProgressChanged(volumeBar(), 9, true);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        service.streamPlay();
        awaitState(StreamState.Playing);
        // The test sends VOLUME_CHANGED_ACTION itself, with the new and previous values, as the
        // system does on a hardware key. The bar follows it to 12.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        host.application.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 12).putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 9));
        host.run(100);
        assertEquals(12, volumeBar().getProgress());
    }

    private String sharedText() {
        // Takes the latest started activity, which must be a chooser, and returns the text of the
        // share intent it wraps. Removing it keeps later calls from reading it again.
        Intent chooser = host.startedActivities.remove(host.startedActivities.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareTellsTheSongOrOnlyTheApp() {
        activity = host.launch();
        click(R.id.imgShare);
        // Before any song is known, the text names only the app and the high stream URL. Once a
        // song is playing, it names the title and artist too.
        assertEquals("Listening to RockOn. http://localhost:8000/high.aac", sharedText());
        service.streamPlay();
        awaitSong();
        click(R.id.imgShare);
        assertEquals("Listening to Sine Wave by Test Tone on RockOn. http://localhost:8000/high.aac", sharedText());
    }

    @Test
    public void backSendsTheAppHome() {
        activity = host.launch();
        // Back starts the home screen as the first started activity and leaves MainActivity not
        // finishing.
        activity.onBackPressed();
        host.step();
        Intent home = host.startedActivities.get(0);
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }

    private Notification.Action notificationAction(int index) {
        NotificationManager manager = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(StreamPlayerService.NOTIFICATION_ID);
        // Reads from the notification posted under NOTIFICATION_ID when the manager holds one,
        // else from the service's last foreground notification. In these tests, index 0 is
        // play/pause and index 1 is close.
        return notification == null ? shadowOf(service).getLastForegroundNotification().actions[index] : notification.actions[index];
    }

    @Test
    public void notificationActionsPlayPauseAndClose() throws Exception {
        activity = host.launch();
        service.streamPlay();
        awaitSong();
        // Action 0 toggles. It pauses, its title then turns to Play, and sending it again plays.
        notificationAction(0).actionIntent.send();
        awaitState(StreamState.Paused);
        assertTrue(host.runUntil(() -> notificationAction(0).title.toString().equals("Play"), 2000));
        notificationAction(0).actionIntent.send();
        awaitState(StreamState.Playing);

        // Action 1 closes everything in one step. The activity finishes, the splash flag is reset,
        // the analytics session closes, no notification remains, and the service stops itself.
        notificationAction(1).actionIntent.send();
        host.step();
        assertTrue(activity.isFinishing());
        assertFalse(RockOnApplication.hasSplashScreenBeenShown());
        assertTrue(ShadowLog.getLogsForTag("Localytics").stream().anyMatch(log -> log.msg.equals("closeSession")));
        NotificationManager manager = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
