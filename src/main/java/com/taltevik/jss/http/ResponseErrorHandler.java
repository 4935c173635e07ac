package com.taltevik.jss.http;

import com.taltevik.jss.client.Request;

import org.apache.http.HttpResponse;

/**
 * Decides whether a response is an error, and turns an error response into an exception.
 */
public interface ResponseErrorHandler {

    boolean hasError(Request request, HttpResponse response);

    void handleError(HttpResponse response);
}
