/*
 * Accepts file names ending in "tmp", case-sensitive, with or without a dot.
 */
package com.garsario.apkservice.support;

import java.io.File;
import java.io.FilenameFilter;

final class TmpFileFilter implements FilenameFilter {

	@Override
	public boolean accept(File directory, String filename) {
		return filename.endsWith("tmp");
	}
}
