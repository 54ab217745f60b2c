package com.cydevia.qcentreinteraction.polarioninteraction;

/**
 * Failure to read the tracker or to find what it refers to.
 */
public class CydeviaException extends Exception {

    private static final long serialVersionUID = 1L;

    public CydeviaException(String message) {
        super(message);
    }

    public CydeviaException(String message, Exception cause) {
        super(message, cause);
    }
}
