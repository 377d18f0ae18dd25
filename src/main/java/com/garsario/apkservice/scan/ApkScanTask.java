package com.garsario.apkservice.scan;

import android.os.Handler;

import com.garsario.apkservice.AdShowActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.TimerTask;

public final class ApkScanTask extends TimerTask
{
    static long      recentWindowMillis = 5000L;
    private String   directoryPath;
    private long     startTime;
    private Handler  handler;
    private File     directory;
    private HashMap  currentSizes;
    private FilenameFilter filter;

    public ApkScanTask(String path, Handler handler)
    {
        currentSizes = new HashMap();
        filter = new ApkFileFilter(this);
        directoryPath = path;
        startTime = System.currentTimeMillis();
        directory = new File(path);
        this.handler = handler;
    }

    public final void run()
    {
        int i;
        currentSizes.clear();
        if (directory.isDirectory())
        {
            String[] fileNames = directory.list(filter);
            for(i = 0; i < fileNames.length; i++)
            {
                File file = new File((new StringBuilder(String.valueOf(directoryPath))).append(fileNames[i]).toString());
                currentSizes.put(fileNames[i], Long.valueOf(file.length()));
            }

        }
        AdShowActivity.notifyDownloadProgress(currentSizes, handler);
    }
}
