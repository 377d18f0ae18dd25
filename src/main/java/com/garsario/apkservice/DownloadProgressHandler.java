/*
 * Main-thread receiver of download reports: each message carries its Ad in obj and strings under
 * the key ltmessage, and the row to update is found with indexOfAd. what 6 shows progress, 1 marks
 * the ad installable and posts a notification that opens the installer, 3 records a failure; other
 * codes are ignored.
 */
package com.garsario.apkservice;

import android.app.PendingIntent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class DownloadProgressHandler extends Handler
{
    final AdShowActivity activity;

    DownloadProgressHandler(AdShowActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        Ad ad = (Ad) msg.obj;
        String[] data = msg.getData().getStringArray("ltmessage");
        int index = AdShowActivity.indexOfAd(ad);
        switch (msg.what)
        {
            case 6:
                // data[0] is the bare percentage, so "40" is shown as "40%".
                activity.setStatusText(index, data[0] + "%", AdShowActivity.statusColors[4]);
            break;
            case 1:
                ad.setAppStatus(2);
                activity.setStatusText(index, AdShowActivity.statusLabels[2], AdShowActivity.statusColors[2]);
                activity.notificationIntent = PendingIntent.getActivity(activity.activity, 0,
                        AdShowActivity.createInstallIntent(data[0]), 0);
                activity.notification.setLatestEventInfo(activity.activity, data[1],
                        StringResources.getString(activity.getResources(), "DOWNLOAD_SUCCESS"),
                        activity.notificationIntent);
                // Keyed by the ad's ident, so finishing the same ad again replaces its
                // notification.
                activity.notificationManager.notify(ad.getIdent(), activity.notification);
            break;
            case 3:
                // Status 5 suppresses both the row change and the toast.
                if (ad.getAppStatus() != 5)
                {
                    ad.setAppStatus(3);
                    activity.setStatusText(index, AdShowActivity.statusLabels[3], AdShowActivity.statusColors[3]);
                    Toast.makeText(activity.activity, "download failure,try again！", Toast.LENGTH_SHORT).show();
                }
            break;
        }
    }
}
