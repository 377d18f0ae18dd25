/*
 * Downloads one URL into StoragePaths.appDir using a throwaway Ad built from the URL, hands a
 * successful file to the installer, and then leaves DownloadManager's list.
 */
package com.garsario.apkservice.download;

import android.content.Context;

import com.garsario.apkservice.Ad;
import com.garsario.apkservice.support.StoragePaths;
import com.garsario.apkservice.util.AppHelper;

// 网页中的下载：下载到 StoragePaths.appDir 后交给安装程序
public final class DownloadTask extends Thread {
    private Context context;
    private String url;

    public DownloadTask(Context context, String url) {
	this.context = context;
	this.url = url;
    }

    public String getUrl() {
	return url;
    }

    @Override
    public final void run() {
	// Last path segment as the name: .../files/game.apk gives game.apk; with no slash the whole
	// URL is kept.
	String fileName = url.substring(url.lastIndexOf('/') + 1);
	Ad ad = new Ad();
	ad.setFileName(fileName);
	ad.setDownloadAddress(url);
	ad.setTitle(fileName);
	if (Downloader.downloadFile(url, StoragePaths.appDir, fileName, ad, null)) {
	    AppHelper.downloadAndInstall(context, fileName, StoragePaths.appDir,
		    true);
	}
	DownloadManager.getInstance().getTasks().remove(this);
    }
}
