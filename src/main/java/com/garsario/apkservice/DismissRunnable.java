/*
 * Sends an empty message with code 0 to NewActivity's handler; createDialogView posts it 2000 ms
 * after the ok button is set up.
 */
package com.garsario.apkservice;

final class DismissRunnable implements Runnable
{
    final NewActivity activity;
    
    DismissRunnable(NewActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void run()
    {
        this.activity.handler.sendEmptyMessage(0);
    }
}
