/*
 * The space one bucket takes, given as its name and a byte count; one entry of the per-bucket
 * breakdown.
 */
package com.taltevik.jss.domain;

/**
 * The bytes one bucket of the account holds.
 */
public class UserSpaceDetail {

    private String bucketName;
    /**
     * Held as a long, so totals above Integer.MAX_VALUE fit.
     */
    private long size;

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
