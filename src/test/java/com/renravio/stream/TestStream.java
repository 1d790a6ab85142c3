/*
 * Serves an endless-looking ICY radio stream from a MockWebServer and sets Robolectric's network
 * state for the player tests.
 */
package com.renravio.stream;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * A radio stream for the tests: ICY metadata (the given title) every METAINT bytes, sent at twice
 * the 64 kbit/s that the player expects, for about half a minute, on every request.
 */
public class TestStream {
    /**
     * The number of audio bytes between metadata blocks. It is also sent as the icy-metaint header
     * and used as the throttle chunk size.
     */
    public static final int METAINT = 8000;
    /**
     * Volatile, because the dispatcher thread reads the title on each request. A title changed by
     * a test therefore shows in the next response.
     */
    public volatile String title;
    public final MockWebServer server = new MockWebServer();

    public TestStream(String title) throws IOException {
        this.title = title;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // For example, "Test Tone - Sine Wave" gives StreamTitle='Test Tone - Sine Wave';
                // which is 36 bytes.
                byte[] meta = ("StreamTitle='" + TestStream.this.title + "';").getBytes(StandardCharsets.UTF_8);
                Buffer body = new Buffer();
                // There are 120 blocks of 8000 zero bytes, each followed by metadata, so 960,000
                // audio bytes. The throttle of 8000 bytes per 500 ms is 16,000 bytes/s, or 128
                // kbit/s.
                for (int block = 0; block < 120; block++) {
                    body.write(new byte[METAINT]);
                    // The length byte counts 16-byte units, rounded up. copyOf pads with zeros to
                    // that size, so 36 bytes give a length byte of 3 and 48 bytes of metadata.
                    body.writeByte((meta.length + 15) / 16);
                    body.write(Arrays.copyOf(meta, (meta.length + 15) / 16 * 16));
                }
                return new MockResponse().addHeader("icy-metaint", METAINT).addHeader("icy-name", "Test Radio")
                        .setBody(body).throttleBody(METAINT, 500, TimeUnit.MILLISECONDS);
            }
        });
        server.start();
    }

    public String url(String mount) {
        return server.url(mount).toString();
    }

    /** Sets the device's Wi-Fi or mobile network (TYPE_WIFI / TYPE_MOBILE) up or down. */
    public static NetworkInfo network(int type, boolean connected) {
        // Registers the info for its type with the shadow ConnectivityManager. It also returns the
        // info, so callers can put it in a CONNECTIVITY_ACTION broadcast.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        org.robolectric.Shadows.shadowOf(manager).setNetworkInfo(type, info);
        return info;
    }
}
