package com.taltevik.jss.service;

import com.taltevik.jss.StorageClient;
import com.taltevik.jss.auth.RestSigner;
import com.taltevik.jss.client.Request;
import com.taltevik.jss.http.HttpMethod;
import com.taltevik.jss.http.JssInputStreamEntity;
import com.taltevik.jss.http.Scheme;

import java.io.File;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.entity.FileEntity;

/**
 * Calls on one object of a bucket. put sends the content set by the last entity call.
 */
public class ObjectService {

    private StorageClient client;
    private String bucket;
    private String key;
    private HttpEntity entity;

    public ObjectService(StorageClient client, String bucket, String key) {
        this.client = client;
        this.bucket = bucket;
        this.key = key;
    }

    private Request.Builder builder() {
        return Request.builder().scheme(Scheme.DEFAULT).endpoint(client.getConfig().getEndpoint()).bucket(bucket).key(key);
    }

    public ObjectService entity(File file) {
        this.entity = new FileEntity(file);
        return this;
    }

    /**
     * length is the number of bytes the stream supplies.
     */
    public ObjectService entity(long length, InputStream content) {
        this.entity = new JssInputStreamEntity(content, length);
        return this;
    }

    public void put() {
        client.excute(builder().entity(entity).method(HttpMethod.PUT).build(), null);
    }

    public void delete() {
        client.excute(builder().method(HttpMethod.DELETE).build(), null);
    }

    /**
     * A GET URL that stays valid for the given seconds. It is signed as a request is, with the
     * Expires time in place of the date; Expires is the first query parameter, then AccessKey and
     * Signature.
     */
    public URI generatePresignedUrl(int seconds) {
        long expires = System.currentTimeMillis() / 1000 + seconds;
        Request.Builder builder = builder().method(HttpMethod.GET).parameter("Expires", String.valueOf(expires));
        String stringToSign = new RestSigner().getStringToSign(builder.build());
        String signature = RestSigner.createToken(stringToSign, client.getCredential().getSecretAccessKeyId());
        return builder.parameter("AccessKey", client.getCredential().getAccessKeyId())
                .parameter("Signature", signature).build().getURI();
    }
}
