/*
 * Background thread that downloads one ad into AppConfig.appDirAlt, routing progress and results
 * to the screen's progressHandler.
 */
package com.garsario.apkservice;

import com.garsario.apkservice.download2.ApkDownloader;
import com.garsario.apkservice.util.AppConfig;

final class AppDownloadThread extends Thread
{
    final AdShowActivity activity;
    private final Ad ad;

    AppDownloadThread(AdShowActivity activity)
    {
        this.activity = activity;
        // Captured at construction, so a later change to currentAd does not redirect this
        // download.
        this.ad = activity.currentAd;
    }

    @Override
    public final void run()
    {
        ApkDownloader.downloadApk(ad.getDownloadAddress(), AppConfig.appDirAlt,
                ad.getFileName(), ad, this.activity.progressHandler);
    }
}
