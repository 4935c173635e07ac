/*
 * Implements both Apache HttpClient interceptor interfaces, so one instance can log each outgoing
 * request line and each incoming status line.
 */
package com.taltevik.jss.http;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Logs each request line and response status line at debug level.
 */
public class LogInterceptor implements HttpRequestInterceptor, HttpResponseInterceptor {

    /**
     * One logger shared by all instances, named after this class.
     */
    private static Log log = LogFactory.getLog(LogInterceptor.class);

    @Override
    public void process(HttpRequest request, HttpContext context) {
        // The guard skips building the concatenated string when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Request: " + request.getRequestLine());
        }
    }

    @Override
    public void process(HttpResponse response, HttpContext context) {
        if (log.isDebugEnabled()) {
            // Only the status line is logged; headers and body are not read here.
            log.debug("Response: " + response.getStatusLine());
        }
    }
}
