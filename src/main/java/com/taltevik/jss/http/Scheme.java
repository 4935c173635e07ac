/*
 * URI schemes for requests; HTTP is the only constant, and DEFAULT points at it.
 */
package com.taltevik.jss.http;

public enum Scheme {
    HTTP("http");

    public static final Scheme DEFAULT = HTTP;

    private final String value;

    Scheme(String value) {
        this.value = value;
    }

    /**
     * Lets callers pass a null scheme and still get HTTP.
     */
    public static Scheme nullToDefault(Scheme scheme) {
        return scheme == null ? DEFAULT : scheme;
    }

    /**
     * The URI scheme, e.g. "http".
     */
    @Override
    public String toString() {
        return value;
    }
}
