/*
 * Decodes an image from the app's assets into a density-scaled drawable through
 * BitmapUtils.decodeDrawable. openAssetStream supplies the stream and loadAssetBitmap closes it
 * after decoding. The result is null when the context is null, the asset cannot be opened, or
 * decoding fails.
 */
package com.garsario.apkservice.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

public final class AssetBitmapLoader {

    public static BitmapDrawable loadAssetBitmap(Context ctx, String assetName,
                                                 int densityDpi) {
        try {
            InputStream is = openAssetStream(ctx, assetName);
            if (is != null) {
                BitmapDrawable drawable = BitmapUtils.decodeDrawable(is, densityDpi);
                is.close();
                return drawable;
            }
        } catch (Exception e) {
            /* do nothing */
        }
        return null;
    }

    /**
     * Returns null rather than throwing when ctx is null or the asset cannot be opened.
     */
    private static InputStream openAssetStream(Context ctx, String stream) {
        InputStream is = null;
        AssetManager am = null;
        if (ctx != null) {
            am = ctx.getResources().getAssets();
        }

        if ((am != null)) {
            try {
                is = am.open(stream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return is;
    }
}
