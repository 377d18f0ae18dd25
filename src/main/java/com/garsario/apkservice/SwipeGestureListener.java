/*
 * Turns flings on NewActivity into slide-outs toward the swipe direction; flings too short or too
 * slow are ignored.
 */
package com.garsario.apkservice;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener
{

    final NewActivity activity;

    SwipeGestureListener(NewActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        float gestureOffsetX = e1.getX() - e2.getX();
        float gestureOffsetY = e2.getY() - e1.getY();

        // The axis with more travel wins, and the swipe then needs over 100 px on that axis and
        // over 200 px/s on it. Example: x from 400 to 250 at -900 px/s moves 150 px left, giving
        // LEFT; a 90 px move does nothing.
        if (Math.abs(gestureOffsetX) > Math.abs(gestureOffsetY))
        {
            if ((e1.getX() - e2.getX()) > 100.0F && Math.abs(velocityX) > 200.0F)
            {
                activity.slideOut(SlideDirection.LEFT);
            } else if ((e2.getX() - e1.getX()) > 100.0F && Math.abs(velocityX) > 200.0F)
            {
                activity.slideOut(SlideDirection.RIGHT);
            }
        }
        else
        {
            if ((e2.getY() - e1.getY()) > 100.0F && Math.abs(velocityY) > 200.0F)
            {
                activity.slideOut(SlideDirection.DOWN);
            } else if ((e1.getY() - e2.getY()) > 100.0F && Math.abs(velocityY) > 200.0F)
            {
                activity.slideOut(SlideDirection.UP);
            }
        }
        // Always returns false, leaving the fling unconsumed even after a slide-out has started.
        return false;
    }
}
