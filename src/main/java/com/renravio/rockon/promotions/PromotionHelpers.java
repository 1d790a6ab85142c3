package com.renravio.rockon.promotions;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.renravio.rockon.Utils.LogUtil;
import com.renravio.rockon.Utils.PreferencesUtils;
import com.renravio.rockon.image.ImageStorage;
import com.parse.ParseObject;

import java.io.File;

/**
 * Contains helper methods and constants for Promotion management.
 */
public class PromotionHelpers {

    /** Tag used to identify any messages using android's log utility */
    private static final String LOG_TAG = PromotionHelpers.class.getSimpleName();

    /** Intent extra key carrying the name of the promotion */
    public static final String INTENT_EXTRA_PROMOTION_NAME = "INTENT_EXTRA_PROMOTION_NAME";

    /** Ask the system to reapply the default background image when it fails to find a promotional image */
    public static final String INTENT_EXTRA_PROMOTION_REAPPLY_DEFAULT_IF_IMAGE_NOT_FOUND = "INTENT_EXTRA_PROMOTION_REAPPLY_DEFAULT_IF_IMAGE_NOT_FOUND";

    /** Action to be broadcast to UI so the background can be updated */
    public static final String ACTION_UPDATE_UI_FOR_PROMO = "com.renravio.rockon.promotions.action.UPDATE_UI";

    /**
     * Used in {@link PromotionHelpers#getUrlForScreenDensity(com.parse.ParseObject, String, com.renravio.rockon.promotions.PromotionHelpers.PromotionDownloadImageType)}
     * */
    public enum PromotionDownloadImageType {
        Background,
        Splash
    }

    /**
     * Types of possible analytic events that can be logged for the promotional events.
     */
    public enum PromotionAnalyticsEventType {
        SplashImageDownloaded,
        BackgroundImageDownloaded,
        SplashImageDownloadFailed,
        BackgroundImageDownloadFailed,
        SplashImageDisplayed,
        BackgroundImageDisplayed,
        PromotionBackgroundImageReplacedDefault,
        DefaultBackgroundImageReplacedPromotion,
        SplashImageDeleted,
        BackgroundImageDeleted
    };

    // Promotion information
    public static final String PARSE_FIELD_NAME_PROMOTION_NAME = "promotionName";
    public static final String PARSE_FIELD_NAME_PROMOTION_START_DATE = "startDate";
    public static final String PARSE_FIELD_NAME_PROMOTION_END_DATE = "endDate";
    public static final String PARSE_FIELD_NAME_PROMOTION_IMAGE_OBJECT_ID = "imageObjectId";

    // Image information used in the Image class in parse
    public static final String PARSE_FIELD_NAME_IMAGE_BACKGROUND_IMAGE_NAME = "Image";
    public static final String PARSE_FIELD_NAME_IMAGE_SPLASH_IMAGE_NAME = "Splash";
    public static final String PARSE_FIELD_NAME_IMAGE_PATH = "Path";

    /**
     * A promotion runs from its start time inclusive to its end time exclusive. A missing
     * startDate or endDate field makes getDate return null, and the getTime call then throws.
     */
    public static boolean isPromotionRunning(ParseObject promotion) {
        final long now = System.currentTimeMillis();

        final long startDate = promotion.getDate(PARSE_FIELD_NAME_PROMOTION_START_DATE).getTime();
        final long endDate = promotion.getDate(PARSE_FIELD_NAME_PROMOTION_END_DATE).getTime();

        return (now >= startDate && now < endDate);
    }

    /**
     * For example, a deviceDpi of "hdpi" with Splash reads the column "hdpiSplashPath". The result
     * is null if that column does not exist on the object.
     */
    public static String getUrlForScreenDensity(ParseObject imageObject, final String deviceDpi, final PromotionDownloadImageType imageType) {
        StringBuilder fieldNameStringBuilder = new StringBuilder();
        fieldNameStringBuilder.append(deviceDpi);
        fieldNameStringBuilder.append(imageType == PromotionDownloadImageType.Background ?
                        PromotionHelpers.PARSE_FIELD_NAME_IMAGE_BACKGROUND_IMAGE_NAME :
                        PromotionHelpers.PARSE_FIELD_NAME_IMAGE_SPLASH_IMAGE_NAME);
        fieldNameStringBuilder.append(PromotionHelpers.PARSE_FIELD_NAME_IMAGE_PATH);
        return imageObject.getString(fieldNameStringBuilder.toString());
    }

    /**
     * This method will check to see if a promotion's image should be displayed. If so a
     * promotional image will be applied to the given {@link android.view.View}. If we could not
     * find a promotional image for the given image type (background or splash) then FALSE
     * is returned.
     *
     * @param context the context that is used to grab information from {@link com.renravio.rockon.Utils.PreferencesUtils}.
     * @param imageType Determines which image we should be using (background or splash).
     * @param viewForBackground The background view of the splash or main activity (This view will have the promotional image applied to it).
     * @return TRUE if a background image has been set.
     */
    public static boolean showPromotionImageIfAvailable(Context context, PromotionDownloadImageType imageType, View viewForBackground) {
        boolean promotionalImageSet = false;

        File promotionalImage = PromotionHelpers.getPromotionImageIfAvailable(context, imageType);
        if (promotionalImage != null) {
            PromotionHelpers.setBackgroundDrawableOnView(promotionalImage, viewForBackground);

            promotionalImageSet = true;
        }

        return promotionalImageSet;
    }

    /**
     * This method will check to see if a promotion's image should be displayed. If so a File object
     * will be returned. Otherwise a NULL value will be returned. This method always returns NULL
     * if it cannot find an image that is associated with a promotion.
     *
     * @param context the context that is used to grab information from {@link com.renravio.rockon.Utils.PreferencesUtils}.
     * @param imageType Determines which image we should be using (background or splash).
     */
    public static File getPromotionImageIfAvailable(Context context, PromotionDownloadImageType imageType) {
        final String imageTypeString = imageType == PromotionDownloadImageType.Background ? "background" : "splash";
        File file = null;

        LogUtil.d(LOG_TAG, "Attempting to retrieve the promotions information from the shared preferences");

        long startDate = PreferencesUtils.getPromotionsStartDate(context);

        // A start date of -1 is the preferences marker for no stored promotion, which is the state
        // after clearPromotionsInformation.
        if (startDate == -1L) {
            LogUtil.d(LOG_TAG, "No promotions information found in the shared preferences. Using default " + imageTypeString + " image");
            file = null;
        } else {
            // Only if promotion information exists in the shared preferences do we check whether the promotion is running.
            final long endDate = PreferencesUtils.getPromotionsEndDate(context);

            LogUtil.d(LOG_TAG, "Promotion information retrieved from shared preferences. startDate=[" + startDate + "] endDate=[" + endDate + "]");

            final long now = System.currentTimeMillis();

            // This uses the same start-inclusive, end-exclusive window as isPromotionRunning. An
            // expired promotion therefore shows the default image even before the next remote
            // check clears it.
            if (now >= startDate && now < endDate) {
                // Make sure we have file names
                String promotionsImageFilename;

                if (imageType == PromotionDownloadImageType.Background) {
                    promotionsImageFilename = PreferencesUtils.getPromotionsBackgroundImageFileName(context);
                } else {
                    promotionsImageFilename = PreferencesUtils.getPromotionsSplashImageFileName(context);
                }

                if (promotionsImageFilename == null) {
                    LogUtil.d(LOG_TAG, "No file name found in the shared preferences for the " + imageTypeString + " image. Using default " + imageTypeString + " image.");
                    file = null;
                } else {
                    LogUtil.d(LOG_TAG, "The " + imageTypeString + " image filename=[" + promotionsImageFilename + "]");

                    // The file name is only trusted if ImageStorage can still find the file, so a
                    // file deleted from storage also falls back to the default image.
                    file = ImageStorage.getImage(promotionsImageFilename);

                    if (file == null) {
                        LogUtil.d(LOG_TAG, "No file found on sd card for the " + imageTypeString + " image. Using default " + imageTypeString + " image.");
                    }
                }
            } else {
                LogUtil.d(LOG_TAG, "Promotion has finished. Using default " + imageTypeString + " image.");
            }
        }

        return file;
    }

    /**
     * Sets the drawable as the background on the view.
     *
     * @param imageFile a file object that points to an image found in the storage folder
     * @param viewWithBackground the view that will have its drawable set to a bitmap representation of the imageFile object
     */
    public static void setBackgroundDrawableOnView(File imageFile, View viewWithBackground) {
        // The bitmap is decoded from the file path on the calling thread, and the view is changed
        // here, so this method must be called on the UI thread.
        viewWithBackground.setBackgroundDrawable(new BitmapDrawable(imageFile.getAbsolutePath()));

        LogUtil.d(LOG_TAG, "Promotion image successfully set.");
    }

    /**
     *
     * @param promotionName the value that we found in the {@link com.parse.ParseObject} with the
     *                      column label of {@link com.renravio.rockon.promotions.PromotionHelpers#PARSE_FIELD_NAME_PROMOTION_NAME}
     * @param type which determines the particular analytic string that we are building
     * @return the promotional information (with event type) for an analytics event specific to Promotions
     * @see com.renravio.rockon.Utils.AnalyticsUtil#localyticsEvent(String)
     */
    public static String getPromotionAnalyticsEvent(final String promotionName, PromotionAnalyticsEventType type) {
        // The leading space in each event label separates it from the promotion name. For example,
        // "Summer" with SplashImageDeleted gives "Summer Splash Image Deleted".
        String typeString = " UNKNOWN";

        switch (type) {
            case SplashImageDownloaded:
                typeString = " Splash Image Downloaded";
                break;
            case BackgroundImageDownloaded:
                typeString = " Background Image Downloaded";
                break;
            case SplashImageDownloadFailed:
                typeString = " Splash Image Download Failed";
                break;
            case BackgroundImageDownloadFailed:
                typeString = " Background Image Download Failed";
                break;
            case SplashImageDisplayed:
                typeString = " Splash Image Displayed";
                break;
            case BackgroundImageDisplayed:
                typeString = " Background Image Displayed";
                break;
            case PromotionBackgroundImageReplacedDefault:
                typeString = " Promotion Background Image Replaced Default";
                break;
            case DefaultBackgroundImageReplacedPromotion:
                typeString = " Default Background Image Replaced Promotion";
                break;
            case SplashImageDeleted:
                typeString = " Splash Image Deleted";
                break;
            case BackgroundImageDeleted:
                typeString = " Background Image Deleted";
                break;
        }

        // A null promotion name makes concat throw. This can happen on the missing-promotion path
        // when no name was ever stored.
        return promotionName.concat(typeString);
    }

}
