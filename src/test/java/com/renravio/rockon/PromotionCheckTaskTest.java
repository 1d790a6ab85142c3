/*
 * Checks the promotion flow end to end against TestParseServer. A running promotion's background
 * and splash images are downloaded into the .RenraVio folder and shown, and an ended, absent or
 * failing promotion is handled. setUp serves a promotion running from an hour ago to an hour ahead
 * and launches MainActivity. It then waits until the background is no longer the default drawable,
 * splash.png exists and the splash file name is stored, so every test starts from that state.
 * tearDown resets the server's static fields, because the server and its fields outlive each test.
 */
package com.renravio.rockon;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;

import com.renravio.rockon.Utils.PreferencesUtils;
import com.renravio.rockon.example.Host;
import com.renravio.rockon.image.ImageStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromotionCheckTaskTest {
    private static final long HOUR = 3600000;
    private Host host;
    private View background;
    private File folder;

    @Before
    public void setUp() throws Exception {
        // start only creates the server on its first call. Later tests reuse it and only reset its
        // fields.
        TestParseServer.start();
        TestParseServer.errorCode = 0;
        TestParseServer.promotion = TestParseServer.promotion(System.currentTimeMillis() - HOUR, System.currentTimeMillis() + HOUR);
        RockOnApplication.setSplashScreenBeenShown();
        folder = new File(Environment.getExternalStorageDirectory(), ".RenraVio");
        host = new Host();
        background = host.launch().findViewById(R.id.MainActivityLayout);
        // Waiting for all three conditions, within 10 s of real time, keeps tests from starting
        // before the splash image is on disk and recorded.
        assertTrue(host.runUntil(() -> !isDefault() && new File(folder, "splash.png").exists()
                && PreferencesUtils.getPromotionsSplashImageFileName(host.application) != null, 10000));
    }

    @After
    public void tearDown() {
        TestParseServer.promotion = null;
        TestParseServer.errorCode = 0;
        TestParseServer.imagesMissing = false;
    }

    private boolean isDefault() {
        return shadowOf(background.getBackground()).getCreatedFromResId() == R.drawable.background;
    }

    private boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    private void checkAgain() {
        // Pausing and resuming MainActivity makes it check again. The check picks up whatever the
        // server's fields now say.
        host.main.pause();
        host.main.resume();
    }

    private void assertRemoved() {
        // Removal means the default background is back, the whole folder is gone, the stored name
        // is cleared and the start date is -1.
        assertTrue(host.runUntil(this::isDefault, 10000));
        assertFalse(folder.exists());
        assertNull(PreferencesUtils.getPromotionsName(host.application));
        assertEquals(-1, PreferencesUtils.getPromotionsStartDate(host.application));
    }

    @Test
    public void runningPromotionIsShownThenTheEndedOneIsRemoved() {
        assertTrue(new File(folder, "bg.png").exists());
        assertEquals("Summer", PreferencesUtils.getPromotionsName(host.application));
        assertTrue(logged("Localytics", "event: Summer Background Image Downloaded"));
        // A freshly built SplashScreen shows the downloaded splash as a BitmapDrawable, not as a
        // resource drawable.
        View splash = Robolectric.buildActivity(SplashScreen.class).setup().get().findViewById(R.id.SplashScreenLayout);
        assertTrue(splash.getBackground() instanceof BitmapDrawable);

        // A window from two hours ago to one hour ago makes the promotion ended.
        TestParseServer.promotion = TestParseServer.promotion(System.currentTimeMillis() - 2 * HOUR, System.currentTimeMillis() - HOUR);
        checkAgain();
        assertRemoved();
        assertTrue(logged("Localytics", "event: Summer Background Image Deleted"));
        assertTrue(logged("Localytics", "event: Summer Default Background Image Replaced Promotion"));
    }

    @Test
    public void aFailedImageDownloadIsReportedOnlyAsFailed() {
        TestParseServer.imagesMissing = true;
        // The second of real time lets any work still running from setUp settle. Only then are the
        // folder and the logs cleared, so any event seen afterwards comes from the new check.
        host.run(1000);
        ImageStorage.cleanStorageFolder();
        ShadowLog.clear();
        checkAgain();
        assertTrue(host.runUntil(() -> logged("Localytics", "event: Summer Background Image Download Failed"), 10000));
        host.run(500);
        assertFalse(logged("Localytics", "event: Summer Background Image Downloaded"));
    }

    @Test
    public void otherParseErrorsChangeNothingAndNoPromotionRemovesIt() {
        // A non-zero code makes Promotion queries fail with HTTP 400. The task logs the code and
        // keeps the current background, files and name.
        TestParseServer.errorCode = 141;
        checkAgain();
        assertTrue(host.runUntil(() -> logged("PromotionCheckTask", "Unable to retrieve the Promotion information from parse. errorCode=[141] (failed)"), 10000));
        host.run(500);
        assertFalse(isDefault());
        assertTrue(new File(folder, "bg.png").exists());
        assertEquals("Summer", PreferencesUtils.getPromotionsName(host.application));

        TestParseServer.errorCode = 0;
        // An empty result list counts as no promotion, and the promotion is removed.
        TestParseServer.promotion = null;
        checkAgain();
        assertRemoved();
    }
}
