/*
 * Decodes images and scales them for screen density, treating 240 dpi as the density the source
 * pictures were drawn for. decodeDrawable is the shared entry point: it calls decodeScaledBitmap,
 * wraps the result with toDrawable, and sets the target density on the drawable.
 * loadDrawableFromFile feeds it a file stream.
 */
package com.garsario.apkservice.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public final class BitmapUtils {

    /**
     * Needs an Activity because the density is read from its window's default display.
     */
    public static int getDensityDpi(Activity context) {
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.densityDpi;
    }

    public static Bitmap decodeScaledBitmap(InputStream input,
                                            final int targetDensityDpi) {
        if (input == null) {
            return null;
        }

        final Bitmap srcBitmap = BitmapFactory.decodeStream(input);
        if (srcBitmap == null) {
            return null;
        }

        final int width = srcBitmap.getWidth();
        final int height = srcBitmap.getHeight();
        // Scale factor relative to 240 dpi. At 320 dpi a 90x60 image becomes 120x80, at 160 dpi it
        // becomes 60x40, and at 240 dpi it keeps its size.
        float ratio = targetDensityDpi / 240.0F;

        final Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);

        return Bitmap.createBitmap(srcBitmap, 0, 0, width, height, matrix, true);
    }

    public static BitmapDrawable toDrawable(Bitmap bitmap) {
        BitmapDrawable drawable = null;
        try {
            if (bitmap != null) {
                drawable = new BitmapDrawable(bitmap);
            }
        } catch (Exception e) {
            /* do nothing. */
        }
        return drawable;
    }

    /**
     * savePath must end with a separator, because the file path is plain concatenation. A missing
     * directory is created, but a missing file still throws and the method returns null.
     */
    public static BitmapDrawable loadDrawableFromFile(String savePath,
                                                      String saveName, int targetDensityDpi) {
        BitmapDrawable drawable = null;
        try {
            File dir = new File(savePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File f = new File(savePath + saveName);
            InputStream input = new FileInputStream(f);
            drawable = decodeDrawable(input, targetDensityDpi);
            input.close();
        } catch (Exception e) {
            /* do nothing. */
        }
        return drawable;
    }

    public static BitmapDrawable decodeDrawable(InputStream input,
                                                int targetDensityDpi) {
        if (input != null) {
            final Bitmap bitmap = decodeScaledBitmap(input, targetDensityDpi);
            if (bitmap != null) {
                BitmapDrawable drawable = toDrawable(bitmap);
                drawable.setTargetDensity(targetDensityDpi);
                return drawable;
            }
        }
        return null;
    }
}
