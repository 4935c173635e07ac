package com.taltevik.jss.exception;

/**
 * The server failed to handle a request; the request id, possibly null, identifies it there.
 */
public class StorageServerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StorageServerException(String requestId) {
        super("JSS server error, request id " + requestId);
    }
}
