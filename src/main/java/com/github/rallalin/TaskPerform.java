/*
 * Task body: onStart runs on the subscribing thread, perform on a pool thread.
 */
package com.github.rallalin;

public abstract class TaskPerform<T> {

    public void onStart() {

    }

    public abstract void perform(Emitter<T> emitter) throws Exception;
}
