/*
 * Click listener that runs NewActivity's closeAction, by default "close", which slides the panel
 * out to the right.
 */
package com.garsario.apkservice;

import android.view.View;

final class CloseClickListener implements View.OnClickListener
{
    final NewActivity activity;

    CloseClickListener(NewActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v)
    {
        this.activity.runAction(activity.closeAction);
    }
}
