/*
 * Holds one static thread pool that Task objects are submitted to through execute.
 */
package com.garsario.apkservice.task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {
    public static Map  cache    = new HashMap();
    public static ThreadPoolExecutor executor = null;
    private static BlockingQueue       queue  = new LinkedBlockingQueue();

    static {
        // Core 5, maximum 20, idle time 180 seconds; because the queue is unbounded, the pool
        // stays at 5 threads and extra tasks wait in arrival order.
        executor = new ThreadPoolExecutor(5, 20, 180L, TimeUnit.SECONDS, queue);
    }

    /**
     * Rebuilds the pool if the public field was set to null; any exception from submitting is
     * printed and dropped, and the task then never runs.
     */
    public static void execute(Task task) {
        try {
            if (executor == null) {
                executor = new ThreadPoolExecutor(5, 20, 180L, TimeUnit.SECONDS, queue);
            }
            executor.execute(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
