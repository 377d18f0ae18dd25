/*
 * Downloads APK files over HTTP and posts outcome messages to a Handler. downloadApk resumes into
 * a cache file using a Range request, records the ad's details in an .ini sidecar whose deletion
 * aborts the transfer, checks the final size, then moves the file to savePath and reports status
 * 1, or reports status 3 on failure. saveUrlToFile is a plain overwrite download with no resume or
 * messages, and requestString turns a POST response body into a string.
 */
package com.garsario.apkservice.download2;

import android.os.Handler;
import android.util.Log;

import com.garsario.apkservice.Ad;
import com.garsario.apkservice.util.ApkUtils;
import com.garsario.apkservice.util.AppConfig;
import com.garsario.apkservice.util.FileUtils;
import com.garsario.apkservice.util.HttpHelper;
import com.garsario.apkservice.util.LtDebug;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

// apk下载程序
public final class ApkDownloader {
	public boolean running;
	//连接超时
	private int connectTimeout;

	public ApkDownloader() {
		connectTimeout = 5000;
		//是否下载
		running = false;
	}

	/**
	 * 发送请求，将结果转化成字符串
	 */
	public static String requestString(String url, List params) {
		// Stays null when the response has no entity or when the post or read throws.
		String result = null;
		Log.d("ServiceNet", params.toString());
		try {
			// 发送请求
			HttpResponse response = HttpHelper.post(url, params);
			// 获得响应
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				result = EntityUtils.toString(entity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 下载文件
	 */
	public static boolean downloadApk(String url, String savePath,
			String fileName, Ad ad, Handler handler) {
		boolean result = true;
		InputStream input = null;
		BufferedInputStream bufferedInputStream = null;
		RandomAccessFile oSavedFile = null;
		long downloadedLength = 0;
		long allSize = 0;
		File file = null;
		HttpURLConnection connection = null;

		try {
			// 建立文件夹
			File downloadDir = new File(savePath);
			if (!downloadDir.exists()) {
				downloadDir.mkdirs();
			}

			// 建立文件夹
			File cacheDir = new File(AppConfig.cacheRootDir);
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}

			// 如果文件已存在，则直接退出
			file = new File(AppConfig.appDirAlt + fileName);
			if (file.exists()) {
				return true;
			}

			// Partial downloads live in cacheRootDir under the same file name until they are
			// complete and moved.
			file = new File(AppConfig.cacheRootDir + fileName);

			// 保存文件属性(游戏id，游戏名称，游戏包名，游戏下载地址，下载大小)
			String[] str = { String.valueOf(ad.getIdent()), ad.getTitle(),
					ad.getFileName(), ad.getDownloadAddress(), ad.getSize() };
			// The .ini sidecar is written before any transfer, because the loop below stops as
			// soon as this file disappears.
			FileUtils.saveAdInfo(fileName + AppConfig.iniFileExt, str);
			File iniFile = new File(AppConfig.cacheRootDir + fileName
					+ AppConfig.iniFileExt);

			// 如果文件已存在，则取得当前文件的大小
			if (file.exists()) {
				// 取得当前文件大小
				downloadedLength = file.length();

				// 如果最后修改时间与当前时间时相差在1秒之内，则表明该文件正在下载，直接退出。
				long lastModifiedTime = file.lastModified();
				// A cache file changed within the last second is taken to be written by another
				// thread, so this call returns false without messaging the Handler.
				if (lastModifiedTime > System.currentTimeMillis() - 1000) {
					LtDebug.logInfo(" others thread is running:--" + fileName
							+ ":" + downloadedLength);
					return false;
				}
			}

			long realSize = 0;
			byte[] bt = new byte[4096];

			URL fileUrl = new URL(url);
			connection = (HttpURLConnection) fileUrl.openConnection();
			connection.setAllowUserInteraction(true);
			connection.setRequestProperty("User-Agent", "NetFox");
			// Resumes from the bytes already on disk, e.g. 300000 cached bytes gives
			// "bytes=300000-".
			connection.setRequestProperty("Range", "bytes=" + downloadedLength
					+ "-");
			connection.setRequestProperty("Content-Type",
					"application/octet-stream");
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Accept",
					"application/octet-stream, */*");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);

			// 报文大小
			realSize = connection.getContentLength();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
					&& connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				ApkUtils.sendAdMessage(handler, "", ad, 3);
				return false;
			}

			// 服务器忽略Range返回整个文件时从头下载
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				downloadedLength = 0;
				file.delete();
			}

			// Expected final size, e.g. 700000 remaining plus 300000 cached gives 1000000. With a
			// 200 reply downloadedLength is already 0.
			allSize = realSize + downloadedLength;

			oSavedFile = new RandomAccessFile(file, "rw");
			// 定位当前位置
			oSavedFile.seek(downloadedLength);

			// 首次反馈状态
			int lastPercent = (int) (downloadedLength * 100 / allSize);

			input = connection.getInputStream();
			bufferedInputStream = new BufferedInputStream(input);
			while (true) {
				int len = bufferedInputStream.read(bt);
				if (len == -1) {
					// 没有报文大小(-1)时以读到的长度为准
					if (realSize < 0) {
						allSize = downloadedLength;
					}
					break;
				}
				oSavedFile.write(bt, 0, len);
				downloadedLength = downloadedLength + len;

				int percent = (int) (downloadedLength * 100 / allSize);
				// lastPercent rises by one per check instead of jumping to percent, e.g. at
				// lastPercent 30 a percent of 32 triggers a check and moves it to 31. The .ini
				// file is probed only on these checks.
				if ((lastPercent == 0) || (percent - 1 > lastPercent)) {
					++lastPercent;

					// 配置文件被删除则停止下载
					if (!iniFile.exists()) {
						// Stopping here leaves the file short of allSize, so the size check after
						// the loop reports failure.
						break;
					}
				}
			}
		} catch (Exception e) {
			// The finally block still runs after this return, releasing the connection, streams
			// and file.
			result = false;
			ApkUtils.sendAdMessage(handler, "", ad, 3);
			return result;
		} finally {
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (bufferedInputStream != null) {
				try {
					bufferedInputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (oSavedFile != null) {
				try {
					oSavedFile.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		try {
			// A short file keeps its cached bytes for a later resume. A file larger than allSize
			// is removed along with its .sus and .ini sidecars.
			if (file.length() != allSize) {
				result = false;

				// 检测文件大小，如果文件大小超过预期大小，则删除配置文件与下载文件
				if (file.length() > allSize) {
					FileUtils.deleteFile(fileName + AppConfig.susFileExt);
					FileUtils.deleteFile(fileName + AppConfig.iniFileExt);
					FileUtils.deleteFile(fileName);
				}

				ApkUtils.sendAdMessage(handler, savePath + fileName, ad, 3);
				return result;
			} else {
				result = true;

				// On an exact size match the file is moved to savePath, both sidecars are removed,
				// and the ad's size is updated before status 1 is sent.
				FileUtils.moveFile(fileName, savePath, fileName);
				FileUtils.deleteFile(fileName + AppConfig.susFileExt);
				FileUtils.deleteFile(fileName + AppConfig.iniFileExt);

				if (ad != null) {
					ad.setSize(String.valueOf(allSize));
				}

				ApkUtils.sendAdMessage(handler, AppConfig.appDirAlt + fileName,
						ad, 1);
			}
		} catch (Exception ex) {
			result = false;
			ApkUtils.sendAdMessage(handler, "", ad, 3);
			return result;
		} finally {
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (bufferedInputStream != null) {
				try {
					bufferedInputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (oSavedFile != null) {
				try {
					oSavedFile.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * 保存文件到本地
	 */
	public synchronized boolean saveUrlToFile(String url, String savePath,
			String fileName) {
		boolean result = true;
		FileOutputStream output = null;
		InputStream input = null;
		HttpURLConnection connection = null;
		try {
			// 建立文件夹
			File downloadDir = new File(savePath);
			if (!downloadDir.exists()) {
				downloadDir.mkdirs();
			}

			// 如果文件已存在，则先删除
			File file = new File(savePath + fileName);

			boolean exists = file.exists();

			try {
				if (exists) {
					file.delete();
				}
			} catch (Exception e) {
			}

			byte[] bt = new byte[4096];

			URL fileUrl = new URL(url);
			connection = (HttpURLConnection) fileUrl.openConnection();
			connection.setRequestProperty("User-Agent", "NetFox");
			connection.setRequestProperty("Content-Type",
					"application/octet-stream");
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Accept",
					"application/octet-stream,*/*");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setConnectTimeout(6000);
			connection.setReadTimeout(6000);

			// Non-2xx replies return false before the target file is created.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
					&& connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				return false;
			}

			output = new FileOutputStream(savePath + fileName, false);
			input = connection.getInputStream();
			BufferedInputStream bufferedInputStream = new BufferedInputStream(
					input);
			while (true) {
				int i = bufferedInputStream.read(bt);
				if (i == -1) {
					break;
				}
				output.write(bt, 0, i);
			}

			// Resources are closed here on success, and the finally block closes them again on
			// every path.
			connection.disconnect();
			input.close();
			bufferedInputStream.close();
			output.flush();
			output.close();

		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			try {
				if (connection != null)
					connection.disconnect();
				if (input != null)
					input.close();
				if (output != null)
					output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
