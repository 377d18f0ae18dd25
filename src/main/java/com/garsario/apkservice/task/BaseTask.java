/*
 * Empty Runnable base class submitted to TaskPool; subclasses such as ImageTask override run.
 */
package com.garsario.apkservice.task;

import com.garsario.apkservice.download.Downloader;

// 异步任务基类
public class BaseTask implements Runnable {
    // 文件下载器
    private Downloader downloader = new Downloader();
    // 异步任务标识
    private String tag = "";
    // 异步任务是否正在执行
    private boolean running = false;

    @Override
    public void run() {
    }
}
