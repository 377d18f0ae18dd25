/*
 * Static file helpers that build every path by plain concatenation, so folder strings must end
 * with a separator. Moves are renames after deleting any existing target, so source and target
 * must lie on one file system; copies and reads share one 4096-byte loop that closes both streams.
 * Failures show as false, null or a printed stack trace, except in readFile and saveBitmap, which
 * throw.
 */
package com.garsario.apkservice.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * File helpers of the Joy folders. A bare file name is taken in the cache
 * (AppConfig.cacheRootDir); folders passed in end with '/'.
 */
public final class FileUtils {

    public static String apkExtension = ".apk";

    /**
     * Creates the picture, pop-ad, cache and alternate app folders; mkdirs results are ignored, so
     * folders that exist or cannot be made pass silently, and context is unused.
     */
    public static void init(Context context) {
        String[] dirs = { AppConfig.picDir, AppConfig.popAdDir,
                AppConfig.cacheRootDir, AppConfig.appDirAlt };
        for (int i = 0; i < dirs.length; i++) {
            new File(dirs[i]).mkdirs();
        }
    }

    // 保存广告信息，一行一个值；该文件存在表示下载仍在进行
    public static void saveAdInfo(String fileName, String[] info) {
        try {
            new File(AppConfig.cacheRootDir).mkdirs();
            // Overwrites any earlier file of that name; a null value is written as the text null.
            PrintWriter writer = new PrintWriter(AppConfig.cacheRootDir
                    + fileName, "UTF-8");
            for (int i = 0; i < info.length; i++) {
                writer.println(info[i]);
            }
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean deleteFile(String fileName) {
        return new File(AppConfig.cacheRootDir + fileName).delete();
    }

    public static boolean renameFile(String from, String to) {
        return new File(AppConfig.cacheRootDir + from).renameTo(new File(
                AppConfig.cacheRootDir + to));
    }

    // 缓存目录 -> destDir
    public static boolean moveFile(String fileName, String destDir,
            String destName) {
        return move(AppConfig.cacheRootDir + fileName, destDir, destName);
    }

    // srcDir -> 缓存目录
    public static boolean moveFileTo(String srcDir, String srcName,
            String destName) {
        return move(srcDir + srcName, AppConfig.cacheRootDir, destName);
    }

    // 删除 dir + fileName
    public static boolean moveFile(String dir, String fileName) {
        return new File(dir + fileName).delete();
    }

    public static boolean copyFile(String fileName, String destDir,
            String destName) {
        try {
            // Reads from the cache but writes to destDir, creating it first; any exception gives
            // false.
            new File(destDir).mkdirs();
            InputStream in = new FileInputStream(AppConfig.cacheRootDir
                    + fileName);
            OutputStream out = new FileOutputStream(destDir + destName);
            copy(in, out);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes the target first because renameTo can fail onto an existing file; if the rename then
     * fails, the old target is gone as well.
     */
    private static boolean move(String src, String destDir, String destName) {
        new File(destDir).mkdirs();
        File dest = new File(destDir + destName);
        dest.delete();
        return new File(src).renameTo(dest);
    }

    /**
     * Takes ownership of both streams and closes them once read returns -1.
     */
    private static void copy(InputStream in, OutputStream out)
            throws Exception {
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        out.close();
    }

    // charsetName 为空时按 UTF-8 读取
    public static String readFile(String path, String charsetName)
            throws Exception {
        if (charsetName == null || charsetName.equals("")) {
            charsetName = "UTF-8";
        }
        // Reads the whole file into memory before decoding with the charset; an unknown charset
        // name throws.
        InputStream in = new FileInputStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString(charsetName);
    }

    public static Bitmap readBitmap(String dir, String fileName) {
        File file = new File(dir + fileName);
        // null for a missing file; BitmapFactory also returns null for one it cannot decode.
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    public static boolean saveBitmap(String dir, String fileName,
            Bitmap bitmap) throws Exception {
        new File(dir).mkdirs();
        OutputStream out = new FileOutputStream(dir + fileName);
        // PNG is lossless, so the quality of 100 has no effect; the boolean is compress's own
        // result.
        boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return saved;
    }

    // 图片不存在时返回空图，界面照常显示
    public static Drawable loadDrawable(Context context, String dir,
            String fileName) {
        BitmapDrawable drawable = BitmapUtils.loadDrawableFromFile(dir,
                fileName, context.getResources().getDisplayMetrics().densityDpi);
        if (drawable == null) {
            drawable = new BitmapDrawable(context.getResources(), (Bitmap) null);
        }
        return drawable;
    }

    // 让安装程序可以读取下载的APK
    public static void ensureFile(Context context, String path) {
        // ownerOnly false grants read to every user; the boolean result is ignored, and context is
        // unused.
        new File(path).setReadable(true, false);
    }
}
