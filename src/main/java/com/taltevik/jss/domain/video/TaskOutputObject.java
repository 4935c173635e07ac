/*
 * Serializable holder pairing an object key with the bucket it lives in. Both setters trim
 * surrounding whitespace and keep null as null, and toString prints both values for logging.
 */
package com.taltevik.jss.domain.video;

import java.io.Serializable;

public class TaskOutputObject implements Serializable{
    private String objectKey;

    private String bucket;

    public String getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(String objectKey) {
        // Example: setObjectKey("  a/b.mp4 ") stores "a/b.mp4".
        this.objectKey = objectKey == null ? null : objectKey.trim();
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket == null ? null : bucket.trim();
    }

    @Override
    public String toString() {
        return "TaskOutputObject{" +
                "objectKey='" + objectKey + '\'' +
                ", bucket='" + bucket + '\'' +
                '}';
    }
}
