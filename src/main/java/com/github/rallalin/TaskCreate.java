/*
 * Runs a task body on a shared background pool and keeps a small free list of reusable TaskCreate
 * objects. obtain takes an instance from the list or makes a new one and sets its body. subscribe
 * builds a TaskEmitter for the subscriber, runs onStart on the calling thread, then submits
 * perform to the executor. The emitter holds a link back to this object and calls recycle after
 * delivering completion or an error, which puts the instance back on the list for a later obtain.
 */
package com.github.rallalin;

import java.util.concurrent.Future;

public class TaskCreate<T> {

    /**
     * Lock for taskCreatePool and poolSize; this class changes both only inside blocks on it.
     */
    public final static Object poolSync = new Object[0];
    public static TaskCreate taskCreatePool;
    private static int poolSize = 0;
    private static final int MAX_POOL_SIZE = 30;

    /**
     * Link to the next free instance while this one sits in the pool; null once taken out.
     */
    private TaskCreate next;
    private TaskPerform taskPerform;
    private TaskEmitter taskEmitter;
    private Future future;

    public TaskCreate(TaskPerform<? super T> taskPerform) {
        this.taskPerform = taskPerform;
    }

    public TaskCreate subscribe(Subscriber<? super T> subscriber) {

        // With no body, for example after recycle cleared it, subscribe starts nothing and just
        // returns this.
        if (taskPerform != null) {
            taskEmitter = new TaskEmitter<T>(subscriber);
            taskEmitter.setTaskCreate(this);

            taskPerform.onStart();

            // The worker keeps its own perform and emitter: this TaskCreate may be reused before it
            // ends.
            final TaskPerform perform = taskPerform;
            final TaskEmitter emitter = taskEmitter;
            future = TaskExecutor.get().getExecutorService().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        perform.perform(emitter);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception from perform becomes an error sent through the emitter,
                        // keeping only its message.
                        emitter.onError(new TaskException(e.getMessage()));
                    }
                }
            });
            // The emitter needs the future so it can cancel the worker once it delivers completion
            // or an error.
            emitter.setFuture(future);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public static <T> TaskCreate<T> obtain(TaskPerform<? super T> taskPerform) {
        synchronized (poolSync) {
            if (taskCreatePool != null) {
                TaskCreate taskCreate = taskCreatePool;
                taskCreatePool = taskCreate.next;
                taskCreate.next = null;
                taskCreate.taskPerform = taskPerform;
                poolSize--;
                return taskCreate;
            }
        }
        return new TaskCreate<T>(taskPerform);
    }

    /**
     * Once poolSize reaches MAX_POOL_SIZE, extra instances are not pooled, but their fields are
     * still cleared.
     */
    public void recycle() {
        taskPerform = null;
        taskEmitter = null;
        synchronized (poolSync) {
            if (poolSize < MAX_POOL_SIZE) {
                next = taskCreatePool;
                taskCreatePool = this;
                poolSize++;
            }
        }
    }
}
