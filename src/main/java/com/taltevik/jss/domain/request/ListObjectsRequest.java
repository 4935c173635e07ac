/*
 * Request to list a bucket's objects, with prefix, marker, delimiter, encoding type and a bounded
 * maxKeys. Shorter constructors pass nulls to the four-argument one. Each setter has a
 * with-variant that returns this for chaining, so options can follow a constructor call. Only
 * maxKeys is checked: 0 to 1000 inclusive.
 */
package com.taltevik.jss.domain.request;

import com.taltevik.jss.util.ValidateValue;

/**
 * Bucket 内容列表 taltevik.jss.service 请求(列举object)
 *
 */
public class ListObjectsRequest extends BaseRequest {

    /**
     * Upper bound, inclusive, that setMaxKeys enforces on maxKeys.
     */
    private static final int MAX_RETURNED_KEYS_LIMIT = 1000;

    private String prefix;

    private String marker;

    /**
     * Starts at 0 and keeps that value when a constructor receives a null maxKeys.
     */
    private Integer maxKeys = 0;

    private String delimiter;
    
    private String encodingType;

    /**
     * Leaves every field at its default and passes no bucket name to BaseRequest.
     */
    public ListObjectsRequest() {}

    public ListObjectsRequest(String bucketName) {
        this(bucketName, null, null, null);
    }

    public ListObjectsRequest(String bucketName, String prefix) {
        this(bucketName, prefix, null, null);
    }

    public ListObjectsRequest(String bucketName, String prefix, String marker) {
        this(bucketName, prefix, marker, null);
    }

    /**
     * The null check matters: setMaxKeys unboxes its argument, so passing null through would throw
     * NullPointerException.
     */
    public ListObjectsRequest(String bucketName, String prefix, String marker, Integer maxKeys) {
        super(bucketName);
        this.setPrefix(prefix);
        this.setMarker(marker);
        if (maxKeys != null) {
            this.setMaxKeys(maxKeys);
        }
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    
    public ListObjectsRequest withPrefix(String prefix) {
        this.setPrefix(prefix);
        return this;
    }

    
    public String getMarker() {
        return marker;
    }

    
    public void setMarker(String marker) {
        this.marker = marker;
    }

    
    public ListObjectsRequest withMarker(String marker) {
        this.setMarker(marker);
        return this;
    }

    
    public Integer getMaxKeys() {
        return maxKeys;
    }

    
    public void setMaxKeys(Integer maxKeys) {
        // Rejects anything outside 0..1000, e.g. -1 or 1001, with a message read from the resource
        // bundle under key MaxKeysOutOfRange. A null argument fails earlier with
        // NullPointerException when it is unboxed.
        if (maxKeys < 0 || maxKeys > MAX_RETURNED_KEYS_LIMIT) {
            throw new IllegalArgumentException(ValidateValue.JSS_RESOURCE_MGR.getString("MaxKeysOutOfRange"));
        }
        this.maxKeys = maxKeys;
    }

    
    public ListObjectsRequest withMaxKeys(Integer maxKeys) {
        this.setMaxKeys(maxKeys);
        return this;
    }

    
    public String getDelimiter() {
        return delimiter;
    }

    
    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    
    public ListObjectsRequest withDelimiter(String delimiter) {
        this.setDelimiter(delimiter);
        return this;
    }
    
    public String getEncodingType() {
        return encodingType;
    }

    
    public void setEncodingType(String encodingType) {
        this.encodingType = encodingType;
    }

    
    public ListObjectsRequest withEncodingType(String encodingType) {
        this.setEncodingType(encodingType);
        return this;
    }

}
