/*
 * Unchecked storage failure that holds either the client Response or a wrapped exception. code()
 * reports the response status, or -1 when only an exception was wrapped.
 */
package com.taltevik.jss.exception;

import com.taltevik.jss.client.Response;

public class JfsStorageException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public final Response response;

    public JfsStorageException(Response resp) {
        response = resp;
    }
    
    public JfsStorageException(Exception e){
        super(e);
        response = null;
    }

    public int code() {
        return response == null ? -1 : response.statusCode;
    }
}
