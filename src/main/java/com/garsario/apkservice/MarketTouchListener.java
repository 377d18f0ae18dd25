/*
 * Sends the dialog's ad package to the market details page and cancels the dialog.
 */
package com.garsario.apkservice;

import android.view.MotionEvent;
import android.view.View;

import com.garsario.apkservice.util.AppHelper;

final class MarketTouchListener implements View.OnTouchListener {
    final DownloadDialog dialog;

	MarketTouchListener(DownloadDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
        // Acts on the press rather than the release, and returns false so the view keeps receiving
        // the touch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            AppHelper.openWebPage(dialog.context, "market://details?id=" + dialog.ad.getAppIdent());
            dialog.cancel();
        }
		return false;
	}
}
