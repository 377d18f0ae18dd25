/*
 * Base Runnable for pool work; its run does nothing, and each instance gets its own ApkDownloader
 * that subclasses such as DownloadTask use.
 */
package com.garsario.apkservice.task;

import com.garsario.apkservice.transfer.ApkDownloader;

public class Task implements Runnable {
    public ApkDownloader downloader = new ApkDownloader();
    public boolean       finished   = false;
    private String       tag;

    public Task() {
        tag = "";
    }

    @Override
    public void run() {
    }
}
