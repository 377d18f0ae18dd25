/*
 * Handles downloads requested by a WebView in RecoShowActivity. When external storage is mounted,
 * it starts a DownloadTask through the shared DownloadManager unless a task for the same URL
 * already exists, and it shows a toast either way. If storage is not mounted, the request is
 * dropped without any message.
 */
package com.garsario.apkservice;

import android.app.Activity;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.widget.Toast;

import com.garsario.apkservice.download.DownloadManager;
import com.garsario.apkservice.download.DownloadTask;

import java.util.Iterator;

final class DownloadStartListener implements DownloadListener
{
    final RecoShowActivity activity;
    
    DownloadStartListener(RecoShowActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
    {
        Activity context = activity.hostActivity;
        
        boolean externalMemoryAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        
        if (externalMemoryAvailable)
        {
            // Linear search over the existing tasks: the first task whose URL equals url marks a
            // duplicate and ends the loop early, and an empty task list leaves noDuplicate true.
            boolean noDuplicate = true;
            Iterator iterator = DownloadManager.getInstance().getTasks().iterator();
            
            do
            {
                if (!iterator.hasNext())
                {
                    break;
                }
                
                if (((DownloadTask) iterator.next()).getUrl().equals(url))
                {
                    noDuplicate = false;
                    break;
                }
            }
            while (true);
            
            if (noDuplicate)
            {
                DownloadTask downloadTask = new DownloadTask(context, url);
                DownloadManager.getInstance().addTask(downloadTask);
                downloadTask.start();
            }
            
            // The toast also shows for a duplicate URL, where the existing task is left as it is
            // and no new one is added.
            Toast.makeText(context, "Start download.", Toast.LENGTH_SHORT).show();
        }
    }
}
