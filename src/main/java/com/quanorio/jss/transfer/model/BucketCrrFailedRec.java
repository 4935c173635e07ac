/*
 * Serializable record of one failed replication of an object from a source bucket to a target
 * bucket, holding the bucket ids and names, the object key, error text and a creation time.
 * setValue fills most fields from a MetaChangeMessage, the target bucket name and an error
 * message, but leaves targetBucketId and creationTime for the caller to set. equals and hashCode
 * compare every field except creationTime.
 */
package com.quanorio.jss.transfer.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class BucketCrrFailedRec implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private Integer sourceBucketId;
    private String sourceBucketName;
    private String objectKey;
    private Integer targetBucketId;
    private String targetBucketName;
    private String content;
    private Date creationTime;

    /**
     * Returns a fresh copy, so callers cannot change the stored Date; throws NullPointerException
     * if creationTime was never set.
     */
    public Date getCreationTime() {
        return new Date(creationTime.getTime());
    }

    /**
     * Stores a copy of the argument; a null argument throws NullPointerException.
     */
    public void setCreationTime(Date creationTime) {
        this.creationTime = new Date(creationTime.getTime());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getSourceBucketId() {
        return sourceBucketId;
    }

    public void setSourceBucketId(Integer sourceBucketId) {
        this.sourceBucketId = sourceBucketId;
    }

    public String getSourceBucketName() {
        return sourceBucketName;
    }

    public void setSourceBucketName(String sourceBucketName) {
        this.sourceBucketName = sourceBucketName;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    public Integer getTargetBucketId() {
        return targetBucketId;
    }

    public void setTargetBucketId(Integer targetBucketId) {
        this.targetBucketId = targetBucketId;
    }

    public String getTargetBucketName() {
        return targetBucketName;
    }

    public void setTargetBucketName(String targetBucketName) {
        this.targetBucketName = targetBucketName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * The message's int bucketId is autoboxed into the Integer field, and the message id becomes
     * this record's id.
     */
    public void setValue(MetaChangeMessage metaChangeMessage, String targetBucketName, String errorMsg) {
        setSourceBucketId(metaChangeMessage.getBucketId());
        setSourceBucketName(metaChangeMessage.getBucketName());
        setObjectKey(metaChangeMessage.getObjectKey());
        setTargetBucketName(targetBucketName);
        setId(metaChangeMessage.getMessageId());
        // Keeps at most 2048 characters, e.g. a 3000-char error keeps chars 0–2047 and a 100-char
        // one is kept whole; a null errorMsg throws NullPointerException.
        setContent(errorMsg.substring(0, errorMsg.length() > 2048 ? 2048 : errorMsg.length()));
    }

    @Override
    public int hashCode() {
        // Leaves creationTime out to stay consistent with equals.
        return Objects.hash(id, sourceBucketId, sourceBucketName, objectKey, targetBucketId, targetBucketName, content);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so a subclass instance never equals a plain record.
        if (o == null || getClass() != o.getClass()) return false;
        BucketCrrFailedRec that = (BucketCrrFailedRec) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(sourceBucketId, that.sourceBucketId) &&
                Objects.equals(sourceBucketName, that.sourceBucketName) &&
                Objects.equals(objectKey, that.objectKey) &&
                Objects.equals(targetBucketId, that.targetBucketId) &&
                Objects.equals(targetBucketName, that.targetBucketName) &&
                Objects.equals(content, that.content);
    }
}
