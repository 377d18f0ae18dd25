/*
 * Neutral button listener for NewActivity's fallback AlertDialog; it runs closeAction, the same
 * action as the skinned close button.
 */
package com.garsario.apkservice;

import android.content.DialogInterface;

final class NeutralClickListener implements DialogInterface.OnClickListener
{
    final NewActivity activity;

    NeutralClickListener(NewActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        this.activity.runAction(activity.closeAction);
    }
}
