package com.taltevik.jss.domain;

/**
 * The access log setting of a bucket.
 */
public class BucketLog {

    private String bucketName;

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }
}
