/*
 * Keeps downloaded images in a hidden ".RenraVio" folder at the root of external storage.
 * saveToSdCard writes a bitmap there, and getImage and getFileNameFromUrl map names and URLs to
 * files in it. cleanStorageFolder deletes the folder with its contents and returns the names of
 * the deleted files. hasFileBeenDownloaded ties a file on disk to the image names recorded by
 * PreferencesUtils, using the URL's last path segment as the key shared by disk and preferences.
 */
package com.renravio.rockon.image;

import android.graphics.Bitmap;
import android.os.Environment;

import com.renravio.rockon.RockOnApplication;
import com.renravio.rockon.Utils.LogUtil;
import com.renravio.rockon.Utils.PreferencesUtils;
import com.renravio.rockon.promotions.PromotionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageStorage {
    private static final String FOLDER_PATH = ".RenraVio";
    private static final String LOG_TAG = "ImageStore";

    /**
     * Returns false when the folder cannot be created, and true once the bitmap has been
     * compressed into the file; the compress result itself is only logged. Any exception is logged
     * and rethrown to the caller.
     */
    public static boolean saveToSdCard(Bitmap bitmap, String imageName, ImageType extension)
            throws IOException {
        try {
            boolean saved = false;
            LogUtil.d(LOG_TAG, "Saving the image to the sd card. fileName=[" + imageName + "]");

            File sdcard = Environment.getExternalStorageDirectory();
            File folder = new File(sdcard.getAbsoluteFile(), FOLDER_PATH);
            // mkdir creates one level only, which is enough here because the external storage root
            // is the parent.
            if (!folder.exists() && !folder.mkdir()) {
                LogUtil.d(LOG_TAG, "Could not create the folder to store");
            } else {

                File file = new File(folder.getAbsoluteFile(), imageName);

                // If the delete fails, the FileOutputStream below still truncates and overwrites
                // the existing file.
                if (file.exists()) {
                    LogUtil.d(LOG_TAG, "File already exists. Deleting it. path=[" + file.getAbsolutePath() + "]");
                    if (!file.delete()) {
                        LogUtil.d(LOG_TAG, "Could not delete the file. path=[" + file.getAbsolutePath() + "]");
                    }
                }

                LogUtil.d(LOG_TAG, "Writing bitmap file to disk");
                FileOutputStream out = new FileOutputStream(file);
                boolean writtenSuccessfully;
                try {
                    // Quality 100 is the maximum for JPEG and is ignored for PNG, which is
                    // lossless.
                    writtenSuccessfully = bitmap.compress(extension == ImageType.JPG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                } finally {
                    out.close();
                }

                LogUtil.d(LOG_TAG, "Written to disk successful=[" + writtenSuccessfully + "]");
                saved = true;
            }
            return saved;
        }catch(Exception ex){
            LogUtil.e(LOG_TAG, "Could not write the bitmap to the disk. fileName=[" + imageName + "]", ex);
            // Rethrowing a caught Exception compiles under "throws IOException" because precise
            // rethrow counts only the checked exceptions the try block can throw. A new call
            // throwing another checked type would need the signature widened.
            throw ex;
        }
    }

    /**
     * Builds the path without checking that the file exists. Returns null when the storage root is
     * missing or building the path throws.
     */
    public static File getImage(String imageName) {

        File mediaImage = null;
        try {
            String root = Environment.getExternalStorageDirectory().toString();
            File myDir = new File(root);
            if (!myDir.exists())
                return null;

            mediaImage = new File(myDir.getPath() + "/" + FOLDER_PATH + "/" + imageName);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "Unable to get the image file from the sd card. imageName=[" + imageName + "]");
        }
        return mediaImage;
    }

    public static String getFileNameFromUrl(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    public static List<String> cleanStorageFolder(){
        File sdcard = Environment.getExternalStorageDirectory();
        File folder = new File(sdcard.getAbsoluteFile(), FOLDER_PATH);

        LogUtil.d(LOG_TAG, "Cleaning the storage folder. path=[" + folder.getAbsolutePath() + "]");

        List<String> deletedFiles = new ArrayList<String>();
        // The folder itself is deleted too, and the list holds bare file names, not paths.
        deleteRecursive(folder, deletedFiles);

        return deletedFiles;
    }

    private static void deleteRecursive(File fileOrDirectory, List<String> deletedFiles) {
        // Children are deleted first because File.delete fails on a non-empty directory.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child, deletedFiles);
        }

        LogUtil.d(LOG_TAG, "Deleting path=[" + fileOrDirectory.getAbsolutePath() + "]");
        String fileOrFolderName = fileOrDirectory.getName();
        // Captured before deleting, since isFile reports false once the file is gone; only files,
        // not folders, are added to the list.
        boolean isFile = fileOrDirectory.isFile();

        if(fileOrDirectory.delete()){
            LogUtil.d(LOG_TAG, "Deleting successful path=[" + fileOrDirectory.getAbsolutePath() + "]");
            if(isFile){
                LogUtil.d(LOG_TAG, "Adding file to list of deleted files. fileName=[" + fileOrFolderName + "]");
                deletedFiles.add(fileOrFolderName);
            }
        }else{
            LogUtil.d(LOG_TAG, "Deleting unsuccessful path=[" + fileOrDirectory.getAbsolutePath() + "]");
        }
    }

    /**
     * True only when the folder and the file named after the URL both exist and the same name is
     * recorded in preferences for that image type. Any type other than Background is checked
     * against the splash name.
     */
    public static boolean hasFileBeenDownloaded(String imageUrl, PromotionHelpers.PromotionDownloadImageType downloadedImageType){
        File sdcard = Environment.getExternalStorageDirectory();
        File folder = new File(sdcard.getAbsoluteFile(), FOLDER_PATH);
        if(!folder.exists())
            return false;

        String downloadedImageFileName = ImageStorage.getFileNameFromUrl(imageUrl);
        File file = new File(folder.getAbsoluteFile(), downloadedImageFileName);
        if(file.exists()){
            // check if the file name in the shared preferences matches with the current downloaded file
            String sharedPreferencesFileName = null;

            if(downloadedImageType == PromotionHelpers.PromotionDownloadImageType.Background){
                sharedPreferencesFileName = PreferencesUtils.getPromotionsBackgroundImageFileName(RockOnApplication.getApplication());
            }else{
                sharedPreferencesFileName = PreferencesUtils.getPromotionsSplashImageFileName(RockOnApplication.getApplication());
            }

            if(sharedPreferencesFileName != null && sharedPreferencesFileName.equals(downloadedImageFileName))
                return true;

            LogUtil.d(LOG_TAG, "File has been downloaded, but it is not found in the shared preferences. " +
                               "downloadedFileName=[" + downloadedImageFileName + "] " +
                               "sharedPreferencesFileName=[" + sharedPreferencesFileName + "] " +
                               "downloadUrl=[" + imageUrl + "] " +
                               "imageType=[" + (downloadedImageType == PromotionHelpers.PromotionDownloadImageType.Background ? "background" : "splash]"));

            return false;
        }
        return false;
    }

    public enum ImageType {
        JPG,
        PNG
    }

}
