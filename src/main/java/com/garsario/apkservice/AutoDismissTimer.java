/*
 * Thread that waits three seconds, then on the UI thread closes the screen's progress dialog and
 * sets finishAllowed.
 */
package com.garsario.apkservice;

// 几秒后关闭加载框，此后返回键可以关闭界面
final class AutoDismissTimer extends Thread
{
    final RecoShowOtherActivity activity;

    AutoDismissTimer(RecoShowOtherActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        try
        {
            // An interrupt only shortens the wait; the dialog is still closed.
            Thread.sleep(3000);
        }
        catch (InterruptedException e)
        {
        }
        // The dialog may only be touched on the UI thread.
        this.activity.activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                activity.progressDialog.dismiss();
                activity.finishAllowed = true;
            }
        });
    }
}
