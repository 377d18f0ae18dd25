package com.garsario.apkservice;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

// Stand-in for the ad union, the maker's separate ad plug-in, which can't be had here.
// It only puts one plain view where the union's ad would show.
final class AdUnionManager
{
    AdUnionManager(Activity activity, LinearLayout container)
    {
        TextView view = new TextView(activity);
        view.setText("Ad union");
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.DKGRAY);
        view.setGravity(Gravity.CENTER);
        container.addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    }
}
