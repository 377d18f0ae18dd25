/*
 * Message 0 sets dismissed before starting the OK animation, so the next run of OkButtonTask sees
 * it and stops the flashing; other codes do nothing.
 */
package com.garsario.apkservice;

import android.os.Handler;
import android.os.Message;

final class OkButtonHandler extends Handler
{
    final NewActivity activity;

    OkButtonHandler(NewActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 0:
                this.activity.dismissed = true;
                this.activity.startOkAnimation();
            break;
        }
    }
}
