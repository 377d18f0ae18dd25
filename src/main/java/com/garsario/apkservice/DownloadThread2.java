/*
 * Thread that rebuilds an Ad from the activity's adInfo list and downloads its file into
 * AppConfig.appDirAlt, passing the activity's downloadHandler along.
 */
package com.garsario.apkservice;

import com.garsario.apkservice.transfer.ApkDownloader;
import com.garsario.apkservice.util.AppConfig;
import com.garsario.apkservice.util.DeviceHelper;

final class DownloadThread2 extends Thread {
    final RecoShowActivity activity;

    DownloadThread2(RecoShowActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Ad ad = new Ad();
        // adInfo positions are 0 ident, 1 title, 2 download URL, 3 size; the file name is the text
        // after the last '/', so ".../get/app.apk" gives "app.apk", and a URL with no '/' is used
        // whole.
        String url = (String) this.activity.adInfo.get(2);
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        ad.setIdent(DeviceHelper.toInt((String) this.activity.adInfo.get(0)));
        ad.setTitle((String) this.activity.adInfo.get(1));
        ad.setFileName(fileName);
        ad.setDownloadAddress(url);
        ad.setSize((String) this.activity.adInfo.get(3));

        ApkDownloader.download(ad.getDownloadAddress(), AppConfig.appDirAlt, ad.getFileName(), ad, this.activity.downloadHandler);
    }
}
