/*
 * Checks the promotion rules without a server. They cover when a promotion counts as running,
 * which Image column is read for a density and image kind, how display density maps to a density
 * name, and when a downloaded image counts as present. The ParseObjects are built locally with
 * only the fields each rule reads. Files are made directly in the .RenraVio folder under external
 * storage.
 */
package com.renravio.rockon;

import android.content.Context;
import android.os.Environment;

import com.parse.ParseObject;
import com.renravio.rockon.Utils.PreferencesUtils;
import com.renravio.rockon.image.ImageStorage;
import com.renravio.rockon.promotions.PromotionCheckTask;
import com.renravio.rockon.promotions.PromotionHelpers;
import com.renravio.rockon.promotions.PromotionHelpers.PromotionDownloadImageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PromotionRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static ParseObject promotion(long start, long end) {
        ParseObject promotion = ParseObject.create("Promotion");
        promotion.put("startDate", new Date(start));
        promotion.put("endDate", new Date(end));
        return promotion;
    }

    @Test
    public void promotionRunsFromItsStartUntilBeforeItsEnd() {
        long now = System.currentTimeMillis();
        // The start is inclusive and the end exclusive. A promotion starting now runs, one
        // starting in a minute does not yet, and one ending now does not.
        assertTrue(PromotionHelpers.isPromotionRunning(promotion(now, now + 60000)));
        assertFalse(PromotionHelpers.isPromotionRunning(promotion(now + 60000, now + 120000)));
        assertFalse(PromotionHelpers.isPromotionRunning(promotion(now - 60000, now)));
    }

    @Test
    public void imageColumnsFollowTheScreenDensity() throws Exception {
        ParseObject image = ParseObject.create("Image");
        image.put("xhdpiImagePath", "background-url");
        image.put("hdpiSplashPath", "splash-url");
        // The column is the density name followed by ImagePath for backgrounds or SplashPath for
        // splashes; for example, xhdpi and Background read xhdpiImagePath.
        assertEquals("background-url", PromotionHelpers.getUrlForScreenDensity(image, "xhdpi", PromotionDownloadImageType.Background));
        assertEquals("splash-url", PromotionHelpers.getUrlForScreenDensity(image, "hdpi", PromotionDownloadImageType.Splash));

        // getDensityName is private, so it is called through reflection. Each density is written
        // into the shared DisplayMetrics before the call.
        Method densityName = PromotionCheckTask.class.getDeclaredMethod("getDensityName", Context.class);
        densityName.setAccessible(true);
        float[] densities = {0.75f, 1f, 1.49f, 1.5f, 2f, 3f, 4f};
        // Boundaries by example: 1.49 still gives mdpi, while 1.5 gives hdpi.
        String[] names = {"ldpi", "mdpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
        for (int i = 0; i < densities.length; i++) {
            context.getResources().getDisplayMetrics().density = densities[i];
            assertEquals(names[i], densityName.invoke(null, context));
        }
    }

    @Test
    public void downloadedImageCountsOnlyUnderItsStoredName() throws Exception {
        String url = "http://localhost/img/summer.png";
        assertFalse(ImageStorage.hasFileBeenDownloaded(url, PromotionDownloadImageType.Background));
        File folder = new File(Environment.getExternalStorageDirectory(), ".RenraVio");
        assertTrue(new File(folder, "nested").mkdirs());
        assertTrue(new File(folder, "summer.png").createNewFile());
        assertTrue(new File(folder, "nested/old.png").createNewFile());
        // A file named after the URL's last path segment is not enough. It counts only once
        // preferences store that name for the same image kind, so the Splash kind still reports
        // false.
        assertFalse(ImageStorage.hasFileBeenDownloaded(url, PromotionDownloadImageType.Background));
        PreferencesUtils.storePromotionsBackgroundImageFileName(context, "summer.png");
        assertTrue(ImageStorage.hasFileBeenDownloaded(url, PromotionDownloadImageType.Background));
        assertFalse(ImageStorage.hasFileBeenDownloaded(url, PromotionDownloadImageType.Splash));

        // cleanStorageFolder returns the bare names of the files it deleted, nested ones included,
        // and removes the folder itself.
        assertEquals(new HashSet<>(Arrays.asList("summer.png", "old.png")), new HashSet<>(ImageStorage.cleanStorageFolder()));
        assertFalse(folder.exists());
    }
}
