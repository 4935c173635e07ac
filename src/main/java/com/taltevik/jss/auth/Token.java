/*
 * Read-only pair of a token and its expiry value; toString puts them on two lines.
 */
package com.taltevik.jss.auth;

public class Token {

    private String token;

    private String tokenExpires;
    
    @Override
    public String toString() {
        return token + "\n" + tokenExpires;
    }

    public String getToken() {
        return token;
    }

    public String getTokenExpires() {
        return tokenExpires;
    }
}
