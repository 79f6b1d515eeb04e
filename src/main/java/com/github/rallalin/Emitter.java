/*
 * Contract a task body uses to push values, an error, or completion.
 */
package com.github.rallalin;

public interface Emitter<T> {

    void onNext(T obj);

    void onError(TaskException ex);

    void onComplete();
}
