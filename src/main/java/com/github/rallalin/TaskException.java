package com.github.rallalin;

/**
 * Error handed to a subscriber; carries the message of the failure that caused it.
 */
public class TaskException extends Exception {

    /**
     * Only the message is kept; no cause is chained to it.
     */
    public TaskException(String message) {
        super(message);
    }
}
