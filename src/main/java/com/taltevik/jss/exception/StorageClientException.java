package com.taltevik.jss.exception;

import com.taltevik.jss.domain.StorageError;

/**
 * The server refused a request (a status below 500); the message carries the status and the
 * server's error code.
 */
public class StorageClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StorageClientException(StorageError error) {
        super(error.getHttpStatusCode() + " " + error.getCode() + ": " + error.getMessage());
    }
}
