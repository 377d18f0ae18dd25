/*
 * Finishes NewActivity's host when a slide-out animation ends.
 */
package com.garsario.apkservice;

import android.view.animation.Animation;

final class SlideAnimationListener implements Animation.AnimationListener
{
    final NewActivity activity;

    SlideAnimationListener(NewActivity activity) 
    {
        this.activity = activity;
    }
    
    @Override
    public final void onAnimationEnd(Animation animation)
    {
        // After finishing, pending posts of dismissTask are removed so they do not run for a
        // finished host; any exception there is ignored.
        activity.activity.finish();
        
        try{
            activity.handler.removeCallbacks(activity.dismissTask);
        }catch (Exception e) {
        }
    }
    
    @Override
    public final void onAnimationRepeat(Animation animation){}
    @Override
    public final void onAnimationStart(Animation animation){}  
}
