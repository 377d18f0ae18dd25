/*
 * Reposts itself on the activity's handler; because dismissed is checked before each flip, setting
 * it ends the chain at the next tick.
 */
package com.garsario.apkservice;

// 弹窗显示期间每300毫秒交替OK按钮的背景，直到交给动画帧
final class OkButtonTask implements Runnable
{
    final NewActivity activity;
    /**
     * Starts false, so the first run shows okFlipBg.
     */
    private boolean flipped = false;

    OkButtonTask(NewActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        if (this.activity.dismissed)
        {
            return;
        }
        flipped = !flipped;
        this.activity.okButton.setBackgroundDrawable(flipped ? this.activity.okFlipBg : this.activity.okBg);
        this.activity.handler.postDelayed(this, 300);
    }
}
