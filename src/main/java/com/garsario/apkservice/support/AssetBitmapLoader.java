package com.garsario.apkservice.support;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

public final class AssetBitmapLoader {

	/**
	 * Load a Drawable
	 * @param context
	 *            the Context request the asset
	 * @param imagePath
	 *            path of the Drawable,Example:adsview/about.png
	 * @param dpi
	 *            target density
	 * @return the drawable, or null on failure
	 */
	public static BitmapDrawable loadAssetDrawable(Context context, String imagePath, int dpi) {
		// A null context or a missing asset gives a null stream, and this method then returns null
		// without decoding.
		InputStream inputStream = openAsset(context, imagePath);
		if (inputStream != null) {
			BitmapDrawable drawable = BitmapLoader.toDrawable(inputStream, dpi);
			try {
				inputStream.close();
			} catch (IOException e) {
			}
			return drawable;
		}
		return null;
	}

	/**
	 * Open a InputStream of the asset
	 * @param context
	 *            the Context request the asset
	 * @param assetsName
	 *            the name of the asset
	 * @return the stream, or null on failure
	 */
	private static InputStream openAsset(Context context, String assetsName) {
		AssetManager assetManager = null;
		// Without a context there is no AssetManager, so no stream is opened.
		if (context != null) {
			assetManager = context.getResources().getAssets();
		}
		InputStream is = null;
		// An IOException, for example for an unknown asset name, is printed and null is returned.
		try {
			if (assetManager != null) {
				is = assetManager.open(assetsName);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}
}
