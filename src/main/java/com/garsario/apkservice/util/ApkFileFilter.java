package com.garsario.apkservice.util;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;

final class ApkFileFilter implements FilenameFilter {
	@Override
	public final boolean accept(final File dir, final String name) {
		// The name is lowercased before the suffix check, and any failure counts as no match.
		try {
			return (name.toLowerCase().endsWith(FileUtils.apkExtension));
		} catch (final Exception e) {
			Log.v("Error", e.toString());
			return false;
		}
	}
}
