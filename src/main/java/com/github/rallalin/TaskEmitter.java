/*
 * Carries a task's events from the worker thread to the subscriber on the Android main thread.
 * Each event is posted to a main-looper Handler. The isComplete and isError flags let only the
 * first terminal event through and block later onNext calls. After a terminal event reaches the
 * subscriber, the worker's future is cancelled and the owning TaskCreate is returned to its pool.
 */
package com.github.rallalin;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Future;

public class TaskEmitter<T> implements Emitter<T> {

    private Future future;
    private Handler handler;
    private Subscriber subscriber;
    private boolean isComplete;
    private boolean isError;
    private TaskCreate taskCreate;

    public void setTaskCreate(TaskCreate taskCreate){
        this.taskCreate = taskCreate;
    }

    public TaskEmitter(Subscriber<? super T> subscriber) {
        this.subscriber = subscriber;
        // Bound to the main looper, so every subscriber callback runs on the UI thread whichever
        // worker thread sent it.
        handler = new Handler(Looper.getMainLooper());
    }

    public void setFuture(Future future) {
        this.future = future;
    }

    @Override
    public void onNext(final T obj) {
        // Values sent after completion or an error are dropped.
        if (subscriber != null && !isComplete && !isError) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    subscriber.onNext(obj);
                }
            });
        }
    }

    @Override
    public void onError(final TaskException ex) {
        if (isError) {
            return;
        }

        isError = true;
        // Because isError is now set, a later onComplete is posted only if it arrives before this,
        // and not after.
        if (subscriber != null && !isComplete) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    subscriber.onError(ex);
                    // Runs after the subscriber's callback, so the worker is interrupted and the
                    // TaskCreate recycled only once the subscriber has seen the event.
                    cancel();
                }
            });
        }
    }

    @Override
    public void onComplete() {
        if (isComplete) {
            return;
        }

        isComplete = true;
        if (subscriber != null && !isError) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    subscriber.onComplete();
                    cancel();
                }
            });
        }
    }


    private void cancel() {
        if (future != null && !future.isCancelled()) {
            future.cancel(true);
            future = null;
        }
        recycle();
    }

    private void recycle() {
        if (taskCreate != null){
            taskCreate.recycle();
        }
    }
}
