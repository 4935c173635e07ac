package com.taltevik.jss.service;

import com.taltevik.jss.StorageClient;
import com.taltevik.jss.client.Request;
import com.taltevik.jss.domain.ObjectListing;
import com.taltevik.jss.http.HttpMethod;
import com.taltevik.jss.http.Scheme;

/**
 * Calls on one bucket. prefix and marker narrow the next listObject; a null one is not sent.
 */
public class BucketService {

    private StorageClient client;
    private String bucket;
    private String prefix;
    private String marker;

    public BucketService(StorageClient client, String bucket) {
        this.client = client;
        this.bucket = bucket;
    }

    private Request.Builder builder() {
        return Request.builder().scheme(Scheme.DEFAULT).endpoint(client.getConfig().getEndpoint()).bucket(bucket);
    }

    public BucketService prefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public BucketService marker(String marker) {
        this.marker = marker;
        return this;
    }

    /**
     * One page of the objects whose keys start with the prefix and sort after the marker.
     */
    public ObjectListing listObject() {
        Request request = builder().parameter("prefix", prefix).parameter("marker", marker).method(HttpMethod.GET).build();
        return client.excute(request, ObjectListing.class);
    }

    public ObjectService object(String key) {
        return new ObjectService(client, bucket, key);
    }

    public void create() {
        client.excute(builder().method(HttpMethod.PUT).build(), null);
    }

    public void delete() {
        client.excute(builder().method(HttpMethod.DELETE).build(), null);
    }
}
