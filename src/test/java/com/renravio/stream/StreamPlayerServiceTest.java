/*
 * Exercises StreamPlayerService through start commands, direct calls, audio-focus callbacks and
 * the framework media session, with playback from the TestStream server of StreamTestBase. Before
 * each test, setUp sends ACTION_CONFIGURE with the Wi-Fi high and low stream URLs. Private
 * MediaSession internals are reached by reflection, both to send transport controls as the system
 * would and to record the metadata the service publishes. The album-art test also starts the
 * SearchStandIn catalogue server and routes plain HTTP through it as a proxy.
 */
package com.renravio.stream;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.support.v4.media.session.MediaSessionCompat;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import itunes.SearchStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StreamPlayerServiceTest extends StreamTestBase {
    /**
     * Used to read the music stream directly, apart from the service's own getVolume.
     */
    private AudioManager audio;

    @Before
    public void setUp() throws Exception {
        audio = (AudioManager) host.application.getSystemService(Context.AUDIO_SERVICE);
        command(new Intent(Utils.ACTION_CONFIGURE).putExtra(Utils.EXTRA_WIFI_STREAM_HIGH, stream.url("/high"))
                .putExtra(Utils.EXTRA_WIFI_STREAM_LOW, stream.url("/low")));
    }

    private void command(Intent intent) {
        // The explicit class sends every action to the service. Stepping the host once then lets
        // the command be handled before the caller asserts on its effect.
        host.application.startService(intent.setClass(host.application, StreamPlayerService.class));
        host.step();
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification posted under the service's NOTIFICATION_ID and gives null when
        // none is posted yet.
        Notification notification = shadowOf(manager).getNotification(StreamPlayerService.NOTIFICATION_ID);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void playsHighStreamOnWifiLowOtherwiseAndStops() throws Exception {
        // With Wi-Fi up, play asks for the /high mount. Once Wi-Fi is down, the next play asks for
        // /low.
        TestStream.network(ConnectivityManager.TYPE_WIFI, true);
        command(new Intent(Utils.ACTION_PLAY));
        awaitState(StreamState.Playing);
        assertEquals("/high", stream.server.takeRequest().getPath());
        // The foreground notification may appear after the state change, so the test polls for it
        // for up to 8 s.
        assertTrue(host.runUntil(() -> shadowOf(service).getLastForegroundNotification() != null, 8000));
        command(new Intent(Utils.ACTION_PAUSE));
        awaitState(StreamState.Paused);
        assertTrue(host.runUntil(() -> "Paused".equals(notificationText()), 2000));

        TestStream.network(ConnectivityManager.TYPE_WIFI, false);
        assertEquals(CommandResult.Success, service.streamPlay());
        awaitState(StreamState.Playing);
        assertEquals("/low", stream.server.takeRequest().getPath());

        // Stop followed at once by play must end in Playing. The 1.5 s run lets any work the stop
        // left pending finish before the state is read.
        service.streamStop();
        service.streamPlay();
        host.run(1500);
        assertEquals(StreamState.Playing, service.getState());
    }

    @Test
    public void wifiOnlyModeRefusesMobileDataUntilTurnedOff() {
        // In Wi-Fi-only mode, play returns WifiOnly and makes no request to the stream.
        // Configuring EXTRA_WIFI_ONLY as false lifts this.
        command(new Intent(Utils.ACTION_WIFI_ONLY));
        assertEquals(CommandResult.WifiOnly, service.streamPlay());
        assertEquals(0, stream.server.getRequestCount());
        command(new Intent(Utils.ACTION_CONFIGURE).putExtra(Utils.EXTRA_WIFI_ONLY, false));
        assertEquals(CommandResult.Success, service.streamPlay());
    }

    @Test
    public void muteStopsTheStreamAfterTenSecondsAndUnmuteRestartsIt() {
        service.streamPlay();
        awaitState(StreamState.Playing);
        // Mute silences the music stream and sets the service volume to 0, but playback goes on.
        // The stream stops only after 10 s muted, which the 11 s run covers.
        command(new Intent(Utils.ACTION_MUTE));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(0, service.getVolume());
        host.run(11000);
        assertEquals(StreamState.Paused, service.getState());

        // Unmuting after that stop starts the stream again, so the server sees a second request.
        service.unmute();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        awaitState(StreamState.Playing);
        assertEquals(2, stream.server.getRequestCount());
    }

    @Test
    public void unmuteWithinTenSecondsCancelsTheUnloader() {
        service.streamPlay();
        awaitState(StreamState.Playing);
        service.mute();
        // An unmute 2 s after muting cancels the pending stop. At 11.5 s after the mute, the
        // stream still plays on its first and only connection.
        host.run(2000);
        service.unmute();
        host.run(9500);
        assertEquals(StreamState.Playing, service.getState());
        assertEquals(1, stream.server.getRequestCount());
    }

    private MediaSession frameworkSession() throws Exception {
        // sessionCompat is private, so it is read by reflection and unwrapped to the framework
        // MediaSession it holds.
        Field sessionField = StreamPlayerService.class.getDeclaredField("sessionCompat");
        sessionField.setAccessible(true);
        return (MediaSession) ((MediaSessionCompat) sessionField.get(service)).getMediaSession();
    }

    /** A transport control as the system hands it to the app's media session (onPlay, onPause, onStop). */
    private void transportControl(String command) throws Exception {
        // mCbStub is the framework's binder-side callback object. Calling onPlay, onPause or
        // onStop on it with the system UI's package, pid and uid takes the same path as a
        // transport control from outside the app.
        Field stubField = MediaSession.class.getDeclaredField("mCbStub");
        stubField.setAccessible(true);
        Object stub = stubField.get(frameworkSession());
        stub.getClass().getMethod(command, String.class, int.class, int.class).invoke(stub, "com.android.systemui", 1, 1000);
        host.step();
    }

    /** Records the album art that the service hands to the system's media session. */
    private List<Bitmap> recordLockScreenArt() throws Exception {
        MediaSession session = frameworkSession();
        Field binderField = MediaSession.class.getDeclaredField("mBinder");
        binderField.setAccessible(true);
        final Object binder = binderField.get(session);
        // A copy-on-write list, because setMetadata may run on another thread while the test polls
        // the list.
        final List<Bitmap> art = new CopyOnWriteArrayList<>();
        // mBinder is replaced by a dynamic proxy over all its interfaces. The proxy records the
        // album-art bitmap of each non-null setMetadata call, then forwards every call to the real
        // binder, so the session keeps working as before.
        binderField.set(session, Proxy.newProxyInstance(binder.getClass().getClassLoader(), binder.getClass().getInterfaces(), (proxy, method, args) -> {
            if (method.getName().equals("setMetadata") && args[0] != null) {
                art.add(((MediaMetadata) args[0]).getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
            }
            return method.invoke(binder, args);
        }));
        return art;
    }

    @Test
    public void streamTitleBecomesTheSongNotificationAndLockScreenArt() throws Exception {
        // Port 0 lets the system pick a free port. The app's plain-HTTP search and artwork fetches
        // then reach this server through the proxy properties set next.
        com.sun.net.httpserver.HttpServer albumArt = SearchStandIn.start(0, new File("stubs/itunes/catalogue.tsv"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(albumArt.getAddress().getPort()));
        try {
            List<Bitmap> art = recordLockScreenArt();
            service.streamPlay();
            // Waits for the first published art, which needs the stream title parsed, the search
            // answered and the artwork fetched.
            assertTrue(host.runUntil(() -> !art.isEmpty(), 8000));
            assertEquals("Sine Wave", service.getCurrentSong().track);
            assertEquals("Test Tone", service.getCurrentSong().artist);
            // The stream title "Test Tone - Sine Wave" gives artist Test Tone and track Sine Wave.
            // The notification shows them as track - artist.
            assertEquals("Sine Wave - Test Tone", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
            assertEquals(100, art.get(0).getWidth());

            // A song that is not in the catalogue still publishes a bitmap, here 128 pixels wide,
            // rather than none.
            service.updateLockScreenAlbumArt(new Song("Not In The Catalogue", "Nobody"));
            assertEquals(128, art.get(1).getWidth());
        } finally {
            // Stopping the server and clearing the properties in finally keeps later tests off the
            // proxy even when an assertion fails.
            albumArt.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void commandsChangeVolumeStreamSourceAndReportAnomalies() {
        command(new Intent(Utils.ACTION_CHANGE_VOLUME).putExtra(Utils.EXTRA_VOLUME, 9));
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        command(new Intent(Utils.ACTION_ATTENUATE));
        // ATTENUATE sets the volume to a quarter of the maximum, rounded down by integer division.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // ACTION_ANOMOLY logs its EXTRA_INFORMATION text in parentheses as an anomaly under the
        // RockOnApplication tag.
        command(new Intent(Utils.ACTION_ANOMOLY).putExtra(Utils.EXTRA_INFORMATION, "odd volume"));
        assertTrue(ShadowLog.getLogsForTag("RockOnApplication").stream().anyMatch(log -> log.msg.equals("Anomaly in behaviour (odd volume)")));

        command(new Intent(Utils.ACTION_PLAYPAUSE));
        awaitState(StreamState.Playing);
        // Changing the source while playing opens a second connection, to the /other mount, and
        // the stream keeps playing.
        command(new Intent(Utils.ACTION_CHANGE_STREAM_SOURCE_AND_PLAY).putExtra(Utils.EXTRA_WIFI_STREAM_LOW, stream.url("/other")));
        assertTrue(host.runUntil(() -> stream.server.getRequestCount() == 2, 8000));
        awaitState(StreamState.Playing);
        command(new Intent(Utils.ACTION_PLAYPAUSE));
        awaitState(StreamState.Paused);
    }

    @Test
    public void audioFocusAndMediaSessionDriveThePlayer() throws Exception {
        transportControl("onPlay");
        awaitState(StreamState.Playing);
        // This is the listener the service gave with its last audio-focus request. It is called
        // directly to simulate focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        service.setVolume(10);
        // Ducking lowers the volume from 10 to 3, and regaining focus restores 10.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(3, service.getVolume());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(10, service.getVolume());
        // A transient loss mutes and a regain unmutes. After a mute made through mute(false),
        // however, a transient loss and regain leave the service muted.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isMuted());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        service.mute(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isMuted());
        service.unmute();
        // A permanent focus loss pauses playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        awaitState(StreamState.Paused);

        transportControl("onPlay");
        awaitState(StreamState.Playing);
        // Transport controls from the session: onPause and onStop both end in Paused, and onPlay
        // resumes.
        transportControl("onPause");
        awaitState(StreamState.Paused);
        transportControl("onPlay");
        awaitState(StreamState.Playing);
        transportControl("onStop");
        awaitState(StreamState.Paused);
    }
}
