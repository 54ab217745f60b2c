package com.cydevia.tracker.report;

/**
 * Wraps every failure of a tracker audit run.
 */
public class TrackerException extends Exception {

    private static final long serialVersionUID = 1L;

    public TrackerException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
