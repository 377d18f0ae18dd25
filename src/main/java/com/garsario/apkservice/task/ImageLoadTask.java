package com.garsario.apkservice.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.garsario.apkservice.util.FileUtil;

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

    public ImageLoadTask(String url, String saveDir) {
        this.url = url;
        this.saveDir = saveDir;
        this.handler = null;
    }

    /**
     * 线程运行的方法
     */
    @Override
    public final void run() {
        Message m = new Message();
        try {
            URL url = new URL(this.url);
            String s = this.url.substring(this.url.lastIndexOf('/') + 1);
            Bitmap bitmap = null;
            // 查看该文件是否已经存在
            if (FileUtil.loadBitmap(saveDir, s) == null) {
                // 如果文件不存在
                URLConnection connection = url.openConnection();
                connection.connect();
                InputStream is = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                FileUtil.saveBitmap(saveDir, s, bitmap);
            }
            m.what = 1;
        } catch (Exception e) {
            e.printStackTrace();
            m.what = 2;
        }
        if (handler != null) {
            handler.sendMessage(m);
        }
    }
}
