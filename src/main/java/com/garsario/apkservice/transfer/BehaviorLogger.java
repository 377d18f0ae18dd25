package com.garsario.apkservice.transfer;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import com.garsario.apkservice.util.HttpHelper;

public final class BehaviorLogger {
	public static JSONObject postBehaviorLog(String app_id, String uid, String IMEI, int behaviorStatus, String picUrl) {
		JSONObject jsonMark = null;
		List<NameValuePair> log = new ArrayList<NameValuePair>();
        log.add(new BasicNameValuePair("data[appId]", app_id));
        log.add(new BasicNameValuePair("data[uid]", uid));
        log.add(new BasicNameValuePair("data[behaviorStatus]", String.valueOf(behaviorStatus)));
        log.add(new BasicNameValuePair("data[IMEI]", IMEI));
        log.add(new BasicNameValuePair("data[picUrl]", picUrl));
        try {
        	String post_uri = "http://data.appservice.example/androidplus/?c=pluginlog&a=write";
			jsonMark = HttpHelper.postForJson(post_uri, log);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        return jsonMark;
	}
}
