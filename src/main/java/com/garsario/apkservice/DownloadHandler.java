/*
 * Receives download results for RecoShowActivity on the handler's thread. Code 3 shows a failure
 * toast, and code 1 installs the finished Ad's file from AppConfig.appDirAlt. Both clear the
 * activity's downloading flag, and other codes are ignored.
 */
package com.garsario.apkservice;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.garsario.apkservice.util.AppConfig;
import com.garsario.apkservice.util.AppHelper;

final class DownloadHandler extends Handler
{
    final RecoShowActivity activity;
    
    DownloadHandler(RecoShowActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 3:
                Toast.makeText(activity.hostActivity, "download failure,try again！", Toast.LENGTH_SHORT).show();
                activity.downloading = false;
            break;
            case 1:
                // For code 1, obj must be the Ad whose file finished downloading; its file name
                // selects what gets installed.
                Ad ad = (Ad) msg.obj;
                AppHelper.downloadAndInstall(activity.hostActivity, ad.getFileName(), AppConfig.appDirAlt, true);
                activity.downloading = false;
            break;
        }
    }
}
