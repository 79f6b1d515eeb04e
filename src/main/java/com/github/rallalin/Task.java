/*
 * Entry point that wraps a task body in a pooled TaskCreate.
 */
package com.github.rallalin;

public class Task {

    public static <T> TaskCreate<T> start(TaskPerform<? super T> taskPerform) {
        return TaskCreate.obtain(taskPerform);
    }
}
