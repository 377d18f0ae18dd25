/*
 * Touch listener that finishes the host activity when the finger lifts; it returns false so the
 * touched view still handles the event itself.
 */
package com.garsario.apkservice;

import android.view.MotionEvent;
import android.view.View;

final class BackButtonTouchListener implements View.OnTouchListener
{
    final AdShowActivity activity;

    BackButtonTouchListener(AdShowActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            this.activity.activity.finish();
        }
        return false;
    }
}
