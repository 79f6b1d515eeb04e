/*
 * Lazily created process-wide holder for the one cached thread pool that runs every task body.
 */
package com.github.rallalin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {

    private static volatile TaskExecutor taskExecutor;
    private ExecutorService executorService;

    private TaskExecutor() {
        // A cached pool reuses idle threads and makes new ones as needed.
        executorService = Executors.newCachedThreadPool();
    }

    public static TaskExecutor get() {
        // Double-checked locking; volatile makes the instance visible to other threads once
        // assigned.
        if (taskExecutor == null) {
            synchronized (TaskExecutor.class) {
                if (taskExecutor == null) {
                    taskExecutor = new TaskExecutor();
                }
            }
        }
        return taskExecutor;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }
}
