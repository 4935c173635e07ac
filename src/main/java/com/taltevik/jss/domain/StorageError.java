/*
 * An error reply in one object: code, message and requestId come from the server's JSON body,
 * while httpStatusCode is filled in separately; StorageClientException builds its text from the
 * status, the code and the message.
 */
package com.taltevik.jss.domain;

/**
 * An error answered by the server as JSON; the HTTP status is set by the client.
 */
public class StorageError {

    private String code;
    private String message;
    private String requestId;
    /**
     * This is not in the JSON body, so it stays 0 until set, and a StorageClientException message
     * then starts with 0.
     */
    private int httpStatusCode;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }
}
