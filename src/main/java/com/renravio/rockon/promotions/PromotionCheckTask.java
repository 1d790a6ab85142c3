package com.renravio.rockon.promotions;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.renravio.rockon.RockOnApplication;
import com.renravio.rockon.Utils.AnalyticsUtil;
import com.renravio.rockon.Utils.LogUtil;
import com.renravio.rockon.Utils.PreferencesUtils;
import com.renravio.rockon.image.ImageDownloadCompletedCallback;
import com.renravio.rockon.image.ImageDownloader;
import com.renravio.rockon.image.ImageStorage;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

/**
 * This asynchronous task will check remote parse servers for information on if there are any
 * current promotions that should be displayed.
 *
 * This task will attempt to download the images (both background and splash images).
 * Once the background image has been downloaded, an {@link android.content.Intent}
 * will be used to broadcast a message to the application.
 *
 * If there are no current promotions- the downloaded promotional images (if any are found) are deleted.
 */
public class PromotionCheckTask extends AsyncTask<Void, Void, Void> {

    /** Tag used to identify any messages using android's log utility */
    private static final String LOG_TAG = PromotionCheckTask.class.getSimpleName();

    @Override
    protected Void doInBackground(Void... params) {
        LogUtil.d(LOG_TAG, "Started async task to check the promotions");
        String deviceDpi = getDensityName(RockOnApplication.getApplication());
        LogUtil.d(LOG_TAG, "Screen density for this device is: " + deviceDpi);
        // doInBackground returns right after starting the query, because the Parse query and the
        // image downloads run through their own background callbacks. The task finishes before any
        // of that work is done, so onPostExecute must not be used to wait for the promotion
        // result.
        getPromotionDataFromRemoteStore(deviceDpi);
        return null;
    }

    /**
     * Gets the information for the promotion from the remote store (parse). If the information is
     * found, then we will attempt to download the image associated with this promotion.
     *
     * If the promotion has ended, the promotion will be deleted.
     *
     * @param deviceDpi the dpi of the device so we can pick the right image
     */
    private void getPromotionDataFromRemoteStore(final String deviceDpi) {
        LogUtil.d(LOG_TAG, "Trying to get the Promotion information from remote parse cache");

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Promotion");

        // Retrieve the first promotion object in the background
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            // Every outcome of this callback ends up in one of three paths: a running promotion
            // starts its image downloads; an ended or missing promotion wipes the stored files and
            // preferences; any other Parse error leaves the stored state as it is.
            public void done(ParseObject remotePromotionObject, ParseException e) {
                if (e == null) {
                    LogUtil.d(LOG_TAG, "Promotion information retrieved successfully from remote parse. objectId=[" +
                            remotePromotionObject.getObjectId() + "]");

                    // The promotion data is stored before the running check. On the ended path it
                    // is cleared again a few lines later.
                    PreferencesUtils.storePromotionsInformation(
                            RockOnApplication.getApplication(),
                            remotePromotionObject);

                    final String promotionName = remotePromotionObject.getString(PromotionHelpers.PARSE_FIELD_NAME_PROMOTION_NAME);
                    LogUtil.d(LOG_TAG, "Promotion Name=[" + promotionName + "]");

                    if (PromotionHelpers.isPromotionRunning(remotePromotionObject)) {
                        getImageData(remotePromotionObject, deviceDpi, promotionName);
                    } else {
                        LogUtil.d(LOG_TAG, "Promotion is no longer running. Stopped at endDate=[" +
                                remotePromotionObject.getDate(PromotionHelpers.PARSE_FIELD_NAME_PROMOTION_END_DATE) +
                                "].");

                        // Files are deleted while the preferences still hold the image file names,
                        // so the delete events can be matched against them. Clearing the
                        // preferences first would drop those analytics events.
                        deleteFilesAndLogEvents(promotionName);
                        // Passing true asks the receiver to fall back to the default background,
                        // because the promotional image has just been deleted.
                        triggerUIUpdate(true, promotionName);

                        PreferencesUtils.clearPromotionsInformation(RockOnApplication.getApplication());
                    }
                } else {
                    // The Parse object is missing here, so the name from the last stored promotion
                    // is used for the analytics and the broadcast. It may be null if nothing was
                    // stored before.
                    final String promotionName = PreferencesUtils.getPromotionsName(RockOnApplication.getApplication());

                    if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                        LogUtil.d(LOG_TAG, "No promotions found in the remote parse cache.");

                        deleteFilesAndLogEvents(promotionName);
                        triggerUIUpdate(true, promotionName);

                        PreferencesUtils.clearPromotionsInformation(RockOnApplication.getApplication());
                    } else {
                        LogUtil.e(LOG_TAG, "Unable to retrieve the Promotion information from parse. errorCode=[" + e.getCode() + "]", e);
                    }
                }
            }
        });

    }

    /**
     * Find out what the image url is on the remote parse store. Start a download of the image if
     * it has not already been downloaded.
     *
     * @param promotionObject the promotion parse object which may be used to help us find the image in the Image parse object.
     * @param deviceDpi determines which image should be downloaded depending on the device screen's dpi
     * @param promotionName name of the promotion, used for analytics
     */
    private void getImageData(ParseObject promotionObject, final String deviceDpi, final String promotionName) {
        LogUtil.d(LOG_TAG, "Trying to get the image information from parse. imageObjectId=[" +
                promotionObject.getString(PromotionHelpers.PARSE_FIELD_NAME_PROMOTION_IMAGE_OBJECT_ID) + "]");

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Image");

        // Retrieve the object by objectId in the background
        query.getInBackground(promotionObject.getString(PromotionHelpers.PARSE_FIELD_NAME_PROMOTION_IMAGE_OBJECT_ID), new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    LogUtil.d(LOG_TAG, "Image information retrieved successfully. objectId=[" + object.getObjectId() + "]");

                    // Both URLs come from density-specific columns. For example, "xhdpi" with
                    // Background gives the column "xhdpiImagePath". If that column is absent for
                    // this density, the URL may be null.
                    final String urlForBackground =
                            PromotionHelpers.getUrlForScreenDensity(object,
                                    deviceDpi,
                                    PromotionHelpers.PromotionDownloadImageType.Background);
                    final String urlForSplash =
                            PromotionHelpers.getUrlForScreenDensity(object,
                                    deviceDpi,
                                    PromotionHelpers.PromotionDownloadImageType.Splash);

                    LogUtil.d(LOG_TAG, "Checking to see if background image for promotion has already been downloaded. url=[" + urlForBackground + "]");
                    // The download check is keyed on the URL and the image type. Changing an image
                    // URL on the server therefore causes a new download, while an unchanged URL is
                    // skipped.
                    if (ImageStorage.hasFileBeenDownloaded(urlForBackground, PromotionHelpers.PromotionDownloadImageType.Background)) {
                        LogUtil.d(LOG_TAG, "Background image has already been downloaded. There is no need to re-download it.");
                    } else {
                        LogUtil.d(LOG_TAG, "Background image has not been downloaded. Initiating download. url=[" + urlForBackground + "]");
                        new ImageDownloader(urlForBackground, new ImageDownloadCompletedCallback() {
                            @Override
                            public void OnCompleted(Bitmap bitmap, String filename) {
                                LogUtil.d(LOG_TAG, "Downloading of background image completed. fileName=[" + filename + "]");
                                PreferencesUtils.storePromotionsBackgroundImageFileName(RockOnApplication.getApplication(), filename);
                                AnalyticsUtil.localyticsEvent(
                                        PromotionHelpers.getPromotionAnalyticsEvent(
                                                promotionName,
                                                PromotionHelpers.PromotionAnalyticsEventType.BackgroundImageDownloaded
                                        )
                                );
                                // Only the background download broadcasts a UI update. The splash
                                // image is only picked up the next time the splash screen reads
                                // the preferences.
                                triggerUIUpdate(false, promotionName);
                            }

                            @Override
                            public void onFailed(String filename) {
                                LogUtil.d(LOG_TAG, "Downloading of background image failed. fileName=[" + filename + "]");
                                AnalyticsUtil.localyticsEvent(
                                        PromotionHelpers.getPromotionAnalyticsEvent(
                                                promotionName,
                                                PromotionHelpers.PromotionAnalyticsEventType.BackgroundImageDownloadFailed
                                        )
                                );
                            }

                        }).execute();
                    }

                    LogUtil.d(LOG_TAG, "Checking to see if splash image for promotion has already been downloaded. url=[" + urlForSplash + "]");
                    if (ImageStorage.hasFileBeenDownloaded(urlForSplash, PromotionHelpers.PromotionDownloadImageType.Splash)) {
                        LogUtil.d(LOG_TAG, "Splash image has already been downloaded. There is no need to re-download it.");
                    } else {
                        LogUtil.d(LOG_TAG, "Splash image has not been downloaded. Initiating download. url=[" + urlForSplash + "]");
                        new ImageDownloader(urlForSplash, new ImageDownloadCompletedCallback() {
                            @Override
                            public void OnCompleted(Bitmap bitmap, String filename) {
                                LogUtil.d(LOG_TAG, "Downloading of splash image completed. fileName=[" + filename + "]");
                                PreferencesUtils.storePromotionsSplashImageFileName(RockOnApplication.getApplication(), filename);
                                AnalyticsUtil.localyticsEvent(
                                        PromotionHelpers.getPromotionAnalyticsEvent(
                                                promotionName,
                                                PromotionHelpers.PromotionAnalyticsEventType.SplashImageDownloaded
                                        )
                                );
                            }

                            @Override
                            public void onFailed(String filename) {
                                LogUtil.d(LOG_TAG, "Downloading of splash image failed. fileName=[" + filename + "]");
                                AnalyticsUtil.localyticsEvent(
                                        PromotionHelpers.getPromotionAnalyticsEvent(
                                                promotionName,
                                                PromotionHelpers.PromotionAnalyticsEventType.SplashImageDownloadFailed
                                        )
                                );
                            }

                        }).execute();
                    }

                } else {
                    LogUtil.e(LOG_TAG, "Unable to retrieve the Image information from parse. errorCode=[" + e.getCode()
                            + "] objectId=[" + promotionObject.getString(PromotionHelpers.PARSE_FIELD_NAME_PROMOTION_IMAGE_OBJECT_ID) + "]", e);
                }
            }
        });

    }

    /**
     * Attempt to update the UI with a promotional backdrop (if we have found one).
     *
     * @param useDefaultBackgroundIfPromotionalImageNotFound initialize this to true if you DO want to force a default background (because the promotion has expired)
     * @param promotionName the name of the promotion. Mainly used for Analytics.
     */
    private void triggerUIUpdate(boolean useDefaultBackgroundIfPromotionalImageNotFound, final String promotionName) {
        LogUtil.d(LOG_TAG, "Building intent to update the background. This intent will force the default background if the promotional one is not found. " +
                "action=[" + PromotionHelpers.ACTION_UPDATE_UI_FOR_PROMO + "]");

        Intent newIntent = new Intent(PromotionHelpers.ACTION_UPDATE_UI_FOR_PROMO);

        if (useDefaultBackgroundIfPromotionalImageNotFound) {
            // The extra is only added when the flag is true, so receivers should read it with a
            // default of false.
            newIntent.putExtra(PromotionHelpers.INTENT_EXTRA_PROMOTION_REAPPLY_DEFAULT_IF_IMAGE_NOT_FOUND, true);
        }

        newIntent.putExtra(PromotionHelpers.INTENT_EXTRA_PROMOTION_NAME, promotionName);

        LocalBroadcastManager.getInstance(RockOnApplication.getApplication()).sendBroadcast(newIntent);
    }

    /**
     * Deletes all files and also logs an event for the promotion delete action.
     *
     * @param promotionName the name of the promotion (used for analytics)
     */
    private void deleteFilesAndLogEvents(final String promotionName) {
        // The whole storage folder is cleared, not just this promotion's files. The returned list
        // of deleted names is what decides which delete events get logged.
        List<String> deletedList = ImageStorage.cleanStorageFolder();

        // A null or empty list means nothing was deleted, so no delete events are logged.
        if (deletedList != null && deletedList.size() != 0) {
            String splashImageFilename = PreferencesUtils.getPromotionsSplashImageFileName(RockOnApplication.getApplication());
            if (splashImageFilename != null && deletedList.contains(splashImageFilename)) {
                AnalyticsUtil.localyticsEvent(
                        PromotionHelpers.getPromotionAnalyticsEvent(
                                promotionName,
                                PromotionHelpers.PromotionAnalyticsEventType.SplashImageDeleted
                        )
                );
            }

            String backgroundImageFilename = PreferencesUtils.getPromotionsBackgroundImageFileName(RockOnApplication.getApplication());
            if (backgroundImageFilename != null && deletedList.contains(backgroundImageFilename)) {
                AnalyticsUtil.localyticsEvent(
                        PromotionHelpers.getPromotionAnalyticsEvent(
                                promotionName,
                                PromotionHelpers.PromotionAnalyticsEventType.BackgroundImageDeleted
                        )
                );
            }
        }
    }

    /**
     * Browses through the devices dpi and returns a string to indicate the current densityDpi
     * bucket.
     *
     * @param context the context that we'll use to determine the device's dpi
     * @return symbolic name for the given density (ldpi, mdpi, hdpi, xhdpi, xxhdpi, xxxhdpi), "ldpi" for anything below mdpi
     */
    private static String getDensityName(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        if (density >= 4.0) {
            return "xxxhdpi";
        }
        // The upper-bound checks in these conditions are already guaranteed by the earlier
        // returns, so only the lower bounds actually select the bucket.
        if (density >= 3.0 && density < 4.0) {
            return "xxhdpi";
        }
        if (density >= 2.0) {
            return "xhdpi";
        }
        if (density >= 1.5 && density < 2.0) {
            return "hdpi";
        }
        if (density >= 1.0 && density < 1.5) {
            return "mdpi";
        }
        return "ldpi";
    }
}
