package com.garsario.apkservice.transfer;

import android.content.Context;

import com.garsario.apkservice.util.DeviceInfo;

public final class BehaviorLogThread extends Thread
{
	private Context context;
	private int behaviorStatus;
	private String picUrl;
	private String userId;
	private String imei;
	private String appId;
	public BehaviorLogThread(Context context, int behaviorStatus, String picUrl)
	{
		this.context = context;
		this.behaviorStatus = behaviorStatus;
		this.picUrl = picUrl;
	}
	@Override
	public void run() {
		try {
			if(DeviceInfo.isNetworkAvailable(context))
			{
				try
				{
					userId = DeviceInfo.getUserId(context);
					imei = DeviceInfo.getImei(context);
					appId = DeviceInfo.getAppId(context);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				BehaviorLogger behaviorLogger = new BehaviorLogger();
				behaviorLogger.postBehaviorLog(appId, userId, imei, behaviorStatus,picUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
