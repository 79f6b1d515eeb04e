/*
 * Result receiver: only onNext is required, while onError and onComplete do nothing by default.
 */
package com.github.rallalin;

public abstract class Subscriber<T> {

    public abstract void onNext(T obj);

    public void onError(TaskException ex) {
    }

    public void onComplete() {
    }
}
