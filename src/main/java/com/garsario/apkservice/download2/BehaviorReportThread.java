/*
 * Sends one behavior report from a background thread, only when DeviceHelper reports the network
 * as available. The thread reads the user, device and app identifiers, adds the behavior state and
 * picture URL, and posts them as form fields to AppConfig.logUrl. Failures are printed and never
 * rethrown, so the thread simply ends.
 */
package com.garsario.apkservice.download2;

import android.content.Context;

import com.garsario.apkservice.util.AppConfig;
import com.garsario.apkservice.util.DeviceHelper;
import com.garsario.apkservice.util.HttpHelper;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public final class BehaviorReportThread extends Thread {

	private Context context;
	private String uid;
	private String imei;
	private String appId;
	private String androidId;
	private int behaviorState;
	private String picUrl;

	public BehaviorReportThread(Context context, int behaviorState, String picUrl) {
		this.context = context;
		this.behaviorState = behaviorState;
		this.picUrl = picUrl;
	}

	public final void run() {
		try {
			if (DeviceHelper.isNetworkAvailable(context)) {
				// If one identifier lookup throws, the later ones are skipped and stay null, but
				// the report is still posted with those null values.
				try {
					uid = DeviceHelper.getUserId(context);
					imei = DeviceHelper.getImei(context);
					appId = DeviceHelper.getGameId(context);
					androidId = DeviceHelper.getAndroidId(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 上报行为数据
				ArrayList list = new ArrayList();
				list.add(new BasicNameValuePair("data[appId]", appId));
				list.add(new BasicNameValuePair("data[uid]", uid));
				list.add(new BasicNameValuePair("data[behaviorStatus]", String.valueOf(behaviorState)));
				list.add(new BasicNameValuePair("data[IMEI]", imei));
				list.add(new BasicNameValuePair("data[androidId]", androidId));
				list.add(new BasicNameValuePair("data[picUrl]", picUrl));
				try {
					// The post result is not read, so the caller cannot tell whether the server
					// received the report.
					HttpHelper.post(AppConfig.logUrl, list);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
