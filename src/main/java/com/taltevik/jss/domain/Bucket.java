package com.taltevik.jss.domain;

/**
 * A bucket of the account.
 */
public class Bucket {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
