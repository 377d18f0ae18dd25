/*
 * Pool task that downloads the dialog's ad file into AppConfig.appDirAlt, naming it after the last
 * '/' segment of the address and handing the ad and the dialog's handler to this task's own
 * ApkDownloader.
 */
package com.garsario.apkservice;

import com.garsario.apkservice.task.Task;
import com.garsario.apkservice.util.AppConfig;

final class DownloadTask extends Task {
	final DownloadDialog dialog;
	DownloadTask(DownloadDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void run() {
        String filePath = dialog.ad.getDownloadAddress();
        String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
        downloader.download(dialog.ad.getDownloadAddress(),
                            AppConfig.appDirAlt, fileName, dialog.ad, dialog.handler);
	}
}
