package com.garsario.apkservice.scan;

import java.io.File;
import java.io.FilenameFilter;

final class ApkFileFilter implements FilenameFilter{
	final ApkScanTask scanTask;
	ApkFileFilter(ApkScanTask scantask)
	{
		scanTask = scantask;
	}

	public final boolean accept(File dir, String name)
	{
		if(!name.toLowerCase().endsWith(".apk"))
            return false;
		File file = new File((new StringBuilder(String.valueOf(dir))).append("/").append(name).toString());
        long lastmod = file.lastModified();
        return lastmod > System.currentTimeMillis() - scanTask.recentWindowMillis;
	}
}
