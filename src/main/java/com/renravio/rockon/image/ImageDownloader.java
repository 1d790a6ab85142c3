/*
 * Downloads an image from a URL on a background thread and decodes it to a Bitmap. It saves the
 * image through ImageStorage under the URL's last path segment, then reports to the callback on
 * the UI thread. doInBackground returns any caught exception as a failure marker. onPostExecute
 * calls onFailed when that result is non-null and OnCompleted otherwise.
 */
package com.renravio.rockon.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.renravio.rockon.Utils.LogUtil;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageDownloader extends AsyncTask<Object, Object, Object> {
    private static final String LOG_TAG = "ImageDownloader";

    private ImageDownloadCompletedCallback callback;
    private ImageStorage.ImageType imageType;
    private String imageUrl;
    private String imageName;
    private Bitmap bitmap;
    private long startTimeMs;

    public ImageDownloader(String url, ImageDownloadCompletedCallback imageDownloadCompletedCallback){
        callback = imageDownloadCompletedCallback;
        imageName = ImageStorage.getFileNameFromUrl(url);
        imageUrl = url;
        // The type depends only on a case-sensitive ".png" suffix: "banner.png" saves as PNG,
        // while "banner.PNG" or "banner.png?v=2" falls back to JPG.
        imageType = imageName.endsWith(".png") ? ImageStorage.ImageType.PNG : ImageStorage.ImageType.JPG;
    }

    @Override
    protected Object doInBackground(Object... objects) {
        try{
            LogUtil.d(LOG_TAG, "Downloading image in the background. url=[" + imageUrl + "]");
            startTimeMs = System.currentTimeMillis();
            URL url = new URL(imageUrl);
            URLConnection conn = url.openConnection();
            InputStream in = conn.getInputStream();
            // If decoding yields no bitmap, the save below throws on it and the catch reports the
            // download as failed.
            bitmap = BitmapFactory.decodeStream(in);
            in.close();

            // save the image to the sd card
            ImageStorage.saveToSdCard(bitmap, imageName, imageType);
        }catch(Exception ex){
            LogUtil.e(LOG_TAG, "Could not download the image. url=[" + imageUrl + "]");
            // onPostExecute reports the failure on the UI thread.
            return ex;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        long endTime = System.currentTimeMillis();
        // startTimeMs is set in doInBackground, so the duration covers the download and save plus
        // the wait before this UI-thread callback.
        long duration = endTime - startTimeMs;
        LogUtil.d(LOG_TAG, "Image download completed. url=[" + imageUrl + "] name=[" + imageName + "] duration=[" + duration + "]");

        if (o != null) {
            callback.onFailed(imageName);
            return;
        }

        try{
            this.callback.OnCompleted(bitmap, imageName);
        }catch(Exception ex){
            LogUtil.e(LOG_TAG, "Error when trying to save the image to the sd card", ex);
            callback.onFailed(imageName);
        }

    }
}
