/*
 * Directory-listing filter that deletes files older than ApkFileCleaner.maxAgeMillis and accepts
 * only younger files whose name ends in .apk, ignoring case.
 */
package com.garsario.apkservice.download;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;

final class ExpiredApkFilter implements FilenameFilter {

	final ApkFileCleaner owner;

	ExpiredApkFilter(ApkFileCleaner owner) {
		this.owner = owner;
	}

	public final boolean accept(File dir, String name) {
		File file = new File(dir + "/" + name);
		long lastModified = file.lastModified();
		boolean accepted = false;

		try {
			// lastModified() is 0 when the file is missing or unreadable, and such files count as
			// recent, so they are never deleted here. An expired file is deleted whatever its
			// extension.
			if (lastModified == 0L || lastModified > System.currentTimeMillis() - ApkFileCleaner.maxAgeMillis) {
				if (name.toLowerCase().endsWith(".apk")) {
					accepted = true;
				}
			} else {
				file.delete();
			}
		} catch (Exception e) {
			Log.v("Error", e.toString());
		}

		return accepted;
	}
}
