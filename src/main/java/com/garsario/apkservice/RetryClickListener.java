/*
 * Click listener that reloads RecoShowActivity's page by calling loadPage each time the view is
 * clicked.
 */
package com.garsario.apkservice;

import android.view.View;

final class RetryClickListener implements View.OnClickListener
{
    final RecoShowActivity activity;
    
    RetryClickListener(RecoShowActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(View v)
    {
        activity.loadPage();
    }
}
