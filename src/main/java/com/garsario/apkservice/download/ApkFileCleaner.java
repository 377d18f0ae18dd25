/*
 * Builds a name-to-size map of the .apk files in a set of directories and hands it to the activity
 * via updateProgress. Each run() lists every directory through ExpiredApkFilter, which also
 * deletes files older than maxAgeMillis as a side effect of the listing.
 */
package com.garsario.apkservice.download;

import com.garsario.apkservice.AdShowActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.TimerTask;

// 文件删除程序
public final class ApkFileCleaner extends TimerTask {
	// 删除时间30天
	static long maxAgeMillis = 24L * 60 * 60 * 1000 * 30;

	private FilenameFilter filter;
	private HashMap sizesByName;
	private AdShowActivity activity;
	private long createdTime;
	private String[] dirs;

	public ApkFileCleaner(AdShowActivity activity, String[] cleanDir) {
		this.sizesByName = new HashMap();
		this.filter = new ExpiredApkFilter(this);
		this.dirs = cleanDir;
		createdTime = System.currentTimeMillis();
		this.activity = activity;
	}

	public final void run() {
		// The map is cleared first, so the activity receives only files found in this pass and not
		// names from earlier timer runs.
		this.sizesByName.clear();
		for (int i = 0; i < this.dirs.length; ++i) {
			File downloadDir = new File(this.dirs[i]);
			if (downloadDir.isDirectory()) {
				String[] list = downloadDir.list(this.filter);
				for (int j = 0; j < list.length; j++) {
					// The path is plain concatenation, so each entry of dirs must already end with
					// a separator for the size lookup to hit the listed file.
					File file = new File(this.dirs[i] + list[j]);
					this.sizesByName.put(list[j], file.length());
				}
			}
		}
		this.activity.updateProgress(this.sizesByName);
	}
}
