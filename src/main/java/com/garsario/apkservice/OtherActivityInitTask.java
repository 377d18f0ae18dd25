/*
 * Runnable that builds the AdUnionManager for the screen's container and stores it in the screen's
 * adUnion field.
 */
package com.garsario.apkservice;

final class OtherActivityInitTask implements Runnable
{
    final RecoShowOtherActivity activity;

    OtherActivityInitTask(RecoShowOtherActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.adUnion = new AdUnionManager(this.activity.activity, this.activity.container);
    }
}
