/*
 * Loads an image named by a URL. It first tries the local cache through FileUtils.readBitmap,
 * using the URL's last path segment as the file name. If the cache has no image, it downloads the
 * image, decodes it and saves it to the cache. It then sets message code 1 on success or 2 on any
 * exception.
 */
package com.garsario.apkservice.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.garsario.apkservice.util.FileUtils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

// 异步远程图片任务类（继承自BaseTask）
public final class ImageTask extends BaseTask {
    // 远程图片url
    private String url = null;
    // 远程图片本地缓存路径
    private String savePath = null;
    // 异步任务消息事件处理器
    private Handler handler = null;

    public ImageTask(String url, String savePath) {
	this.url = url;
	this.savePath = savePath;
	this.handler = null;
    }

    @Override
    public final void run() {
	Message msg = new Message();
	try {
	    // 声明一个远程URL
	    URL bitmapURL = new URL(url);
	    // 取得图片文件名
	    String fileName = url.substring(url.lastIndexOf('/') + 1);
	    Bitmap img = FileUtils.readBitmap(savePath, fileName);
	    if (img == null) {
		// 打开远程URL连接
		URLConnection conn = bitmapURL.openConnection();
		// 建立连接
		conn.connect();
		// 读InputStream并把它变成一个位图Bitmap对象
		InputStream in = conn.getInputStream();
		img = BitmapFactory.decodeStream(in);
		in.close();
		FileUtils.saveBitmap(savePath, fileName, img);
	    }
	    // Set whether the bitmap came from the cache or from the network.
	    msg.what = 1;
	} catch (Exception ex) {
	    ex.printStackTrace();
	    msg.what = 2;
	}
	if (handler != null) {
	    handler.sendMessage(msg);
	}
    }
}
