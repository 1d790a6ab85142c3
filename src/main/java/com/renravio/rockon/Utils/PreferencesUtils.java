/*
 * Persists the current promotion's start date, end date and name, plus its splash and background
 * image file names, in the app's default SharedPreferences and reads them back. Dates are stored
 * as epoch milliseconds. The two image names are written by their own store methods, so storing
 * promotion information leaves any earlier image names in place. clearPromotionsInformation
 * removes all five keys together; afterwards the getters return -1 for dates and null for strings.
 */
package com.renravio.rockon.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.parse.ParseObject;
import com.renravio.rockon.promotions.PromotionHelpers;

public class PreferencesUtils {

    private static final String LOG_TAG = "PreferencesUtils";
    private static final String SHARED_PREFERENCES_PROMOTIONS_START_DATE = "SHARED_PREFERENCES_PROMOTIONS_START_DATE";
    private static final String SHARED_PREFERENCES_PROMOTIONS_END_DATE = "SHARED_PREFERENCES_PROMOTIONS_END_DATE";
    private static final String SHARED_PREFERENCES_PROMOTIONS_NAME = "SHARED_PREFERENCES_PROMOTIONS_NAME";
    private static final String SHARED_PREFERENCES_PROMOTIONS_SPLASH_IMAGE_FILE_NAME = "SHARED_PREFERENCES_PROMOTIONS_SPLASH_IMAGE_FILE_NAME";
    private static final String SHARED_PREFERENCES_PROMOTIONS_BACKGROUND_IMAGE_FILE_NAME = "SHARED_PREFERENCES_PROMOTIONS_BACKGROUND_IMAGE_FILE_NAME";


    /**
     * Reads the start date, end date and name fields of the Parse object, using the field names
     * defined in PromotionHelpers. getTime turns each date into the epoch milliseconds that the
     * long getters return.
     */
    public static void storePromotionsInformation(Context context, ParseObject promotionsObject) {
        // retrieve the shared prefernces editor
        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPreferencesEditor.putLong(SHARED_PREFERENCES_PROMOTIONS_START_DATE, promotionsObject.getDate(PromotionHelpers.PARSE_FIELD_NAME_PROMOTION_START_DATE).getTime());
        sharedPreferencesEditor.putLong(SHARED_PREFERENCES_PROMOTIONS_END_DATE, promotionsObject.getDate(PromotionHelpers.PARSE_FIELD_NAME_PROMOTION_END_DATE).getTime());
        sharedPreferencesEditor.putString(SHARED_PREFERENCES_PROMOTIONS_NAME, promotionsObject.getString(PromotionHelpers.PARSE_FIELD_NAME_PROMOTION_NAME));
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so
        // the getters see the new values immediately even while the disk write is pending.
        sharedPreferencesEditor.apply();
    }

    /**
     * The image file names are cleared too, so ImageStorage.hasFileBeenDownloaded reports false
     * for earlier promotion images afterwards, even if their files are still on disk.
     */
    public static void clearPromotionsInformation(Context context) {
        LogUtil.d(LOG_TAG, "Clearing all the promotions information from the shared prefences");
        // retrieve the shared prefernces editor
        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // remove all the information related to the promotions
        sharedPreferencesEditor.remove(SHARED_PREFERENCES_PROMOTIONS_START_DATE);
        sharedPreferencesEditor.remove(SHARED_PREFERENCES_PROMOTIONS_END_DATE);
        sharedPreferencesEditor.remove(SHARED_PREFERENCES_PROMOTIONS_NAME);
        sharedPreferencesEditor.remove(SHARED_PREFERENCES_PROMOTIONS_SPLASH_IMAGE_FILE_NAME);
        sharedPreferencesEditor.remove(SHARED_PREFERENCES_PROMOTIONS_BACKGROUND_IMAGE_FILE_NAME);
        sharedPreferencesEditor.apply();
    }

    /**
     * ImageStorage.hasFileBeenDownloaded treats a splash image as downloaded only when this stored
     * name equals the last path segment of its URL, e.g. "promo.png" for ".../images/promo.png".
     */
    public static void storePromotionsSplashImageFileName(Context context, String fileName){
        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPreferencesEditor.putString(SHARED_PREFERENCES_PROMOTIONS_SPLASH_IMAGE_FILE_NAME, fileName);
        sharedPreferencesEditor.apply();
    }

    public static void storePromotionsBackgroundImageFileName(Context context, String fileName){
        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPreferencesEditor.putString(SHARED_PREFERENCES_PROMOTIONS_BACKGROUND_IMAGE_FILE_NAME, fileName);
        sharedPreferencesEditor.apply();
    }

    /**
     * -1 marks a date that was never stored or has been cleared; a stored value is epoch
     * milliseconds.
     */
    public static long getPromotionsStartDate(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(SHARED_PREFERENCES_PROMOTIONS_START_DATE, -1);
    }

    public static long getPromotionsEndDate(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(SHARED_PREFERENCES_PROMOTIONS_END_DATE, -1);
    }

    public static String getPromotionsName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_PREFERENCES_PROMOTIONS_NAME, null);
    }

    public static String getPromotionsSplashImageFileName(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_PREFERENCES_PROMOTIONS_SPLASH_IMAGE_FILE_NAME, null);
    }

    /**
     * Null when absent, and ImageStorage.hasFileBeenDownloaded treats null as matching no
     * downloaded file.
     */
    public static String getPromotionsBackgroundImageFileName(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_PREFERENCES_PROMOTIONS_BACKGROUND_IMAGE_FILE_NAME, null);
    }
}
