/*
 * Checks what the application sets up when Robolectric creates it, and how its logging helpers
 * format lines. The first test reads the startup log lines and checks that Parse requests carry
 * the application's id and client key. It then plays a test stream through the bound service, to
 * see each player event logged as an analytics event. The other two tests cover LogUtil:
 * formatting with arguments, a throwable's message appended in parentheses, and a fallback for
 * patterns that fail to format.
 */
package com.renravio.rockon;

import android.util.Log;

import com.parse.ParseQuery;
import com.renravio.rockon.Utils.AnalyticsUtil;
import com.renravio.rockon.Utils.LogUtil;
import com.renravio.rockon.example.Host;
import com.renravio.stream.StreamPlayerService;
import com.renravio.stream.StreamState;
import com.renravio.stream.TestStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RockOnApplicationTest {

    private static boolean logged(String tag, int priority, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.type == priority && log.msg.equals(message));
    }

    @Test
    public void startInitialisesTheServicesAndTurnsPlayerEventsIntoAnalytics() throws Exception {
        // These lines are written when the application starts, before the test body runs, so the
        // test can only read them.
        assertTrue(logged("Fabric", Log.INFO, "Initialized kit Crashlytics"));
        assertTrue(logged("Localytics", Log.INFO, "registerPush 000000000000"));
        assertTrue(logged("Localytics", Log.INFO, "openSession"));
        TestParseServer.start();
        // A real query is sent so that the server records the headers it carries.
        ParseQuery.getQuery("Promotion").find();
        assertEquals("rockonApplicationId", TestParseServer.lastRequest.getHeader("X-Parse-Application-Id"));
        assertEquals("rockonClientKey", TestParseServer.lastRequest.getHeader("X-Parse-Client-Key"));

        TestStream stream = new TestStream("Test Tone - Sine Wave");
        Host host = new Host();
        StreamPlayerService service = host.service();
        service.setStreamUrlLow(stream.url("/low"));
        service.streamPlay();
        assertTrue(host.runUntil(() -> service.getState() == StreamState.Playing, 8000));
        // Mute, unmute and stop run between the two waits, and each must leave its own analytics
        // event.
        service.mute();
        service.unmute();
        service.streamStop();
        assertTrue(host.runUntil(() -> service.getState() == StreamState.Paused, 8000));
        for (String event : new String[]{"Stream Play", "Stream Mute", "Stream Unmute", "Stream Stop"}) {
            assertTrue(event, logged("Localytics", Log.INFO, "event: " + event));
        }
        stream.server.shutdown();
    }

    @Test
    public void analyticsAndLogLinesReachTheirServices() {
        AnalyticsUtil.localyticsEvent("Test Event");
        assertTrue(logged("Localytics", Log.INFO, "event: Test Event"));
        LogUtil.d("Test", "volume %d", 5);
        LogUtil.w("Test", "warned", new IllegalStateException("cause"));
        // A null throwable is written as "cause was null.".
        LogUtil.e("Test", "failed", (Throwable) null);
        LogUtil.v("Test", "verbose");
        assertTrue(logged("Test", Log.DEBUG, "volume 5"));
        assertTrue(logged("Test", Log.WARN, "warned (cause)"));
        assertTrue(logged("Test", Log.ERROR, "failed (cause was null.)"));
        // The verbose line is not logged, so only three of the four calls show under the Test tag.
        assertEquals(3, ShadowLog.getLogsForTag("Test").size());
    }

    @Test
    public void logLinesSurviveBadPatterns() {
        // %q is not a valid conversion, and the second pattern lacks an argument. In both cases,
        // LogUtil writes the pattern followed by each argument after a comma.
        LogUtil.i("Test", "value %q", 1, 2);
        LogUtil.i("Test", "values %s %s", "a");
        assertTrue(logged("Test", Log.INFO, "value %q, 1, 2"));
        assertTrue(logged("Test", Log.INFO, "values %s %s, a"));
    }
}
