/*
 * Unchecked exception with an optional message and cause, so callers are not forced to declare or
 * catch it.
 */
package com.taltevik.jss.exception;

/**
 * Credentials not found(AccessKey or SecretKey not found).
 */

public class InvalidCredentialsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The no-argument form leaves both message and cause null.
     */
    public InvalidCredentialsException() {
    }

    public InvalidCredentialsException(String message) {
        super(message);
    }

    public InvalidCredentialsException(Throwable e) {
        super(e);
    }

    public InvalidCredentialsException(String message, Throwable cause) {
        super(message, cause);
    }
}
