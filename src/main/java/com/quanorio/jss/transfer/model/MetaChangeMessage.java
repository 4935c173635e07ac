/*
 * Mutable bean describing one change to an object's metadata: bucket, key, content size, owner,
 * the operation kind, a message id and checksums. Setters store values as given, with no
 * validation. BucketCrrFailedRec.setValue reads its bucket id, bucket name, object key and message
 * id.
 */
package com.quanorio.jss.transfer.model;

public class MetaChangeMessage {
    /**
     * Primitive, so it reads 0 until set rather than null.
     */
    private int bucketId;
    private String bucketName;
    private String objectKey;
    /**
     * Also primitive, so it defaults to 0 when unset.
     */
    private long contentSize;
    private String ownerId;
    /**
     * Null until set; nothing here supplies a default.
     */
    private MetaOperation metaOperation;
    private String messageId;
    private String ownerPin;
    private String eTag;
    private String md5;

    public String getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    public MetaOperation getMetaOperation() {
        return metaOperation;
    }

    public void setMetaOperation(MetaOperation metaOperation) {
        this.metaOperation = metaOperation;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public int getBucketId() {
        return bucketId;
    }

    public void setBucketId(int bucketId) {
        this.bucketId = bucketId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public long getContentSize() {
        return contentSize;
    }

    public void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerPin() {
        return ownerPin;
    }

    public void setOwnerPin(String ownerPin) {
        this.ownerPin = ownerPin;
    }

    /**
     * Named getETag/setETag, so JavaBeans introspection reports the property as ETag, not eTag.
     */
    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
