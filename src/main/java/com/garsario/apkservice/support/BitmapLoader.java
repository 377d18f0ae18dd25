package com.garsario.apkservice.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * loader packaged images
 */
public final class BitmapLoader {
	/**
	 * Decode a bitmap from the stream and scale it relative to 240 dpi
	 * @param inputStream
	 *            input stream of pic
	 * @param dpi
	 *            target density
	 * @return the scaled bitmap, or null if it could not be decoded
	 */
	public static Bitmap decodeScaled(InputStream inputStream, int dpi) {
		if (inputStream != null) {
			Bitmap bmp = BitmapFactory.decodeStream(inputStream);
			if (bmp != null) {
				int width = bmp.getWidth();
				int height = bmp.getHeight();
				// Source images are treated as 240 dpi art. For example, dpi 160 gives scale
				// 0.667, so a 240x240 image becomes 160x160, and dpi 480 doubles it.
				float scale = dpi / 240f;
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				// The last argument turns on filtering, so the scaled pixels are smoothed instead
				// of picked by nearest neighbour.
				return Bitmap.createBitmap(bmp, 0, 0, width, height, matrix,
						true);
			}
		}
		return null;
	}

	/**
	 * Load a Drawable from a file
	 * @param path
	 *            directory of the image
	 * @param imageName
	 *            file name of the image, appended to path
	 * @param dpi
	 *            target density
	 * @return the drawable, or null on failure
	 */
	public static BitmapDrawable loadFromFile(String path, String imageName,
			int dpi) {
		BitmapDrawable bitmapDrawable = null;
		// Any failure, such as a missing image file, is printed and gives null.
		try {
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			// imageName is appended as is, so path must end with a separator.
			file = new File(path + imageName);
			InputStream inputStream = new FileInputStream(file);
			bitmapDrawable = toDrawable(inputStream, dpi);
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmapDrawable;
	}

	/**
	 * convert pic input stream to BitmapDrawable
	 * @param input
	 *            input stream of pic
	 * @param dpi
	 *            target density
	 * @return the drawable, or null on failure
	 */
	public static BitmapDrawable toDrawable(InputStream input, int dpi) {
		if (input != null) {
			Bitmap bitmap = decodeScaled(input, dpi);
			BitmapDrawable drawable = null;
			if (bitmap != null) {
				drawable = new BitmapDrawable(bitmap);
				drawable.setTargetDensity(dpi);
			}
			return drawable;
		}
		return null;
	}

}
