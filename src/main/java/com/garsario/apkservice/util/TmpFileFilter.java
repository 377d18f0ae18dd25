/*
 * Accepts names ending in "tmp", case-sensitively, including names without a dot.
 */
package com.garsario.apkservice.util;

import java.io.File;
import java.io.FilenameFilter;

final class TmpFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String filename) {
        return filename.endsWith("tmp");
    }
}
