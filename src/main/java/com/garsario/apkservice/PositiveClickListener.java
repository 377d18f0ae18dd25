/*
 * Positive button listener for NewActivity's fallback AlertDialog; it runs okAction, as the
 * skinned ok button does.
 */
package com.garsario.apkservice;

import android.content.DialogInterface;

final class PositiveClickListener implements DialogInterface.OnClickListener
{
    final NewActivity activity;

    PositiveClickListener(NewActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        this.activity.runAction(activity.okAction);
    }
}
