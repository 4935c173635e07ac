package com.taltevik.jss.service;

import com.google.common.base.Preconditions;
import com.taltevik.jss.StorageClient;
import com.taltevik.jss.client.Request;
import com.taltevik.jss.domain.policy.Policy;
import com.taltevik.jss.http.Method;
import com.taltevik.jss.http.Scheme;

import java.nio.charset.Charset;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.entity.StringEntity;

/**
 * BucketPolicyService for operation bucket policy.
 *
 */
public class BucketPolicyService {

    private static Log log = LogFactory.getLog(BucketPolicyService.class);

    private static final String CONTENT_TYPE = "application/json; charset=UTF-8";
    private StorageClient client;
    /**
     * One builder is reused by set, delete and get. Each of them sets the HTTP method before
     * build, and delete and get first drop the entity and Content-Type that set leaves on it.
     */
    private Request.Builder builder;
    private Policy policy;

    /**
     * The endpoint is read once here, so the client must not be null.
     */
    public BucketPolicyService(String bucketName, StorageClient client, Policy policy) {
        this.builder = Request.builder();
        this.client = client;
        this.policy = policy;
        this.builder.scheme(Scheme.DEFAULT)
                .endpoint(client.getConfig().getEndpoint())
                .bucket(bucketName).subResource("policy");
    }

    /**
     * Set Bucket's Policy.
     */
    public void set() {
        // Only set() needs a policy. delete() and get() work with a null one.
        Preconditions.checkNotNull(policy, "Bucket policy is null");
        // Encodes as UTF-8 to match the charset declared in CONTENT_TYPE.
        StringEntity entity = new StringEntity(policy.toJson(), Charset.forName("UTF-8"));
        entity.setContentType(CONTENT_TYPE);
        builder.entity(entity);
        Request request = builder.method(Method.PUT)
                .header("Content-Type", CONTENT_TYPE).build();
        client.excute(request, null);
    }

    /**
     * Delete Bucket's Policy.
     */
    public void delete() {
        builder.entity(null).getHeaders().remove("Content-Type");
        Request request = builder.method(Method.DELETE).build();
        log.info("Start delete bucket policy.");
        client.excute(request, null);
        log.info("Delete bucket policy success.");
    }

    /**
     * Get Bucket's Policy.
     */
    public Policy get() {
        builder.entity(null).getHeaders().remove("Content-Type");
        Request request = builder.method(Method.GET).build();
        // The response body is read into a Policy.
        return client.excute(request, Policy.class);
    }
}
