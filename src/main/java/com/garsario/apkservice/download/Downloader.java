/*
 * Fetches remote text by POST and downloads remote files over HttpURLConnection. downloadFile
 * resumes into a cache file under StoragePaths.cacheDir, asking the server for bytes from the
 * cached length on. It reports status through AppUtils.postAdMessage: code 1 with the final path
 * when the file is complete or already present, 3 on failure, and 4 with the starting percentage.
 * A complete download is handed to FileUtils.moveFile. fetchToFile instead writes a whole file
 * straight into savePath and stops when the target file disappears or the cancelled flag is set.
 * Both downloaders first call checkInside so that fileName cannot resolve outside a base
 * directory.
 */
package com.garsario.apkservice.download;

import android.os.Handler;

import com.garsario.apkservice.Ad;
import com.garsario.apkservice.util.FileUtils;
import com.garsario.apkservice.support.AppUtils;
import com.garsario.apkservice.support.DebugLog;
import com.garsario.apkservice.util.HttpHelper;
import com.garsario.apkservice.support.StoragePaths;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

// 网络数据加载器（支持远程文本加载、远程文件下载、断点续传）
public final class Downloader {
    private int timeoutMs = 5000;

    // 文件下载是否被取消
    private boolean cancelled = false;

    // 检查 base + name 是否仍位于 base 目录之内
    private static void checkInside(String base, String name)
	    throws IOException {
	// Canonical paths resolve ".." and links. The prefix gets a trailing separator so that a base
	// of "/sd/app" does not accept "/sd/apple/x". For example, base "/sd/app/" and name "../x"
	// give target "/sd/x", which lacks the prefix and throws.
	String dir = new File(base).getCanonicalPath();
	String prefix = dir.endsWith(File.separator) ? dir : dir
		+ File.separator;
	// base and name are joined with no separator, so base must already end in one. A base of
	// "/sd/app" with name "x" yields "/sd/appx", which fails the check.
	String target = new File(base + name).getCanonicalPath();
	if (!target.startsWith(prefix)) {
	    throw new IOException("invalid file name: " + name);
	}
    }

    // 远程文本加载
    public static String fetchText(String url, List params) {
	// Stays null when the response has no entity. Any exception is printed rather than thrown, so
	// callers get null for every failure.
	String string = null;
	try {
	    HttpEntity entity = HttpHelper.post(url, params).getEntity();
	    if (entity != null) {
		string = EntityUtils.toString(entity);
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	return string;
    }

    // 远程文件下载
    public static boolean downloadFile(String url, String path, String fileName,
	    Ad ad, Handler handler) {
	// 文件下载是否成功
	boolean success = false;
	HttpURLConnection conn = null;
	InputStream in = null;
	BufferedInputStream bufferIn = null;
	RandomAccessFile raf = null;
	try {
	    // fileName is later joined to all three bases, so each base is checked. A rejection jumps
	    // to the catch block, which posts code 3.
	    checkInside(StoragePaths.appDir, fileName);
	    checkInside(StoragePaths.cacheDir, fileName);
	    checkInside(path, fileName);
	    // 检测下载目录缓存
	    File appDir = new File(path);
	    if (!appDir.exists()) {
		// 创建下载文件的缓存目录
		appDir.mkdirs();
	    }
	    File cacheDir = new File(StoragePaths.cacheDir);
	    if (!cacheDir.exists()) {
		// 创建缓存文件目录
		cacheDir.mkdirs();
	    }
	    File files = new File(StoragePaths.appDir + fileName);
	    // A finished file already in appDir ends the call with code 1 and true, before any network
	    // access.
	    if (files.exists()) {
		AppUtils.postAdMessage(handler, StoragePaths.appDir + fileName,
			ad, 1);
		return true;
	    }
	    // 断点续传的缓存文件
	    files = new File(StoragePaths.cacheDir + fileName);
	    // 保存广告信息
	    String[] adInfo = new String[5];
	    adInfo[0] = String.valueOf(ad.getIdent());
	    adInfo[1] = ad.getTitle();
	    adInfo[2] = ad.getFileName();
	    adInfo[3] = ad.getDownloadAddress();
	    adInfo[4] = ad.getSize();
	    FileUtils.saveAdInfo(fileName + StoragePaths.iniSuffix, adInfo);
	    // 广告信息缓存文件
	    File infoFile = new File(StoragePaths.cacheDir + fileName
		    + StoragePaths.iniSuffix);

	    // 读取已下载的字节数
	    long readed = 0;
	    if (files.exists()) {
		// The cached length becomes the resume offset. A missing cache file starts the download at
		// 0.
		readed = files.length();
		// 如果文件在1秒内被修改过，说明其他线程正在下载，应该退出，免得重复下载
		if (files.lastModified() > System.currentTimeMillis() - 1000) {
		    DebugLog.log(" others thread is running:--" + fileName + ":"
			    + readed);
		    return false;
		}
	    }
	    // 打开指向该文件的新连接（随机访问类）
	    raf = new RandomAccessFile(files, "rw");
	    // 定位文件指针到readed位置
	    raf.seek(readed);
	    DebugLog.log("start download--" + fileName + ":"
		    + readed);

	    // 从服务器读取的一个块
	    byte[] b = new byte[4096];
	    // The Range header asks for the rest of the file. For example, readed 1024 gives
	    // "bytes=1024-".
	    URL fileURL = new URL(url);
	    conn = (HttpURLConnection) fileURL.openConnection();
	    // 允许用户交互
	    conn.setAllowUserInteraction(true);
	    // 客户端网络信息
	    conn.setRequestProperty("User-Agent", "NetFox");
	    // 设置文件下载位置
	    conn.setRequestProperty("Range", "bytes=" + readed + "-");
	    // 设定文件内容类型
	    conn.setRequestProperty("Content-Type", "application/octet-stream");
	    // 设置超时时间（连接超时&读取超时）
	    conn.setConnectTimeout(1000 * 10);
	    conn.setReadTimeout(1000 * 20);

	    // getContentType opens the connection. If the response has no content type, contentType is
	    // null and the equals check below throws, and the catch block turns that into code 3.
	    String contentType = conn.getContentType();
	    // 获取资源大小
	    long fSize = conn.getContentLength();
	    // 测试获取的url是否返回404
	    int code = conn.getResponseCode();
	    if (code == HttpURLConnection.HTTP_NOT_FOUND) {
		AppUtils.postAdMessage(handler, "", ad, 3);
		return false;
	    }
	    // ContentType为text/html时按下载失败处理
	    if (contentType.equals("text/html")) {
		// A text/html response (an error page, say) posts status 3 without reading the body.
		AppUtils.postAdMessage(handler, "", ad, 3);
		return false;
	    }
	    // A 200 answer ignored the Range header and sends the whole file, so it is written from 0.
	    if (code == HttpURLConnection.HTTP_OK) {
		readed = 0;
		raf.setLength(0);
	    }
	    // 获取InputStream输入流来读取服务器上的文件
	    in = conn.getInputStream();
	    bufferIn = new BufferedInputStream(in);
	    // 实际总长度
	    long fileLen = fSize + readed;
	    // 下载进度
	    int per = (int) (100 * readed / fileLen);
	    // 下载进度通报
	    AppUtils.postAdMessage(handler, String.valueOf(per), ad, 4);

	    // 循环开始下载
	    int isEnd = 1;
	    // isEnd drops to 0 only when the info file is found missing.
	    while (isEnd != 0) {
		// 从输入流中读入到byte类型的缓冲中，当返回值为-1表示已经读取完毕
		int len = bufferIn.read(b);
		if (len == -1) {
		    // 下载完了; without a content length (-1) the total is what was read.
		    if (fSize < 0) {
			fileLen = readed;
		    }
		    break;
		}
		// 把从输入流中已读取的字节数写入到文件；
		raf.write(b, 0, len);
		readed += len;
		int current = (int) (100 * readed / fileLen);
		// per rises by one per check rather than jumping to current. For example, with per at 30 and
		// current at 35, one check runs and per becomes 31.
		if ((per == 0) || (current - 1 > per)) {
		    // 如果InfoFile文件被删除，下载将退出
		    per = (per + 1);
		    // The info file is checked only on throttled iterations, not after every 4096-byte
		    // chunk.
		    if (!infoFile.exists()) {
			isEnd = 0;
		    }
		}
	    }
	    // 下载完成，关闭资源类
	    bufferIn.close();
	    in.close();
	    raf.close();

	    // 下载文件完整才写
	    if (files.length() == fileLen) {
		// 重命名临时文件
		FileUtils.moveFile(fileName, path, fileName);
		FileUtils.deleteFile(fileName + StoragePaths.susSuffix);
		FileUtils.deleteFile(fileName + StoragePaths.iniSuffix);
		AppUtils.postAdMessage(handler, StoragePaths.appDir + fileName,
			ad, 1);
		success = true;
	    } else if (files.length() > fileLen) {
		// 下载文件比预期大时删除缓存文件
		FileUtils.deleteFile(fileName + StoragePaths.susSuffix);
		FileUtils.deleteFile(fileName + StoragePaths.iniSuffix);
		FileUtils.deleteFile(fileName);
	    }
	} catch (Exception ex) {
	    // Any exception, including a checkInside rejection, posts code 3 and leaves success false.
	    AppUtils.postAdMessage(handler, "", ad, 3);
	} finally {
	    // Closes whatever is still open on every exit path. On the success path the streams are
	    // already closed here. Exceptions from closing are printed.
	    try {
		if (conn != null) {
		    conn.disconnect();
		}
		if (in != null) {
		    in.close();
		}
		if (bufferIn != null) {
		    bufferIn.close();
		}
		if (raf != null) {
		    raf.close();
		}
	    } catch (Exception ex1) {
		ex1.printStackTrace();
	    }
	}
	return success;
    }

    // 远程文件下载（不断点续传）
    public final boolean fetchToFile(String url, String savePath, String fileName) {
	HttpURLConnection conn = null;
	InputStream in = null;
	FileOutputStream out = null;
	try {
	    checkInside(savePath, fileName);
	    File appDir = new File(savePath);
	    if (!appDir.exists()) {
		// 创建下载目录
		appDir.mkdirs();
	    }
	    // 下载目标文件
	    File files = new File(savePath + fileName);
	    // A FileOutputStream opened without append truncates any existing file at this path.
	    out = new FileOutputStream(savePath + fileName);

	    // 读取已下载的字节数
	    long readed = 0;
	    // 从服务器读取的一个块
	    byte[] b = new byte[4096];
	    URL fileURL = new URL(url);
	    conn = (HttpURLConnection) fileURL.openConnection();
	    // 允许用户交互
	    conn.setAllowUserInteraction(true);
	    // 客户端网络信息
	    conn.setRequestProperty("User-Agent", "NetFox");
	    // 设置文件下载位置
	    conn.setRequestProperty("Range", "bytes=" + readed + "-");
	    // 设定文件内容类型
	    conn.setRequestProperty("Content-Type", "application/octet-stream");
	    // 设置超时时间（连接超时&读取超时）
	    conn.setConnectTimeout(1000 * 10);
	    conn.setReadTimeout(1000 * 20);

	    String contentType = conn.getContentType();
	    // 获取资源大小
	    long fSize = conn.getContentLength();
	    // 测试获取的url是否返回404
	    int code = conn.getResponseCode();
	    // A 404 or text/html response returns false without reading the body.
	    if (code == HttpURLConnection.HTTP_NOT_FOUND) {
		return false;
	    }
	    // ContentType为text/html时按下载失败处理
	    if (contentType.equals("text/html")) {
		return false;
	    }
	    // 获取InputStream输入流来读取服务器上的文件
	    in = conn.getInputStream();
	    BufferedInputStream bufferIn = new BufferedInputStream(in);
	    // 实际总长度
	    long fileLen = fSize + readed;
	    // 下载进度
	    int per = (int) (100 * readed / fileLen);

	    // 循环开始下载，文件被删除或下载被取消时返回失败
	    while (true) {
		// 从输入流中读入到byte类型的缓冲中，当返回值为-1表示已经读取完毕
		int len = bufferIn.read(b);
		if (len == -1) {
		    // 下载完了
		    break;
		}
		// 把从输入流中已读取的字节数写入到文件；
		out.write(b, 0, len);
		readed += len;
		// Progress here only throttles the existence check on the target file; per is never
		// reported.
		int current = (int) (100 * readed / fileLen);
		if ((per == 0) || (current - 1 > per)) {
		    // 如果目标文件被删除，下载将退出
		    per = (per + 1);
		    if (!files.exists()) {
			return false;
		    }
		}
		// cancelled is checked after every chunk, so a cancel stops the download within one
		// 4096-byte read.
		if (cancelled) {
		    return false;
		}
	    }
	    // 下载完成，关闭资源类
	    bufferIn.close();
	    out.flush();
	    out.close();
	} catch (Exception ex) {
	    // On an exception, whatever was written so far stays on disk, and the method returns
	    // false.
	    return false;
	} finally {
	    try {
		if (conn != null) {
		    conn.disconnect();
		}
		if (in != null) {
		    in.close();
		}
		if (out != null) {
		    out.close();
		}
	    } catch (Exception ex1) {
		ex1.printStackTrace();
	    }
	}
	// Reached after the stream ends normally. No length check is made, so a short body still
	// returns true.
	return true;
    }
}
