/*
 * Every call starts from a base request that has the default scheme and the configured endpoint.
 * It then sets the method and any sub-resource or query parameters, and hands the request to
 * client.excute with the type the reply is decoded into. Lists come back in one of two ways: an
 * array wrapped by Arrays.asList, or a wrapper type whose getter supplies the list. bucket() sends
 * nothing; it only returns a BucketService bound to the same client.
 */
package com.taltevik.jss.service;

import com.taltevik.jss.Service;
import com.taltevik.jss.StorageClient;
import com.taltevik.jss.client.Request;
import com.taltevik.jss.domain.Bucket;
import com.taltevik.jss.domain.BucketLog;
import com.taltevik.jss.domain.BucketLogList;
import com.taltevik.jss.domain.UserSpaceDetail;
import com.taltevik.jss.domain.UserSpaceDetailList;
import com.taltevik.jss.domain.video.VideoListResult;
import com.taltevik.jss.domain.video.VideoTaskInfo;
import com.taltevik.jss.domain.video.VideoTaskQuery;
import com.taltevik.jss.exception.StorageClientException;
import com.taltevik.jss.http.HttpMethod;
import com.taltevik.jss.http.Scheme;

import java.util.Arrays;
import java.util.List;

/**
 * The account-level calls of {@link Service}, each one request through the client. Requests that
 * name no bucket go to the endpoint itself; account resources are chosen by a sub-resource.
 */
public class StorageService implements Service {

    private StorageClient client;

    public StorageService(StorageClient client) {
        this.client = client;
    }

    /**
     * A new builder for each call, so no parameter carries over from one request to the next; the
     * endpoint is read from the config each time.
     */
    private Request.Builder builder() {
        return Request.builder().scheme(Scheme.DEFAULT).endpoint(client.getConfig().getEndpoint());
    }

    @Override
    public List<Bucket> listBucket() {
        Request request = builder().method(HttpMethod.GET).build();
        // Arrays.asList gives a fixed-size list over the decoded array: set works, but add and
        // remove throw UnsupportedOperationException.
        return Arrays.asList(client.excute(request, Bucket[].class));
    }

    @Override
    public BucketService bucket(String bucketName) {
        return new BucketService(client, bucketName);
    }

    /**
     * A bucket the server answers HEAD for with a client error (a StorageClientException) counts as
     * absent; a server error throws.
     */
    @Override
    public boolean hasBucket(String bucketName) {
        Request request = builder().bucket(bucketName).method(HttpMethod.HEAD).build();
        try {
            // The reply body is not used; getting past this call without an exception is what
            // makes the answer true.
            client.excute(request, null);
            return true;
        } catch (StorageClientException e) {
            return false;
        }
    }

    @Override
    public List<BucketLog> listBucketLog() {
        Request request = builder().subResource("logging").method(HttpMethod.GET).build();
        // The decoded wrapper is only unwrapped; the list its getter returns is handed back as it
        // is.
        return client.excute(request, BucketLogList.class).getBucketLogs();
    }

    @Override
    public boolean deleteVideoTask(String taskId) {
        Request request = builder().subResource("videoTask").parameter("taskId", taskId).method(HttpMethod.DELETE).build();
        // The answer is the decoded reply body, read as a boolean, not something derived from the
        // status code here.
        return client.excute(request, boolean.class);
    }

    @Override
    public VideoListResult searchVideoList(VideoTaskQuery param) {
        // Both conditions are sent as query parameters; VideoTaskQuery says a null one is left
        // out, so a query with neither set carries no filter.
        Request request = builder().subResource("videoTask").parameter("bucket", param.getBucket())
                .parameter("status", param.getStatus()).method(HttpMethod.GET).build();
        return client.excute(request, VideoListResult.class);
    }

    @Override
    public VideoTaskInfo getVideoTask(String taskId) {
        Request request = builder().subResource("videoTask").parameter("taskId", taskId).method(HttpMethod.GET).build();
        return client.excute(request, VideoTaskInfo.class);
    }

    @Override
    public long getUserSpace() {
        Request request = builder().subResource("userSpace").method(HttpMethod.GET).build();
        // The account total as one number, decoded as Long and unboxed; getUserSpaceDetail gives
        // the same space split by bucket.
        return client.excute(request, Long.class);
    }

    @Override
    public List<UserSpaceDetail> getUserSpaceDetail() {
        Request request = builder().subResource("userSpaceDetail").method(HttpMethod.GET).build();
        return client.excute(request, UserSpaceDetailList.class).getUserSpaceDetail();
    }
}
