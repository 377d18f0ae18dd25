/*
 * Click listener for NewActivity's skinned ok button; it runs okAction through runAction, reading
 * the field at click time.
 */
package com.garsario.apkservice;

import android.view.View;

final class OkClickListener implements View.OnClickListener
{
    final NewActivity activity;

    OkClickListener(NewActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v)
    {        
        this.activity.runAction(activity.okAction);
    }
}
