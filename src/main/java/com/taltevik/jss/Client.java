package com.taltevik.jss;

/**
 * Something holding HTTP resources: build creates them, destroy releases them.
 */
public interface Client {

    void build();

    void destroy();
}
