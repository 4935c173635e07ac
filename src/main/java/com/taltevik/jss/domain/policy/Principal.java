/*
 * Names an account a policy applies to. AllUsers uses the id "*", and the provider is always JSS.
 */
package com.taltevik.jss.domain.policy;

public class Principal {

    public Principal() {
    }

    public static final Principal AllUsers = new Principal("*");

    private String id;

    private final String provider = "JSS";

    /**
     * Rejects a null id. The no-arg constructor leaves id null.
     */
    public Principal(String accountId) {
        if (accountId == null) {
            throw new IllegalArgumentException("Null JSS account ID specified");
        }
        this.id = accountId;
    }

    public String getProvider() {
        return provider;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
