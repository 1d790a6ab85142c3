package com.renravio.rockon.image;

import android.graphics.Bitmap;

/**
 * Callers of ImageDownloader may receive onFailed twice, or onFailed then OnCompleted with a null
 * bitmap.
 */
public interface ImageDownloadCompletedCallback {
    public void OnCompleted(Bitmap bitmap, String imageName);
    public void onFailed(String imageName);
}
