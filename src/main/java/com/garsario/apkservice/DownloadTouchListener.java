/*
 * Touch listener for the dialog's download button: on press it either queues the download, toasts
 * and cancels the dialog, or, when no SD card is mounted, only shows a longer prompt.
 */
package com.garsario.apkservice;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.garsario.apkservice.util.DeviceHelper;

final class DownloadTouchListener implements View.OnTouchListener {
    final DownloadDialog dialog;
    
	DownloadTouchListener(DownloadDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
        	if (DeviceHelper.sdCardMounted) {
                dialog.startDownload(dialog.ad);
				Toast.makeText(
						dialog.context,
						StringResources.getString(dialog.resources, "DOWNLOADING"),
						Toast.LENGTH_SHORT).show();
				// Cancelling comes after startDownload, so the task is already queued; cancel also
				// runs DownloadDialog.onCancel.
				dialog.cancel();
			}
			else {
				Toast.makeText(
						dialog.context,
						StringResources.getString(dialog.resources, "INSERT_SD_CARD"),
						Toast.LENGTH_LONG).show();
			}
        }
		// Returning false lets the button still handle the touch itself.
		return false;
	}
}
