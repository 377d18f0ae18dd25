/*
 * Holds one static ThreadPoolExecutor with 5 core threads, 20 maximum threads and a 180-second
 * keep-alive, fed by an unbounded LinkedBlockingQueue. Because that queue never fills, the pool
 * stays at five threads and queues further tasks. execute submits a task and prints any submission
 * error.
 */
package com.garsario.apkservice.task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// 异步任务池类（基于ThreadPoolExecutor实现）
public final class TaskPool {
    // 基于线程池的异步任务执行器
    private static ThreadPoolExecutor executor = null;
    // 任务缓存表
    private static Map cache = new HashMap();
    // 阻塞任务队列
    private static BlockingQueue queue = new LinkedBlockingQueue();

    static {
	// 创建异步任务线程池
	executor = new ThreadPoolExecutor(5, 20, 180, TimeUnit.SECONDS, queue);
    }

    public static void execute(BaseTask task) {
	try {
	    // The static initializer already creates the executor, so this null check builds a pool
	    // only if the field has been cleared.
	    if (executor == null) {
		executor = new ThreadPoolExecutor(5, 20, 180, TimeUnit.SECONDS,
			queue);
	    }
	    executor.execute(task);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }
}
