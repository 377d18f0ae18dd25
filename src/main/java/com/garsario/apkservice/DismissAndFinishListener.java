/*
 * Dialog button handler that dismisses the dialog it was built with, not the one Android passes
 * in, and then finishes the host activity.
 */
package com.garsario.apkservice;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class DismissAndFinishListener implements DialogInterface.OnClickListener
{
    final AdShowActivity activity;
    private final AlertDialog dialog;

    DismissAndFinishListener(AdShowActivity activity, AlertDialog dialog)
    {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface d, int which)
    {
        this.dialog.dismiss();
        this.activity.activity.finish();
    }
}
