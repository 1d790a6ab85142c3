/*
 * Drives the playing service through system broadcasts sent on the Robolectric application:
 * media-button key events, audio-becoming-noisy, Bluetooth disconnect, a volume-change broadcast
 * and connectivity changes. Each test starts with the service playing the low mount of the
 * StreamTestBase test server. Every broadcast is followed by a 100 ms run of the host, so the app
 * has reacted before the state is awaited or read.
 */
package com.renravio.stream;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonReceiverTest extends StreamTestBase {

    @Before
    public void setUp() throws Exception {
        service.setStreamUrlLow(stream.url("/low"));
        service.streamPlay();
        awaitState(StreamState.Playing);
    }

    private void broadcast(Intent intent) {
        host.application.sendBroadcast(intent);
        host.run(100);
    }

    private void key(int action, int code) {
        broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
    }

    @Test
    public void mediaKeysNoisyAndBluetoothReachTheService() {
        // Only key-up events act, so the key-down of pause leaves the stream playing.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(StreamState.Playing, service.getState());
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
        awaitState(StreamState.Paused);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
        awaitState(StreamState.Playing);
        // PLAY_PAUSE toggles between the two states, and STOP is expected to end in Paused as
        // well.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        awaitState(StreamState.Paused);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        awaitState(StreamState.Playing);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP);
        awaitState(StreamState.Paused);

        // Noisy audio output does not pause here. It sets the volume to a quarter of the maximum,
        // rounded down; for example, a maximum of 15 would give 3.
        service.setVolume(12);
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals(service.getMaxVolume() / 4, service.getVolume());

        service.streamPlay();
        awaitState(StreamState.Playing);
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        awaitState(StreamState.Paused);
    }

    @Test
    public void volumeChangeWithoutItsValuesIsReportedAsAnomaly() {
        // The broadcast carries only the stream value extra. It is expected to be logged under the
        // RockOnApplication tag as an anomaly that names that key and value.
        broadcast(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 4));
        assertTrue(ShadowLog.getLogsForTag("RockOnApplication").stream()
                .anyMatch(log -> log.msg.startsWith("Anomaly in behaviour (Key: [android.media.EXTRA_VOLUME_STREAM_VALUE] Value: [4]")));
    }

    private void mobileNetwork(boolean connected) {
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, TestStream.network(ConnectivityManager.TYPE_MOBILE, connected)));
    }

    @Test
    public void connectivityLossStopsAndItsReturnResumes() {
        // A mobile network going down pauses the stream, and its return plays again. The second
        // play opens a new connection, hence two requests in all.
        mobileNetwork(false);
        awaitState(StreamState.Paused);
        mobileNetwork(true);
        awaitState(StreamState.Playing);
        assertEquals(2, stream.server.getRequestCount());
    }

    /**
     * Network changes that arrive while paused must neither start playback nor keep later changes
     * from being handled, as the loss and return after playing again show.
     */
    @Test
    public void connectivityChangesWhilePausedLeaveLaterOnesWorking() {
        service.streamStop();
        awaitState(StreamState.Paused);
        mobileNetwork(false);
        mobileNetwork(true);
        service.streamPlay();
        awaitState(StreamState.Playing);
        mobileNetwork(false);
        awaitState(StreamState.Paused);
        mobileNetwork(true);
        awaitState(StreamState.Playing);
    }
}
