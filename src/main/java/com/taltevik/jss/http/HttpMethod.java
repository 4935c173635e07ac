/*
 * The request verbs that HttpRequestBuild maps to Apache request classes.
 */
package com.taltevik.jss.http;

public enum HttpMethod {
    GET, HEAD, PUT, POST, DELETE
}
