package com.garsario.apkservice.util;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.garsario.apkservice.download2.BehaviorReportThread;

import java.util.List;

public final class NotificationHelper {
	/**
	 * Returns the icon of the first launcher activity whose package is pkgName, or the email
	 * dialog drawable when nothing matches or the lookup fails.
	 */
	public static int findLauncherIconRes(Context appCtx, final String pkgName) {
		int resID = android.R.drawable.ic_dialog_email;
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			final PackageManager packageManager = appCtx.getPackageManager();
			List<ResolveInfo> list = packageManager.queryIntentActivities(
					intent, 1);

			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					try {
						ResolveInfo info = list.get(i);
						if (info != null) {
							ActivityInfo actInfo = info.activityInfo;
							String pkg = actInfo.packageName;
							if (pkg.equals(pkgName)) {
								resID = actInfo.applicationInfo.icon;
								break;
							}
						}
					} catch (Throwable e) {
					}
				}
			}
		} catch (Exception e) {
		} catch (Throwable e) {
		}

		return resID;
	}

	private static void showNotificationFull(final Context appCtx,
			final String picUrl, final int notiID, final String notiText,
			final String bar_title, final String bar_content,
			final String title_content, final String text_content,
			long when_param, final PendingIntent contentIntent,
			final String soundFileUrl, final String vibrateID,
			boolean clearable) {
		long when = when_param;

		// A time of zero or less means now; both public overloads always pass 0.
		if (when <= 0) {
			when = System.currentTimeMillis();
		}

		int notificationIconResId = android.R.drawable.sym_def_app_icon;
		int notificationId = notiID;
		// The small icon follows the ID: ID 6 gives 6 % 4 = 2, the big star. A negative ID gives a
		// negative remainder and keeps the default icon.
		int iconNumber = notificationId % 4;

		try {
			switch (iconNumber) {
			case 0:
				notificationIconResId = android.R.drawable.sym_def_app_icon;
				break;

			case 1:
				notificationIconResId = android.R.drawable.ic_menu_add;
				break;

			case 2:
				notificationIconResId = android.R.drawable.btn_star_big_on;
				break;

			case 3:
				notificationIconResId = android.R.drawable.ic_dialog_email;
				break;
			default:
				break;
			}
		} catch (Throwable e) {
		}

		// Any failure is swallowed and then no notification is posted.
		try {
			NotificationManager notificationManager = (NotificationManager) appCtx
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification();
			notification.tickerText = notiText;
			notification.icon = notificationIconResId;
			notification.when = when + 2000;

			// Only non-clearable notifications get these flags; showNotification passes true and
			// sets neither.
			if (!clearable) {
				notification.flags |= Notification.FLAG_NO_CLEAR;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			}

			notification.defaults |= Notification.DEFAULT_LIGHTS;
			// Vibration is added only when the ID is valid and the VIBRATE permission is held.
			if (DeviceHelper.isValidId(vibrateID)) {

				if (appCtx.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
					notification.defaults |= Notification.DEFAULT_VIBRATE;
				}
			}
			if (DeviceHelper.isValidId(soundFileUrl)) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}

			Bitmap remoteIco = null;

			// null, "", "null" and "NULL" all mean no picture. Only the part after the last '/' names
			// the cached file, so "a/b/c.png" loads "c.png".
			if (!(picUrl == null || picUrl.equals("") || picUrl.equals("null") || picUrl
					.equals("NULL"))) {
				String picString = picUrl.substring(picUrl.lastIndexOf('/') + 1);
				remoteIco = FileUtils.readBitmap(AppConfig.picDir, picString);
			}

			// Use the custom layout when a picture was loaded and the layout exists
			if (remoteIco != null) {
				try {
					int layoutKey = appCtx.getApplicationContext()
							.getResources()
							.getIdentifier("zzzlttoolkit", "layout",
									appCtx.getPackageName());
					int iconKey = appCtx.getApplicationContext().getResources()
							.getIdentifier("icon", "zzzltid",
									appCtx.getPackageName());
					int titleKey = appCtx.getApplicationContext()
							.getResources()
							.getIdentifier("title", "zzzltid",
									appCtx.getPackageName());
					int contentKey = appCtx.getApplicationContext()
							.getResources()
							.getIdentifier("content", "zzzltid",
									appCtx.getPackageName());

					// getIdentifier returns 0 for a missing resource, so any absent ID falls back
					// to the standard layout.
					if (layoutKey == 0 || iconKey == 0 || titleKey == 0
							|| contentKey == 0) {
						notification.setLatestEventInfo(appCtx, bar_title,
								bar_content, contentIntent);
					} else {
						notification.contentView = new RemoteViews(appCtx
								.getPackageName(), layoutKey);

						notification.contentView.setImageViewBitmap(iconKey,
								remoteIco);
						notification.contentView.setTextViewText(titleKey,
								title_content);
						notification.contentView.setTextViewText(contentKey,
								text_content);
						notification.contentIntent = contentIntent;
					}
				} catch (Throwable e) {
					// Any failure while building the custom view also falls back to the standard
					// layout.
					notification.setLatestEventInfo(appCtx, bar_title,
							bar_content, contentIntent);
				}
			} else {
				notification.setLatestEventInfo(appCtx, bar_title, bar_content,
						contentIntent);
			}

			// The posted ID is notiID + 10000, so cancelling this notification needs the same
			// offset.
			notificationManager.notify(notiID + 10000, notification);

			try {
				// The report runs after posting, for any non-empty picUrl, including "null" and
				// "NULL".
				if (picUrl != null) {
					if (!picUrl.equals("")) {
						BehaviorReportThread reportThread = new BehaviorReportThread(appCtx,
								10, picUrl);
						reportThread.start();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Posts a clearable notification timed now.
	 */
	public static void showNotification(final Context appCtx,
			final String picUrl, final int notiID, final String notiText,
			final String bar_title, final String bar_content,
			final String title_content, final String text_content,
			final PendingIntent contentIntent, final String soundFileUrl,
			final String vibrateID) {
		showNotificationFull(appCtx, picUrl, notiID, notiText, bar_title,
				bar_content, title_content, text_content, 0, contentIntent,
				soundFileUrl, vibrateID, true);
	}

	/**
	 * Same as showNotification, but the caller decides whether it can be cleared.
	 */
	public static void showNotificationWithFlag(final Context appCtx,
			final String picUrl, final int notiID, final String notiText,
			final String bar_title, final String bar_content,
			final String title_content, final String text_content,
			final PendingIntent contentIntent, final String soundFileUrl,
			final String vibrateID, boolean clearable) {
		showNotificationFull(appCtx, picUrl, notiID, notiText, bar_title,
				bar_content, title_content, text_content, 0, contentIntent,
				soundFileUrl, vibrateID, clearable);
	}

	/**
	 * True only when a layout named "zzzlttoolkit" exists in this package; any exception gives
	 * false.
	 */
	public static boolean hasToolkitLayout(Context appCtx) {
		boolean hasLayout = false;

		try {
			int layoutKey = appCtx.getResources().getIdentifier("zzzlttoolkit",
					"layout", appCtx.getPackageName());
			if (layoutKey != 0) {
				hasLayout = true;
			}
		} catch (Exception e) {
			hasLayout = false;
		}

		return hasLayout;
	}
}
