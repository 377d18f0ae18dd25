/*
 * Task that gets an image by URL, reading a copy saved under saveDir first and otherwise
 * downloading, decoding and saving it under the URL's last path segment. When a handler is set,
 * the result is posted to it: what=1 with the row index in arg1 and the Bitmap in obj, or what=2
 * after any exception, including a malformed URL.
 */
package com.garsario.apkservice.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.garsario.apkservice.AdShowActivity;
import com.garsario.apkservice.util.FileUtils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 图片加载的相关任务
 */
public final class ImageLoadTask extends Task {
    /** 需要加载的图片的地址 */
    String  url     = null;

    /** 加载的图片的保存的路径 */
    String  saveDir = null;

    /** 线程处理类 */
    Handler handler = null;

    /** 图片所在的行 */
    int     index   = -1;

    /**
     * With no handler, the task only fills the saved copy on disk and sends no message.
     */
    public ImageLoadTask(String url, String saveDir) {
        this.url = url;
        this.saveDir = saveDir;
        this.handler = null;
    }

    public ImageLoadTask(AdShowActivity activity, String url, int index, String saveDir) {
        this.url = url;
        this.saveDir = saveDir;
        this.index = index;
        // Results go to the activity's iconHandler, tagged with index so the receiver can tell
        // which row's icon arrived.
        this.handler = activity.iconHandler;
    }

    /**
     * 线程运行的方法
     */
    @Override
    public final void run() {
        Message msg = new Message();
        try {
            URL url = new URL(this.url);
            String fileName = this.url.substring(this.url.lastIndexOf('/') + 1);
            // 查看该文件是否已经存在
            Bitmap bitmap = FileUtils.readBitmap(saveDir, fileName);
            if (bitmap == null) {
                // 如果文件不存在
                URLConnection connection = url.openConnection();
                connection.connect();
                InputStream is = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
                FileUtils.saveBitmap(saveDir, fileName, bitmap);
            }
            msg.what = 1;
            msg.arg1 = index;
            msg.obj = bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            // A failure message carries only what=2, not the row index or a bitmap.
            msg.what = 2;
        }
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }
}
