package com.garsario.apkservice.transfer;

import android.os.Handler;

import com.garsario.apkservice.Ad;
import com.garsario.apkservice.util.AppConfig;
import com.garsario.apkservice.util.FileUtils;
import com.garsario.apkservice.util.LtDebug;
import com.garsario.apkservice.util.ApkUtils;
import com.garsario.apkservice.util.HttpHelper;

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
import org.apache.http.NameValuePair;
import org.apache.http.util.EntityUtils;

public final class ApkDownloader
{
    private int     timeoutMillis;
	public boolean cancelled;

	public ApkDownloader()
	{
		timeoutMillis = 5000;
		cancelled = false;
	}

    public static String fetchString(String urlAddr, List<NameValuePair> nvps)
    {
    	String string = null;
    	try
		{
    		HttpResponse response = HttpHelper.post(urlAddr,nvps);
 		   	HttpEntity entity = response.getEntity();
 		   	if (entity != null)
 		   		string = EntityUtils.toString(entity);
		}
 	   	catch (Exception e)
 	   	{
 	   		e.printStackTrace();
 	   	}
	    return string;
    }

    public static boolean download(String url, String loadPath, String apkFile, Ad clickAd, Handler handler)
    {
        HttpURLConnection connection;
        InputStream inputStream;
        BufferedInputStream bis;
        RandomAccessFile outputStream;
        long 	existSize, percent, total;
        connection 		= null;
        inputStream 	= null;
        bis 			= null;
        outputStream 	= null;
        existSize		= 0;
        percent 		= 0;
            try
            {
	            File loadDir = new File(loadPath);
	            if(!loadDir.exists())
	            	loadDir.mkdirs();
	            File configDir = new File(AppConfig.cacheRootDir);
	            if(!configDir.exists())
	            	configDir.mkdirs();
	            File file = new File(AppConfig.appDirAlt + apkFile);
	            // 如果已经下载过
                if(file.exists())
                {
                	ApkUtils.sendAdMessage(handler,
							AppConfig.appDirAlt + apkFile,
									clickAd, 1);
                    return true;
                }
                File tempFile = new File(AppConfig.cacheRootDir + apkFile);
                String[] adinfos = {String.valueOf(clickAd.getIdent()),
                		clickAd.getTitle(),
                		clickAd.getFileName(),
                		clickAd.getDownloadAddress(),
                		clickAd.getSize()
                };
                // 添加广告数据到对应广告文件
                FileUtils.saveAdInfo(apkFile + AppConfig.iniFileExt, adinfos);
                File cfgFile = new File(AppConfig.cacheRootDir + apkFile + AppConfig.iniFileExt);
                if (tempFile.exists())
                {
	                existSize = tempFile.length();
	                if(tempFile.lastModified() > System.currentTimeMillis()-1000L)
	                {
	                    LtDebug.logInfo(" others thread is running:--" + apkFile + ":" +existSize);
	                    return false;
	                }

                }
        		outputStream = new RandomAccessFile(tempFile,"rw");
        		outputStream.seek(existSize);
                LtDebug.logInfo("start download--" + apkFile + ":" + existSize);
                byte buffer[] = new byte[4096];
                URL fileUrl = new URL(url);
                connection = (HttpURLConnection)fileUrl.openConnection();
                connection.setAllowUserInteraction(true);
                connection.setRequestProperty("User-Agent", "NetFox");
                connection.setRequestProperty("Range", "bytes=" + existSize + "-");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                String type = connection.getContentType();
                long filesize = connection.getContentLength();
                int responseCode=connection.getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_NOT_FOUND)
                {
            		ApkUtils.sendAdMessage(handler, "", clickAd, 3);
                	return false;
                }
                // an html page (an error page, say) is no apk
                if(type.equals("text/html"))
                {
                	ApkUtils.sendAdMessage(handler, "", clickAd, 3);
                	return false;
                }
                // the server ignored the range and sends the whole file
                if(responseCode == HttpURLConnection.HTTP_OK)
                {
                	existSize = 0;
                	outputStream.setLength(0);
                }
                inputStream = connection.getInputStream();
                bis = new BufferedInputStream(inputStream);
    			total = filesize + existSize;
    			percent = (int) (100 * existSize / total);
            	ApkUtils.sendAdMessage(handler, String.valueOf(percent), clickAd, 4);
                int len = 0;
                for(boolean state=true; state && (len = bis.read(buffer)) != -1;)
                {
                    outputStream.write(buffer, 0, len);
                    existSize += len;
                    if(percent != 0 && (int)(100 * existSize / total) - 1 <= percent)
                    	continue;
                    percent++;
                    if(!cfgFile.exists())
                    	state = false;
                }
                // without a content length (-1) the total is what was read
                if(filesize < 0 && cfgFile.exists())
                	total = existSize;

                bis.close();
                inputStream.close();
                outputStream.close();
                if(tempFile.length() == total)
                {
                	FileUtils.moveFile(apkFile, loadPath, apkFile);
                	FileUtils.deleteFile(apkFile + AppConfig.susFileExt);
                	FileUtils.deleteFile(apkFile + AppConfig.iniFileExt);
                	ApkUtils.sendAdMessage(handler, AppConfig.appDirAlt + apkFile, clickAd, 1);
                    return true;
                }
                if(tempFile.length() > total)
                {
                	FileUtils.deleteFile(apkFile + AppConfig.susFileExt);
                	FileUtils.deleteFile(apkFile + AppConfig.iniFileExt);
                	FileUtils.deleteFile(apkFile);
                }
                return false;
            }
            catch(Exception e)
            {
	    		ApkUtils.sendAdMessage(handler, "", clickAd, 3);
            }
            finally
            {
                try
                {
                    if(connection != null)
                         connection.disconnect();
                    if(inputStream != null)
                        inputStream.close();
                    if(bis != null)
                        bis.close();
                    if(outputStream != null)
                            outputStream.close();
                }
                catch(Exception exception)
                {
                	exception.printStackTrace();
                }
            }
            return false;
    }

    public final boolean saveUrlToFile(String downloadAddress, String loadPath, String apkFile)
    {
        long 	percent , size, total;
        HttpURLConnection connection;
        InputStream inputStream;
        FileOutputStream outputStream;
        connection = null;
        inputStream = null;
        outputStream = null;
        percent = 0L;
        size = 0L;
            try {
	            File loadDir = new File(loadPath);
	            if(!loadDir.exists())
	            	loadDir.mkdirs();
                File tempFile = new File(loadPath + apkFile);
	            outputStream = new FileOutputStream(loadPath + apkFile);
                byte[] buffer = new byte[4096];
                URL fileUrl = new URL(downloadAddress);
                connection = (HttpURLConnection) fileUrl.openConnection();
                connection.setAllowUserInteraction(true);
                connection.setRequestProperty("User-Agent", "NetFox");
                connection.setRequestProperty("Range", "bytes=0-");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                String type = connection.getContentType();
                long filesize = connection.getContentLength();
                int responseCode=connection.getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_NOT_FOUND)
                {
                	return false;
                }
                if(type.equals("text/html"))
                	return false;
                inputStream = connection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(inputStream);
    			total = filesize;
    			percent = (int) (100 * 0 / total);
                int len = 0;
                for(; (len = bis.read(buffer)) != -1; )
                {
                    outputStream.write(buffer, 0, len);
                    size += len;
                    if(percent == 0 || (int)(100 * size / total) - 1 > percent)
                    {
                        percent++;
                        // the target file was removed while downloading
                        if(!tempFile.exists())
                            return false;
                    }
                    if(cancelled)
                        return false;
                }

                bis.close();
                outputStream.flush();
                outputStream.close();
                return true;
            }
            catch(Exception exception1)
            {
                return false;
            }
            finally
            {
                try
                {
                    if(connection != null)
                        connection.disconnect();
                    if(inputStream != null)
                        inputStream.close();
                    if(outputStream != null)
                            outputStream.close();
                }
                catch(Exception exception)
                {
                	exception.printStackTrace();
                }
            }
    }
}
