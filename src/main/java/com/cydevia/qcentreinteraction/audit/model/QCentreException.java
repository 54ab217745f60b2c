package com.cydevia.qcentreinteraction.audit.model;

/**
 * Failure of a rule or of its configuration.
 */
public class QCentreException extends Exception {

    private static final long serialVersionUID = 1L;

    public QCentreException(String message) {
        super(message);
    }

    public QCentreException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
