/*
 * Linear lookup of a key in a table of {key, English, Chinese} rows, choosing the column from the
 * current locale's language.
 */
package com.garsario.apkservice;

import android.content.res.Resources;

// 插件的文字（jar中没有Android字符串资源）：中文系统用中文，其它用英文
public final class StringResources {
	private static final String[][] texts = {
			{ "BACK", "Back", "返回" },
			{ "OPEN", "Open", "打开" },
			{ "DOWNLOAD", "Download", "下载" },
			{ "INSTALL", "Install", "安装" },
			{ "KEEP_ON_DOWNLOAD", "Continue", "继续下载" },
			{ "HAS_DOWNLOAD", "Downloading", "下载中" },
			{ "PAUSE", "Paused", "暂停" },
			{ "APP_DOWNLOAD", "App download", "应用下载" },
			{ "DOWNLOADING", "Downloading, please wait", "正在下载，请稍候" },
			{ "INSERT_SD_CARD", "Please insert an SD card", "请插入SD卡" },
			{ "DOWNLOAD_SUCCESS", " download finished", "下载完成" },
			{ "APP_NAME", "Name", "名称" },
			{ "APP_DESC", "Description", "描述" },
			{ "RIGHT_NOW", "Download now", "立即下载" },
			{ "FROM_MARKET", "From market", "从市场下载" } };

	public static String getString(Resources resources, String key) {
		int column = 1;
		// A language code such as zh picks column 2, so OPEN yields 打开; en or any other language
		// yields Open.
		if (resources.getConfiguration().locale.getLanguage().endsWith("zh")) {
			column = 2;
		}
		for (int i = 0; i < texts.length; i++) {
			if (texts[i][0].equals(key)) {
				return texts[i][column];
			}
		}
		// An unknown key comes back unchanged instead of null.
		return key;
	}
}
