/*
 * One entry of an ObjectListing page: an object key and its size.
 */
package com.taltevik.jss.domain;

/**
 * An object of a listing.
 */
public class ObjectSummary {

    private String key;
    /**
     * Held as a long, so sizes above Integer.MAX_VALUE fit.
     */
    private long size;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
