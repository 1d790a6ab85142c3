package com.renravio.rockon.image;

import android.graphics.Bitmap;

/**
 * Callers of ImageDownloader receive onFailed when the download or save fails, and also after
 * OnCompleted when OnCompleted throws.
 */
public interface ImageDownloadCompletedCallback {
    public void OnCompleted(Bitmap bitmap, String imageName);
    public void onFailed(String imageName);
}
