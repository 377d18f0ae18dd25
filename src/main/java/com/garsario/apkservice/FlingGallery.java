/*
 * Gallery that turns each fling into one directional key press, so a swipe moves exactly one item
 * instead of scrolling by velocity.
 */
package com.garsario.apkservice;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public final class FlingGallery extends Gallery
{
    public FlingGallery(Context context)
    {  
        super(context);   
    }  
      
    @Override  
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {   
        
        int keyCode;   
        // A finger moving right (end x beyond start x) maps to the left dpad key; any other fling
        // maps to right.
        if (e2.getX() > e1.getX())
        {    
            keyCode = KeyEvent.KEYCODE_DPAD_LEFT;   
        } 
        else 
        {    
            keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;   
        }

        onKeyDown(keyCode, null);   
        return true;  
    }
}
