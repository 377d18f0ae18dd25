/*
 * Process-wide singleton whose task list is copy-on-write, so a task can remove itself from its
 * own thread while another thread iterates; addTask itself does no duplicate check.
 */
package com.garsario.apkservice.download;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// 网页下载任务表：同一地址只下载一次，任务结束后移出
public final class DownloadManager {
    private static DownloadManager instance = new DownloadManager();

    private List tasks = new CopyOnWriteArrayList();

    public static DownloadManager getInstance() {
	return instance;
    }

    public List getTasks() {
	return tasks;
    }

    public void addTask(DownloadTask task) {
	tasks.add(task);
    }
}
