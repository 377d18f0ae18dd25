/*
 * Dialog button handler that launches the package in args[3] and finishes the host activity; for
 * the prompt text Title|Content|null|com.example.game that is com.example.game.
 */
package com.garsario.apkservice;

import android.content.DialogInterface;

import com.garsario.apkservice.util.AppHelper;

final class LaunchOnClickListener implements DialogInterface.OnClickListener
{
    final AdShowActivity activity;
    private final String[] args;

    LaunchOnClickListener(AdShowActivity activity, String[] args)
    {
        this.activity = activity;
        this.args = args;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        AppHelper.launchApp(this.activity.activity, args[3]);
        this.activity.activity.finish();
    }
}
