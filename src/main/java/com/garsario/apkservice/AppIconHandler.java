/*
 * Sets downloaded app icons on AdShowActivity's image views from messages with code 1; other codes
 * are ignored.
 */
package com.garsario.apkservice;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

final class AppIconHandler extends Handler
{
	final AdShowActivity activity;
	
	AppIconHandler(AdShowActivity activity) 
	{
		this.activity = activity; 
	}
	
	@Override
	public final void handleMessage(Message msg)
	{
		switch (msg.what) 
		{
			case 1: 
				((ImageView) this.activity.appIconViews.get("TAG_APP_ICON_" + msg.arg1)).setImageBitmap((Bitmap) msg.obj);
			break;
		}
	}
}
